package cyvodor.webschool.New.Adaptor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import cyvodor.webschool.Pojo.Newsfd_POJO
import cyvodor.webschool.R

/**
 * News cards: image, title and date; a tap hands the item to [click]. [home] is the home screen's
 * horizontal preview strip, where each card has a fixed width instead of the full width.
 */
class Newsfeed_Adp(val list: ArrayList<Newsfd_POJO>, val click: (Newsfd_POJO) -> Unit, val home: Boolean) :
    RecyclerView.Adapter<Newsfeed_Adp.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.newsImage)
        val title: TextView = view.findViewById(R.id.newsTitle)
        val date: TextView = view.findViewById(R.id.newsDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.news_row, parent, false)
        // 260 dp in pixels: at density 2.0 a card is 520 px wide.
        if (home) view.layoutParams.width = (260 * parent.resources.displayMetrics.density).toInt()
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val pojo = list[position]
        holder.title.text = pojo.title
        holder.date.text = pojo.date
        // "NIL" and empty URLs get the placeholder without a load.
        if (pojo.img_url.isNullOrEmpty() || pojo.img_url == "NIL")
            holder.image.setImageResource(R.drawable.dummy)
        else
            Picasso.get().load(pojo.img_url).placeholder(R.drawable.dummy).error(R.drawable.dummy).into(holder.image)
        holder.itemView.setOnClickListener { click(pojo) }
    }

    override fun getItemCount() = list.size
}
