/*
 * Binds each attendance, leave or event entry to a row. The day badge shows a single day or a
 * range, and its colour shows absent or present. The other two fields show the month and the
 * reason. A tap passes the entry to the caller's callback.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.Pojo.Attendance_pojo
import cyvodor.webschool.R
import java.util.ArrayList

/** Rows of days (absences, leave or events): day badge, month or weekday, reason; a tap calls [click]. */
class Attend_adap(
    val context: Context,
    val list: ArrayList<Attendance_pojo>,
    val click: (Attendance_pojo) -> Unit
) : RecyclerView.Adapter<Attend_adap.Holder>() {

    /**
     * Finds the row's three views once, when it is created.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val day: TextView = v.findViewById(R.id.day)
        val month: TextView = v.findViewById(R.id.month)
        val reason: TextView = v.findViewById(R.id.reason)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.attend_row, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val data = list[position]
        // With an end date the badge shows a range, so date "3" and end_date "5" show "3 - 5".
        holder.day.text = if (data.end_date == null) data.date else "${data.date} - ${data.end_date}"
        // The colour is set on every bind, so a recycled row never keeps the last entry's colour.
        holder.day.setBackgroundColor(ContextCompat.getColor(context, if (data.absent) R.color.absent else R.color.present))
        holder.month.text = data.month
        holder.reason.text = data.reason
        // The listener is set again on each bind, so it always captures this row's entry.
        holder.itemView.setOnClickListener { click(data) }
    }
}
