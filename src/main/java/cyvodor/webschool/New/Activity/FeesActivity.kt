/*
 * Shows a student's fee schedule and paid invoices in two tabs and starts online payment of
 * selected fees. onCreate calls loadTerms, which first calls loadInvoces, and then getPayDetails;
 * all three requests run through the shared Volley queue, so their responses can arrive in any
 * order. The term response either opens the term picker, whose choice calls prepareListData, or
 * calls prepareListData directly. prepareListData builds a FeesAll fragment and puts it, with the
 * single FeesInvoices fragment, into a new pager adapter. setTotalSelectedAmount stores the amount
 * and selection JSON that the pay button sends through sendPayData before it opens
 * PaymentRequestActivity, and onResume reloads both lists once the first fee load has succeeded.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.appbar.AppBarLayout

import cyvodor.webschool.New.BaseModel
import cyvodor.webschool.New.Fragment.FeesAll
import cyvodor.webschool.New.Fragment.FeesInvoices
import cyvodor.webschool.Pojo.Fee_pojo
import cyvodor.webschool.Pojo.Invoice_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PaymentRequestActivity
import cyvodor.webschool.utils.ViewPagerAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_fees.*

import org.json.JSONArray
import org.json.JSONObject

class FeesActivity : AppCompatActivity() {

    /**
     * Set only by getPayDetails: true when the server returned a non-empty api_key. It controls
     * both whether payNow is shown and whether its click does anything.
     */
    var payON = false
    /**
     * Replaced by each loadInvoces and prepareListData call and cleared in onResume; only the
     * instance made in prepareListData is installed on the pager.
     */
    var adaptor: ViewPagerAdapter? = null

    /**
     * Category names in response order, kept parallel with id_array. listDataChild maps each name
     * to its rows, so a repeated category name overwrites the earlier category's rows.
     */
    var listDataHeader: ArrayList<String> = ArrayList()
    var id_array: ArrayList<String> = ArrayList()
    var listDataChild = HashMap<String, ArrayList<Fee_pojo>>()
    /**
     * Cleared and refilled on every invoice response; the same list object is handed to the
     * invoice fragment.
     */
    var invoiceList = ArrayList<Invoice_Pojo>()
    /**
     * Appended to on each term response and never cleared; loadTerms runs only from onCreate, so
     * it is filled once.
     */
    var termsList = ArrayList<BaseModel>()
    /**
     * Stays null until setTotalSelectedAmount runs, so the pay click finds length 0 and sends
     * nothing.
     */
    var jsonArray: JSONArray? = null

    /**
     * False until the first successful fee response, so the onResume that follows onCreate does
     * not load everything a second time.
     */
    var loadDataActive = false
    /**
     * Sum of the totals of unpaid rows for the current term. It is reset at the start of
     * prepareListData, and the pay click needs it above zero.
     */
    var amountToBe = 0.0
    var pay_string = ""
    /**
     * One fragment instance is reused by every adapter that prepareListData builds, so invoice
     * data set on it survives a rebuild.
     */
    val invoice = FeesInvoices()

    var dialog: Dialog? = null

    /**
     * Null until a term is confirmed in the picker. When set, it is sent as term_id and it makes
     * the picker dismissible.
     */
    var selectTerm: BaseModel? = null

    /**
     * Taken from the term response's "cat_show" and passed on to FeesAll; it stays 1 if that
     * response never arrives.
     */
    var showList:Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fees)

        // verticalOffset is 0 when the bar is fully expanded and -totalScrollRange when fully
        // collapsed. With a range of 300, an offset of -300 gives 0, so the title is hidden. The
        // isShow flag makes the VISIBLE call run once after each collapse rather than on every
        // scroll event.
        app_bar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var isShow = true
            var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // The scroll range is read on the first callback, when the layout has already been
                // measured, and then reused.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                if (scrollRange + verticalOffset == 0) {
                    toolbar_tittle.visibility = View.INVISIBLE
                    isShow = true
                } else if (isShow) {
                    toolbar_tittle.visibility = View.VISIBLE
                    isShow = false
                }
            }
        })

        payNow.setOnClickListener {
            // Payment runs only when getPayDetails returned a non-empty api_key, at least one
            // unpaid fee was summed and at least one fee is selected.
            if (payON) {
                if (amountToBe > 0 && (jsonArray?.length() ?: 0) > 0) {
                    sendPayData()
                }
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The toolbar's back arrow behaves like the system back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // getPayDetails runs alongside the fee load. Whichever response comes second still shows
        // payNow when payON is true, because both check it.
        loadTerms()
        getPayDetails()

    }

    /**
     * Posts to feepaiddetails. On sts "1" it rebuilds invoiceList, skipping rows that fail to
     * parse, and passes the list to the shared invoice fragment. On any other status it shows a
     * "no data" toast.
     */
    private fun loadInvoces() {
        adaptor = ViewPagerAdapter(supportFragmentManager)

        val postRequest = object : StringRequest(Request.Method.POST,
                Wschool.base_URL + "index.php/user/login/feepaiddetails",
                Response.Listener { response ->
                    try {
                        invoiceList.clear()
                        val obj = JSONObject(response)
                        if (obj.getString("sts") == "1") {
                            val array = obj.getJSONArray("result")
                            for (i in 0 until array.length()) {
                                try {
                                    val row: JSONObject = array.getJSONObject(i)
                                    val pojo = Invoice_Pojo()
                                    pojo.date = row.optString("date")
                                    // optInt gives 0 for a missing or non-numeric amount and drops
                                    // the fraction of a decimal one.
                                    pojo.amount = row.optInt("amount")
                                    pojo.invoice = row.optString("invoice")
                                    pojo.url = row.optString("url")
                                    pojo.modeofpay = row
                                            .optString("modeofpay")
                                    invoiceList.add(pojo)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            invoice.invoiceList = invoiceList
                            // If the pager has no adapter yet, nothing is notified; the list stays
                            // on the fragment's field.
                            viewPagerS?.adapter?.notifyDataSetChanged()
                        } else {
                            Toast.makeText(this@FeesActivity, resources.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
                }) {
            // Only guardian logins also send studentid; every other login sends just username. The
            // other requests in this class build the same parameters.
            override fun getParams(): Map<String, String> {
                val parms = HashMap<String, String>()
                parms["username"] = Wschool.sharedPreferences.getString("userid", "0")!!
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    parms["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")!!
                }
                return parms
            }
        }

        Wschool.requestQueue.add(postRequest)

    }

    /**
     * Builds the term picker. Spinner rows are "Select" followed by the term names, so spinner
     * position p maps to termsList[p - 1]. For example, picking the third row (position 2) gives
     * termSelected 1, which is termsList[1].
     */
    fun termChangeAction() {
        var termSelected = 0
        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.term_alert)

        val term_list: Spinner? = dialog?.findViewById<Spinner>(R.id.term_list)
        val change: Button? = dialog?.findViewById<Button>(R.id.change)
        val close: ImageView? = dialog?.findViewById<ImageView>(R.id.close)

        val terms = arrayListOf<String?>()
        terms.addAll(termsList.map { it.name })
        // "Select" is inserted after the names, which moves every name one position down.
        terms.add(0, "Select")

        val termsAdaptor = ArrayAdapter<String?>(this, R.layout.spinner_item_lightblack, terms)
        termsAdaptor.setDropDownViewResource(R.layout.spinner_drop_item)
        term_list?.adapter = termsAdaptor

        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        term_list?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the "Select" placeholder
                termSelected = position -1
            }
        }

        change?.setOnClickListener {

            // A value of -1 means the placeholder row is selected, so a toast is shown. With an
            // empty termsList only the placeholder exists, and this branch is always taken.
            if (termSelected >= 0) {
                selectTerm = termsList[termSelected]
                dialog?.dismiss()
                // The dialog is dismissed before reloading, and prepareListData then sends the
                // chosen term's id.
                prepareListData()
            }
            else {
                Toast.makeText(this, resources.getString(R.string.select_fee), Toast.LENGTH_SHORT).show()
            }
        }

        close?.setOnClickListener {

            // If no term has been chosen yet, closing leaves the screen because there is no list
            // to fall back to. Once a term is set, closing keeps the current term.
            if (selectTerm == null) {
                onBackPressed()
            }
            else {
                dialog?.dismiss()
            }
        }

        dialog?.let {
            // Back and outside taps close the picker only after a term has been chosen, matching
            // the close button's rule.
            it.setCanceledOnTouchOutside(selectTerm != null)
            it.setCancelable(selectTerm != null)
        }

        dialog?.show()
    }

    /**
     * Requests invoices first, then the term list. The term response decides whether the picker
     * opens or the fees load without a term.
     */
    private fun loadTerms() {

        loadInvoces()
        progress.visibility = View.VISIBLE

        val postRequest = object : StringRequest(Request.Method.POST,
                Wschool.base_URL + "index.php/core/api/feetermlist",
                Response.Listener { response ->
                    try {

                        val obj = JSONObject(response)
                        val status = obj.getString("sts")

                        // This is read before the status check. A missing or non-numeric cat_show
                        // throws into the outer catch, which shows an error, and then neither the
                        // picker nor prepareListData runs.
                        showList = obj.getString("cat_show").toInt()

                        // On status "1" the picker opens even if no term parsed. Any other status
                        // loads the fees without a term_id.
                        if (status == "1") {
                            val jArray = obj.getJSONArray("result")

                            for (i in 0 until jArray.length()) {
                                try {
                                    val object_inner = jArray.getJSONObject(i)

                                    val termName = object_inner.optString("name")
                                    // A missing id becomes 0.
                                    val id = object_inner.optInt("id")

                                    termsList.add(BaseModel(id, termName))

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    // A failed row hides the progress bar and shows a toast, but
                                    // the loop goes on and the picker still opens.
                                    progress.visibility = View.INVISIBLE
                                    Toast.makeText(this@FeesActivity, "Error Found", Toast.LENGTH_SHORT).show()
                                }

                            }

                            termChangeAction()
                        } else {
                            prepareListData()
                        }
                    } catch (e: Exception) {
                        progress.visibility = View.INVISIBLE
                        e.printStackTrace()
                        Toast.makeText(this@FeesActivity, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                    }
                },
                Response.ErrorListener { error ->
                    progress.visibility = View.INVISIBLE
                    Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
                }
        ) {
            override fun getParams(): Map<String, String> {
                val parms = HashMap<String, String>()
                parms["username"] = Wschool.sharedPreferences.getString("userid", "0")!!
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    parms["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")!!
                }
                return parms
            }
        }

        Wschool.requestQueue.add(postRequest)
    }

    /**
     * Builds the fee tab for the current term from feedetails. Each response row is a category
     * holding a "table" of fee rows.
     */
    private fun prepareListData() {

        // The lists are replaced rather than cleared, so a FeesAll fragment from an earlier load
        // keeps its own old lists.
        listDataHeader = ArrayList()
        id_array = ArrayList()
        listDataChild = HashMap()
        amountToBe = 0.0
        progress.visibility = View.VISIBLE
        adaptor = ViewPagerAdapter(supportFragmentManager)

        val postRequest = object : StringRequest(Request.Method.POST,
                Wschool.base_URL + "index.php/user/login/feedetails",
                Response.Listener { response ->
                    try {
                        val obj = JSONObject(response)
                        val status = obj.getString("sts")
                        if (status == "1") {
                            val array = obj.getJSONArray("rlt")
                            // The currency values are stored globally, falling back to the
                            // defaults shown, so setTotalSelectedAmount and the row labels use
                            // them.
                            Wschool.currencySymbol = obj.optString("currency_symbol", "\u20b9")
                            Wschool.currencyString = obj.optString("currency", "INR")
                            // The header shows the server's totaldueamount text as sent, not the
                            // amountToBe this method adds up.
                            amount.text = Wschool.currencySymbol + " " + obj.optString("totaldueamount", "0")
                            for (i in 0 until array.length()) {
                                try {
                                    val category: JSONObject = array.getJSONObject(i)
                                    listDataHeader.add(category.getString("feessubcategory_name"))
                                    id_array.add(category.getString("feessubcategoryid"))
                                    val arr: JSONArray = category.getJSONArray("table")
                                    val arrayList = ArrayList<Fee_pojo>()
                                    for (j in 0 until arr.length()) {
                                        try {
                                            val ob2: JSONObject = arr.getJSONObject(j)
                                            val feePojo = Fee_pojo()
                                            feePojo.title = ob2.getString("frequency")

                                            val amtF = ob2.optDouble("amount", 0.0).toFloat()
                                            val fineF = ob2.optDouble("fine", 0.0).toFloat()
                                            val discF = ob2.optDouble("discount", 0.0).toFloat()

                                            // For example, amount 1000, fine 50 and discount 100
                                            // give 950.0. The label becomes the symbol followed by
                                            // "950.0", because Float's toString keeps the ".0".
                                            val totalF = amtF + fineF - discF

                                            feePojo.amount =
                                                Wschool.currencySymbol + " " + totalF

                                            feePojo.date = (resources.getString(R.string.due_date) + " " + ob2.getString("due_date") + " " + ob2.getString("due_month") + " " + ob2.getString("due_year"))
                                            feePojo.amt = amtF
                                            feePojo.fine = fineF
                                            feePojo.discount = discF
                                            feePojo.paymentmandatory = (ob2.getString("paymentmandatory"))
                                            // Rows marked as mandatory start out checked.
                                            feePojo.checked = (ob2.getString("paymentmandatory") == "1")
                                            feePojo.status = (ob2.getString("status"))

                                            // Status "1" means paid and shows paid_date. Any other
                                            // status counts as unpaid and adds the row's total to
                                            // amountToBe; for example, unpaid rows of 950 and 500
                                            // give 1450.0.
                                            if (ob2.getString("status") == "1") {
                                                feePojo.pay = resources.getString(R.string.paid_on) + " " + ob2.getString("paid_date")
                                                feePojo.paid = (true)
                                            } else {
                                                feePojo.pay = "Unpaid"
                                                feePojo.paid = (false)
                                                amountToBe += totalF
                                            }
                                            // The due date is rebuilt from the day, month-name and
                                            // year fields and parsed with English month names. A
                                            // row is marked expired when that date is before the
                                            // current moment. If parsing fails, the inner catch
                                            // drops only this row.
                                            val sdf = SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH)
                                            feePojo.expired = sdf.parse("" + ob2.getString("due_date") + " " + ob2.getString("due_month") + " " + ob2.getString("due_year"))
                                                    .compareTo(Date()) < 0
                                            arrayList.add(feePojo)
                                        } catch (e: Exception) {
                                            print(e)
                                        }

                                    }
                                    Log.d("Size...", arr.length().toString())
                                    // Index i pairs this category's name with its rows.
                                    listDataChild[listDataHeader[i]] = arrayList
                                    // This runs once per category, but it only re-shows the button
                                    // that onResume hides.
                                    if (payON) {
                                        payNow.visibility = View.VISIBLE
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            // FeesAll gets references to this load's lists, the chosen term and
                            // showList.
                            val all = FeesAll()

                          all.id_array = id_array

                          all.listDataChild = listDataChild

                          all.listDataHeader = listDataHeader

                          all.selectTerm = selectTerm

                          all.showList = showList

                            adaptor?.addFragment(all, resources.getString(R.string.fees))

                            adaptor?.addFragment(invoice, resources.getString(R.string.invoice))
                            // The new adapter replaces the pager's previous one, and the tabs are
                            // linked to it again.
                            viewPagerS?.adapter = adaptor
                            tabs?.setupWithViewPager(viewPagerS)
                            progress.visibility = View.GONE
                            // From here on, every onResume reloads the fees and invoices.
                            loadDataActive = true
                        } else {
                            progress.visibility = View.GONE
                            Toast.makeText(this@FeesActivity, resources.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        progress.visibility = View.GONE
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    progress.visibility = View.GONE
                    Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
                }) {
            override fun getParams(): Map<String, String> {
                val parms = HashMap<String, String>()
                parms["username"] = Wschool.sharedPreferences.getString("userid", "0")!!
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    parms["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")!!
                }
                selectTerm?.let { parms["term_id"] = it.id.toString() }
                return parms
            }
        }

        // A 50-second timeout. retry rethrows the error, so Volley makes no second attempt and the
        // error listener receives the original error.
        postRequest.retryPolicy = object : RetryPolicy {
            override fun getCurrentTimeout(): Int = 50000

            override fun getCurrentRetryCount(): Int = 50000

            override fun retry(error: VolleyError) {
                throw error
            }
        }
        Wschool.requestQueue.add(postRequest)
    }

    /**
     * Fetches the online payment settings. A non-"1" status or a failure leaves payON at its
     * current value.
     */
    private fun getPayDetails() {
        val stringRequest = object : StringRequest(Request.Method.POST, Wschool.base_URL + "index.php/user/login/onlinepaymentdetails",
                Response.Listener { response ->
                    try {

                        val obj = JSONObject(response)
                        val status = obj.getString("sts")
                        if (status == "1") {
                            val objec = obj.getJSONObject("rlt")

                            // An empty api_key turns payment off; the payment values on Wschool
                            // are written only when a key is present.
                            if (objec.getString("api_key") == "") {
                                payON = false
                            } else {
                                payON = true
                                Wschool.api_link = objec.getString("api_key")
                                Wschool.req_link = objec.getString("payment_request_link")
                                Wschool.salt = objec.getString("salt")
                                // secrete and mode are optional and fall back to the defaults
                                // shown.
                                Wschool.secrete = objec.optString("secrete", "")
                                Wschool.mode = objec.optString("mode", "LIVE")
                            }

                            if (payON) {
                                payNow.visibility = View.VISIBLE
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { volleyError -> Toast.makeText(this@FeesActivity, volleyError.toString(), Toast.LENGTH_LONG).show() }) {
            override fun getParams(): Map<String, String> {
                val parms = HashMap<String, String>()
                parms["username"] = Wschool.sharedPreferences.getString("userid", "0")!!
                if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
                    parms["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")!!
                }
                return parms
            }
        }

        Wschool.requestQueue.add(stringRequest)

    }

    /**
     * Saves the pending order on the server. On sts "1" it opens PaymentRequestActivity with the
     * same order_id and the formatted amount. The progress dialog closes on success or error, and
     * any other status closes it without a message.
     */
    private fun sendPayData() {
        val dialogE = Dialog(this)
        dialogE.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogE.setContentView(R.layout.progressdialog)
        dialogE.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogE.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogE.show()
        val pInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName
        // The order id is the version name without dots, then "A", then the current epoch
        // milliseconds. For example, "1.2.3" at 1700000000000 gives "123A1700000000000".
        val order_id = version.replace(".", "") + "A" + System.currentTimeMillis()
        val parms = HashMap<String, String>()
        // A missing preference gives the "0" default here; "" is used only if the lookup returns
        // null.
        parms["username"] = Wschool.sharedPreferences.getString("userid", "0")?:""
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            parms["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")?:""
        }
        parms["order_id"] = order_id
        // sendarray holds the selection JSON last given to setTotalSelectedAmount.
        parms["sendarray"] = jsonArray.toString().trim { it <= ' ' }

        val stringRequest = object : StringRequest(Request.Method.POST,
                Wschool.base_URL + "index.php/user/login/saveonlinepaymentdetails",
                Response.Listener { response ->
                    dialogE.dismiss()
                    try {
                        val obj = JSONObject(response)
                        println("Volley_Resp__ $response")
                        val status = obj.getString("sts")
                        if (status == "1") {


                            Toast.makeText(this@FeesActivity,
                                    "Transaction data is saved.", Toast.LENGTH_LONG).show()
                            if (obj.optBoolean("split-flag", false)) {
                                Wschool.split_info = obj.optString("split-info", "")
                            }
                            val intent = Intent(this@FeesActivity, PaymentRequestActivity::class.java)
                            intent.putExtra("order_id", order_id)
                            intent.putExtra("amount", pay_string.trim { it <= ' ' })
                            startActivity(intent)

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    dialogE.dismiss()
                    Toast.makeText(this@FeesActivity, error.toString(), Toast.LENGTH_LONG).show()
                }

        ) {
            override fun getParams(): Map<String, String> {
                // Returns the map built before the request was queued, so the values are fixed at
                // click time.
                return parms
            }
        }
        Wschool.requestQueue.add(stringRequest)
    }

    /**
     * Stores the selected total and selection JSON that the pay click checks and sendPayData
     * sends. For example, 1450.5f becomes "1450.50" and is shown after the currency symbol.
     */
    fun setTotalSelectedAmount(amount: Float, json: JSONArray) {
        // "%.2f" is formatted in English, so the decimal separator is always a dot.
        pay_string = "%.2f".format(Locale.ENGLISH, amount)
        selectedAmount.text = Wschool.currencySymbol + " " + pay_string
        // The array is kept by reference, so later changes made by the caller are sent too.
        jsonArray = json
    }

    /**
     * After the first load, returning to this screen, for example from PaymentRequestActivity,
     * reloads the fees for the current selectTerm and the invoices. payNow stays hidden until the
     * fee response shows it again.
     */
    override fun onResume() {
        super.onResume()
        adaptor = null
        payNow.visibility = View.GONE
        if (loadDataActive) {
            prepareListData()
            loadInvoces()
        }
    }

    /**
     * The base context passes through LocaleHelper.onAttach before any resources are read, so the
     * strings this screen loads come from the context it returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }
}
