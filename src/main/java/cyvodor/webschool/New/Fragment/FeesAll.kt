/*
 * Builds the chosen term's fee rows under their category headings, with a checkbox on each unpaid
 * row. Each tick is written back into its shared Fee_pojo, and sendTotal then recomputes the
 * amount to pay and passes it, with a JSON list of the ticked rows, to FeesActivity. The host must
 * be a FeesActivity, and the fields must be filled before the view is created, because
 * onCreateView reads them once.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import cyvodor.webschool.New.Activity.FeesActivity
import cyvodor.webschool.New.BaseModel
import cyvodor.webschool.Pojo.Fee_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool

import org.json.JSONArray
import org.json.JSONObject

/** The chosen term's fee rows under their categories; ticked unpaid rows make the amount to pay. */
class FeesAll : Fragment() {

    var listDataHeader: ArrayList<String> = ArrayList()
    var listDataChild = HashMap<String, ArrayList<Fee_pojo>>()
    /**
     * Parallel to listDataHeader: id_array[i] is the feessubcategoryid sent for the ticked rows of
     * header i, so it needs at least as many entries as there are headers.
     */
    var id_array: ArrayList<String> = ArrayList()
    var selectTerm: BaseModel? = null
    /**
     * Only 1 adds a heading above each category; any other value lists the rows with no headings.
     */
    var showList: Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_fees_all, container, false)
        view.findViewById<TextView>(R.id.term_name).text = selectTerm?.name
        view.findViewById<Button>(R.id.term_change).setOnClickListener { (activity as FeesActivity).termChangeAction() }
        val list = view.findViewById<LinearLayout>(R.id.fee_list)
        for (header in listDataHeader) {
            if (showList == 1) {
                val title = TextView(context)
                title.text = header
                title.typeface = Wschool.tf3
                title.textSize = 17f
                title.setPadding(0, 24, 0, 8)
                list.addView(title)
            }
            // A header with no entry in listDataChild adds its heading, when headings are shown,
            // but no rows.
            for (fee in listDataChild[header] ?: continue) {
                val row = inflater.inflate(R.layout.fees_row, list, false)
                row.findViewById<TextView>(R.id.fee_title).text = fee.title
                row.findViewById<TextView>(R.id.fee_amount).text = fee.amount
                val date = row.findViewById<TextView>(R.id.fee_date)
                date.text = fee.date
                val pay = row.findViewById<TextView>(R.id.fee_pay)
                pay.text = fee.pay
                // Paid is tested first, so a row that is both paid and expired shows only the
                // R.color.present pay text.
                if (fee.paid) {
                    pay.setTextColor(ContextCompat.getColor(view.context, R.color.present))
                } else if (fee.expired) {
                    date.setTextColor(ContextCompat.getColor(view.context, R.color.absent))
                    pay.setTextColor(ContextCompat.getColor(view.context, R.color.absent))
                }
                val check = row.findViewById<CheckBox>(R.id.fee_check)
                // INVISIBLE rather than GONE hides a paid row's box but keeps its space, so the
                // rows stay aligned.
                check.visibility = if (fee.paid) View.INVISIBLE else View.VISIBLE
                check.isChecked = fee.checked
                // The tick is stored in the Fee_pojo itself. A rebuilt view then restores it
                // through isChecked, and sendTotal can read it.
                check.setOnCheckedChangeListener { _, isChecked ->
                    fee.checked = isChecked
                    sendTotal()
                }
                list.addView(row)
            }
        }
        // Called once after building, so FeesActivity starts from the rows that are already
        // ticked.
        sendTotal()
        return view
    }

    /**
     * Adds amt + fine - discount over ticked, unpaid rows. For example, 100 + 10 - 5 gives 105,
     * which goes into the JSON as amount together with the category's id and the row title as
     * frequency. With nothing ticked, FeesActivity gets 0 and an empty array.
     */
    private fun sendTotal() {
        var total = 0f
        val json = JSONArray()
        for ((i, header) in listDataHeader.withIndex()) {
            for (fee in listDataChild[header] ?: continue) {
                if (fee.checked && !fee.paid) {
                    val sum = fee.amt + fee.fine - fee.discount
                    total += sum
                    json.put(JSONObject().put("feessubcategoryid", id_array[i]).put("frequency", fee.title)
                        .put("amount", sum.toDouble()))
                }
            }
        }
        (activity as FeesActivity).setTotalSelectedAmount(total, json)
    }
}
