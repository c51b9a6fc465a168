/*
 * Adapts a list of assignments to a ListView, one inflated row each. Views are recycled, and each
 * bind sets the title, subject code and date.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cyvodor.webschool.Pojo.Assignmnt_Pojo
import cyvodor.webschool.R

/**
 * Assignment rows for a ListView: title, subject and submission date.
 */
class Assignmt_adap(val context: Context, val list: ArrayList<Assignmnt_Pojo>) : BaseAdapter() {

    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as is. A new row is inflated against the parent without
        // attaching it, as ListView adds it itself.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.assignment_row, parent, false)
        val pojo = list[position]
        // All three fields are set on every call, since a recycled row still holds another item's
        // text.
        view.findViewById<TextView>(R.id.assignmentTitle).text = pojo.title
        view.findViewById<TextView>(R.id.assignmentSubject).text = pojo.subj_code
        view.findViewById<TextView>(R.id.assignmentDate).text = pojo.date
        return view
    }
}
