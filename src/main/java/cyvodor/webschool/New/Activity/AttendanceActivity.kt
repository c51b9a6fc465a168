/*
 * Shows one month of absence or leave records, both as marks on a calendar and as a list, and lets
 * the user apply for leave through a dialog. The calendar drives loading: each month it asks for
 * arrives in setAdaptor, which fetches that month's report and fills both the list adapter and the
 * calendar's date marks. For employee logins, onCreate also loads leave categories into two
 * parallel lists that the dialog's spinner uses. The dialog, the date pickers and the submit
 * handler share the activity fields datefrom, dateto, reason and leaveIdselected, which
 * apply_leave later reads to build its POST parameters.
 */
package cyvodor.webschool.New.Activity

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cyvodor.webschool.CalendarView
import cyvodor.webschool.New.Adaptor.Attend_adap
import cyvodor.webschool.Pojo.Attendance_pojo
import cyvodor.webschool.Pojo.Date_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Volley_load
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements CalendarView.CalendarListener so that the calendar can call setAdaptor whenever it
 * needs a month's data.
 */
class AttendanceActivity : AppCompatActivity(), CalendarView.CalendarListener {

    /**
     * Captured once, when the activity is created. compare_now measures every fetched date against
     * it.
     */
    var today = Date()
    var cv: CalendarView? = null
    var formatter: SimpleDateFormat? = null
    var events: ArrayList<Date>? = null
    /**
     * Rebuilt on every monthly fetch and passed to cv.updateCalendar, so the calendar only shows
     * marks for the month just loaded.
     */
    var events_data: ArrayList<Date_pojo>? = null
    /**
     * The leave dialog currently open. The success listener in apply_leave dismisses it with !!,
     * so fabAction must have run before any submission.
     */
    var dialog: Dialog? = null
    var date_frm: TextView? = null
    var date_to: TextView? = null
    var leave_typ: Spinner? = null
    /**
     * Holds the typed reason from the moment submit is pressed. apply_leave's getParams reads it
     * with !!.
     */
    var reason: String? = null
    /**
     * Hold "d-M-yyyy" strings from the date picker, without zero padding. fabAction resets both to
     * null each time the dialog opens.
     */
    var datefrom: String? = null
    var dateto: String? = null
    var one_clicked = true
    var mul_clicked: Boolean = false
    var employ: Boolean = false
    /**
     * Stays empty until a real category is picked, and is not cleared when the dialog is reopened.
     */
    var leaveIdselected = ""
    /**
     * Parallel lists: leave has a placeholder at index 0, so the name at leave[i] belongs to the
     * id at leaveID[i - 1].
     */
    var leave = ArrayList<String>()
    var leaveID = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The formatter must exist before any month is requested, because display_leave_details,
        // reached through setAdaptor, dereferences it with !!.
        setContentView(R.layout.activity_attendance)
        formatter = SimpleDateFormat("dd-MM-yyyy")
        events_data = ArrayList()

        cv = findViewById(cyvodor.jsikile.R.id.calendar_view)
        cv?.setCalendarListener(this)
        cv?.settoolbar(Wschool.year)

