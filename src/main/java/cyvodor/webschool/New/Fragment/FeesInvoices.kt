/*
 * Lists paid invoices as rows showing number, date, amount with the currency symbol, and payment
 * mode. A tap hands the invoice's url to whatever app handles ACTION_VIEW. The list is drawn in
 * onCreateView and again whenever invoiceList is replaced while the view exists.
 */
package cyvodor.webschool.New.Fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import cyvodor.webschool.Pojo.Invoice_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool

/** The paid invoices; a tap opens the invoice's document. */
class FeesInvoices : Fragment() {

    /**
     * Before the view exists, a new list is only stored and is drawn later by onCreateView.
     */
    var invoiceList = ArrayList<Invoice_Pojo>()
        set(value) {
            field = value
            view?.let { showList(it) }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_fees_invoices, container, false)
        showList(view)
        return view
    }

    private fun showList(view: View) {
        val list = view.findViewById<LinearLayout>(R.id.invoice_list)
        // Clearing first keeps a redraw from stacking a second copy of the rows.
        list.removeAllViews()
        for (pojo in invoiceList) {
            val row = LayoutInflater.from(view.context).inflate(R.layout.invoice_row, list, false)
            row.findViewById<TextView>(R.id.invoice_no).text = pojo.invoice
            row.findViewById<TextView>(R.id.invoice_date).text = pojo.date
            // The int amount is appended after the symbol and a space, e.g. symbol + " 250".
            row.findViewById<TextView>(R.id.invoice_amount).text = Wschool.currencySymbol + " " + pojo.amount
            row.findViewById<TextView>(R.id.invoice_mode).text = pojo.modeofpay
            // The url is parsed as given, and the row opens whatever app claims ACTION_VIEW for
            // it.
            row.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pojo.url))) }
            list.addView(row)
        }
    }
}
