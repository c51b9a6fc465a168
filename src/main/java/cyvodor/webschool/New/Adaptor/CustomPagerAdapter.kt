/*
 * Builds one view pager page per image URL. Each page shows the image, loaded through Picasso with
 * a placeholder, and the name at the same index. A tap on the page opens the URL outside the app.
 * Each page's view is its own key object: it is added to the container when created and removed
 * when destroyed.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

import cyvodor.webschool.R

/**
 * One page per URL in [images]: the image and its file name from [names]; a tap opens the URL.
 */
class CustomPagerAdapter(val context: Context, val images: ArrayList<String>?, val names: ArrayList<String>?) : PagerAdapter() {

    /**
     * A null list gives no pages.
     */
    override fun getCount() = images?.size ?: 0

    /**
     * instantiateItem returns the page view itself, so this identity check finds it.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.pager_item, container, false)
        // The pager asks only for positions below getCount, which is 0 when images is null.
        val url = images!![position]
        Picasso.get().load(url).placeholder(R.drawable.dummy).error(R.drawable.dummy)
            .into(view.findViewById<ImageView>(R.id.pagerImage))
        // A missing or shorter names list leaves the label empty rather than throwing.
        view.findViewById<TextView>(R.id.pagerName).text = names?.getOrNull(position)
        view.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        // The page must be added to the container here; destroyItem removes the same view.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