        val rec = findViewById<RecyclerView>(R.id.recyclerView)
        rec.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { fabAction() }
        // Only the exact value "employee" switches the screen into leave mode and loads
        // categories. Any other value, including the default "0", gives the attendance title.
        val logintyp = Wschool.sharedPreferences.getString("login", "0")
        if (logintyp == "employee") {
            findViewById<Montserrat_Medium>(R.id.toolbar_tittle).text =
                resources.getString(R.string.leave)
            employ = true
            leaveCategory()
        } else {
            employ = false
            findViewById<Montserrat_Medium>(R.id.toolbar_tittle).text =
                resources.getString(R.string.attendance)
        }
    }

    /**
     * Builds a fresh dialog on every tap and rebinds its views to the activity fields, so the
     * listeners below always work on the views now showing.
     */
    fun fabAction() {

        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.leave_alert)

        date_frm = dialog?.findViewById(R.id.date_frm)
        date_to = dialog?.findViewById(R.id.date_to)
        val reason = dialog?.findViewById<EditText>(R.id.reason)
        leave_typ = dialog?.findViewById(R.id.leave_typ)
        val submit = dialog?.findViewById<Button>(R.id.submit)

        val one_dy = dialog?.findViewById<LinearLayout>(R.id.one_dy)
        val mul_dy = dialog?.findViewById<LinearLayout>(R.id.mul_dy)
        val close = dialog?.findViewById<ImageView>(R.id.close)
        val one = dialog?.findViewById<ImageView>(R.id.one)
        val mul = dialog?.findViewById<ImageView>(R.id.mul)

        // The spinner adapter wraps the leave list itself, so it shows whatever categories
        // leaveCategory has added by the time the dialog opens.
        if (employ) {
            leave_typ?.visibility = View.VISIBLE
            val adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, leave)
            adap.setDropDownViewResource(R.layout.spinner_drop_item)
            leave_typ?.adapter = adap
        } else {
            leave_typ?.visibility = View.GONE
        }

        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        close?.setOnClickListener { dialog?.dismiss() }

        date_frm?.setTypeface(Wschool.tf1)
        date_to?.setTypeface(Wschool.tf1)
        reason?.setTypeface(Wschool.tf1)
        submit?.setTypeface(Wschool.tf3)

        date_frm?.hint = "Date"
        date_to?.visibility = View.GONE
        // Resets the dialog to single-day mode and clears the dates, so values picked in an
        // earlier dialog cannot be submitted again.
        one_clicked = true
        mul_clicked = false
        datefrom = null
        dateto = null

        date_frm?.setOnClickListener { showDatePicker(true) }
        date_to?.setOnClickListener { showDatePicker(false) }

        one_dy?.setOnClickListener(View.OnClickListener {
            one_clicked = true
            mul_clicked = false
            one?.setImageResource(R.drawable.radio_sel)
            mul?.setImageResource(R.drawable.radio_unsel)
            date_frm?.hint = resources.getString(R.string.date)
            date_to?.visibility = View.GONE
        })

        mul_dy?.setOnClickListener(View.OnClickListener {
            one_clicked = false
            mul_clicked = true
            one?.setImageResource(R.drawable.radio_unsel)
            mul?.setImageResource(R.drawable.radio_sel)
            date_frm?.hint = resources.getString(R.string.date_from)
            date_to?.visibility = View.VISIBLE
        })

        leave_typ?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // position 0 is the "Select leave category" placeholder
                if (position != 0) {
                    // Subtracting one skips the placeholder. For example, position 2 maps to
                    // leaveID[1]. Re-selecting the placeholder leaves the earlier id in place.
                    leaveIdselected = leaveID[position - 1]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        submit?.setOnClickListener(View.OnClickListener {
            // The local EditText named reason hides the activity field, so this.reason is needed
            // to store the text where getParams reads it.
            this.reason = reason?.getText().toString()
            if (mul_clicked) {

                // Multi-day requests need both dates and a non-empty reason, and compare_dates
                // must also confirm that the end date is strictly after the start date.
                if (!datefrom.isNullOrEmpty() && !dateto.isNullOrEmpty() && this.reason != "") {
                    val chk = compare_dates()
                    if (chk)
                        apply_leave()
                } else {
                    Toast.makeText(
                        this@AttendanceActivity,
                        resources.getString(R.string.enter_all_fields),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {

                // single-day leave ends on the day it starts
                dateto = datefrom
                // After copying the start date into dateto, only dateto is checked. This covers
                // the start date too, since it is the same value.
                if (!dateto.isNullOrEmpty() && this.reason != "") {
                    apply_leave()
                } else {
                    Toast.makeText(
                        this@AttendanceActivity,
                        resources.getString(R.string.enter_all_fields),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

        })


        dialog?.show()
    }

    /**
     * Clears events and events_data, then requests the "absentreportmonthly" list for the given
     * month and year. Guardian logins also send the stored studentid, so the report is for that
     * student rather than for the user.
     */
    private fun display_leave_details(yr: Int, mnth: Int) {


        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        val att_pojo = ArrayList<Attendance_pojo>()
        events = ArrayList()
        events_data = ArrayList()
        var date_pojo: Date_pojo
        val map = HashMap<String, String?>()
        map["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        map["month"] = mnth.toString()
        map["year"] = yr.toString()
        Volley_load(
            this,
            "absentreportmonthly",
            false,
            map,
            Response.Listener<JSONArray> { response ->
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                var jobj: JSONObject
                if (response.length() > 0) {
                    val itr = response.length()
                    for (i in 0 until itr) {
                        // Each entry has its own try block, so a malformed entry is skipped and
                        // the others are still shown.
                        try {


                            val pojo = Attendance_pojo()
                            date_pojo = Date_pojo()

                            jobj = response.getJSONObject(i)
                            val date = jobj.getString("date")

                            // Dates arrive as dd-MM-yyyy. For "07-03-yyyy", str[0] is "07" (the
                            // day shown in the list) and str[1] is "03", which becomes index 2 of
                            // Wschool.month.
                            val str: List<String> = date.split("-")

                            pojo.setDate(str[0])
                            date_pojo.setDate(date)
                            val dt = formatter!!.parse(date)

                            // The same past-or-today flag is set on both the list row and the
                            // calendar date.
                            val stat = compare_now(today, dt)
                            date_pojo.setAbsent(stat)
                            pojo.setAbsent(stat)
                            val mnth = Integer.parseInt(str[1])
                            pojo.setMonth(Wschool.month[mnth - 1])
                            pojo.setReason(jobj.getString("reason"))
                            if (employ) {
                                pojo.setType("employee_leave")
                            } else {
                                pojo.setType("student_attendance")
                            }

                            att_pojo.add(pojo)
                            events_data?.add(date_pojo)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    // Passes an empty trailing lambda, so that callback does nothing on this
                    // screen.
                    val ad = Attend_adap(this@AttendanceActivity, att_pojo) {
                    }
                    cv?.updateCalendar(events_data)
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    findViewById<RecyclerView>(R.id.recyclerView).adapter = ad
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE


                } else {
                    // An empty report hides the list and shows a toast. The calendar is not
                    // updated in this branch.
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    Toast.makeText(
                        this@AttendanceActivity,
                        resources.getString(R.string.no_absent_report),
                        Toast.LENGTH_SHORT
                    ).show()

                }
            })

    }


    /**
     * Shows a blocking progress dialog, then POSTs the leave form as form parameters to the
     * leaveapplication endpoint on Wschool.base_URL through the shared request queue.
     */
    private fun apply_leave() {

        val progressDialog = Dialog(this)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.progressdialog)
        progressDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.show()

        val URL = Wschool.base_URL + "index.php/user/login/leaveapplication"
        Log.d("URL:", URL)

        // Reads "sts" from the JSON reply: "1" means applied, "2" means already applied, and any
        // other value or unparseable body shows the generic error. Either way, both dialogs close.
        val listener = Response.Listener<String> { response ->
            progressDialog.dismiss()
            dialog!!.dismiss()
            try {

                val jsonobj = JSONObject(response)
                val status = jsonobj.getString("sts")
                if (status == "1") {
                    Toast.makeText(this@AttendanceActivity, resources.getString(R.string.leave_applied), Toast.LENGTH_SHORT)
                        .show()
                } else if (status == "2") {
                    Toast.makeText(
                        this@AttendanceActivity,
                        resources.getString(R.string.leave_already_applied),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(this@AttendanceActivity, resources.getString(R.string.error), Toast.LENGTH_SHORT)
                        .show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@AttendanceActivity, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
            }


        }

        // On a network failure only the progress dialog closes, so the leave dialog stays open
        // with its inputs for another try.
        val error = Response.ErrorListener { error ->
            progressDialog.dismiss()
            Toast.makeText(this@AttendanceActivity, error.toString(), Toast.LENGTH_LONG).show()
        }

        val stringRequest: StringRequest = object : StringRequest(Method.POST, URL, listener, error) {

            // Volley calls this when it builds the request body, so the fields are read at that
            // moment, not when submit was pressed. Their !! relies on the submit handler having
            // checked them first.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params["username"] = Wschool.sharedPreferences.getString("userid", "0")!!
                // Every login other than employee is sent as "parent". The category stays empty
                // for them, because leaveCategory never runs.
                if (Wschool.sharedPreferences.getString("login", "0") == "employee")
                    params["type"] = "employee"
                else
                    params["type"] = "parent"
                params["category"] = leaveIdselected
                params["fromdate"] = datefrom!!
                params["todate"] = dateto!!
                params["reason"] = reason!!
                return params
            }


        }

        Wschool.requestQueue.add(stringRequest)
    }


    /**
     * Returns true only when dateto is strictly after datefrom. An earlier or equal end date shows
     * a toast, and a parse failure just logs. All three cases return false.
     */
    private fun compare_dates(): Boolean {

        var outVal = false

        // This pattern still parses the unpadded picker output, such as "5-3-yyyy". For example,
        // from "10-4-yyyy" to "9-4-yyyy" takes the "before" branch.
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        try {

            if (sdf.parse(dateto).before(sdf.parse(datefrom))) {
                Toast.makeText(
                    this@AttendanceActivity,
                    resources.getString(R.string.end_date_validation),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }  else if (sdf.parse(dateto).equals(sdf.parse(datefrom))) {
                Toast.makeText(
                    this@AttendanceActivity,
                    resources.getString(R.string.dates_are_equal_),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }else {

                outVal = true
            }


        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return outVal

    }

    /**
     * Returns true when newvalue is before today or equal to it to the millisecond. Parsed dates
     * fall at midnight while today carries a time of day, so a date on the current day counts as
     * before and returns true. Only future dates return false.
     */
    private fun compare_now(today: Date, newvalue: Date): Boolean {

        var sts = false
        try {

            if (newvalue.before(today)) {
                sts = true
            } else if (today == newvalue) {
                sts = true
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

        return sts
    }

    /**
     * Called by CalendarView. It passes the year and month straight into the request parameters.
     */
    override fun setAdaptor(year: Int, month: Int) {
        display_leave_details(year, month)
    }

    /**
     * Writes the picked date to datefrom or dateto, depending on from, and shows it in the
     * matching TextView. The local dialog hides the activity field, so the leave dialog reference
     * is left alone.
     */
    fun showDatePicker(from: Boolean) {


        var  dialog: DatePickerDialog


        val c = Calendar.getInstance()

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        dialog = DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                if (from) {
                    // DatePicker months are zero-based, hence the +1. There is no zero padding, so
                    // the fifth day of the third month becomes "5-3-" followed by the year.
                    datefrom = "$dayOfMonth-${monthOfYear + 1}-$year"
                    date_frm?.text = datefrom
                } else {
                    dateto = "$dayOfMonth-${monthOfYear + 1}-$year"
                    date_to?.text = dateto
                }

            }, year, month, day
        )

        // Setting the minimum one second in the past keeps today selectable while blocking earlier
        // days.
        dialog.datePicker.minDate = System.currentTimeMillis() - 1000

        dialog.show()

    }

    /**
     * Adds the placeholder first, so it stays at index 0, then appends each fetched name and id.
     * Entries that fail to parse are silently dropped.
     */
    private fun leaveCategory() {
        leave.add("Select leave category")
        val map = HashMap<String, String?>()
        map["username"] = Wschool.sharedPreferences.getString("userid", "0")
        Volley_load(this, "leavecategorylist", map) { response ->
            val size = response.length()
            if (size > 0) {
                for (i in 0 until size) {
                    try {
                        val jsonobj = response.getJSONObject(i)
                        // Both are read before either is added: if either lookup throws, neither
                        // is added, so the two lists stay aligned.
                        val id = jsonobj.getString("leavecategoryid")
                        leave.add(jsonobj.getString("leavecategoryname"))
                        leaveID.add(id)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
    /**
     * Hands the superclass whatever context LocaleHelper.onAttach returns, so this activity's
     * resource lookups, including every getString used for toasts and titles, go through that
     * context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
