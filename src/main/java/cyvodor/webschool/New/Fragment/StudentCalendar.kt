/*
 * Shows a month calendar above two tabs: attendance or leave days, and school events. When the
 * calendar reports a month through setAdaptor, two Volley requests run. Their JSON rows are parsed
 * into Attendance_pojo lists for the CalendarEvents pages and Date_pojo lists for marking the
 * calendar. The calendar shows the Date_pojo list of whichever tab is selected, and page changes
 * swap it. For non-employee logins, the student picture opens a bottom sheet with switch-student,
 * language and logout actions.
 */
package cyvodor.webschool.New.Fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.CalendarView
import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.Pojo.Attendance_pojo
import cyvodor.webschool.Pojo.Date_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Student_selection
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.ViewPagerAdapter
import cyvodor.webschool.utils.Volley_load

import java.text.SimpleDateFormat
import java.util.Date

class StudentCalendar : Fragment(), CalendarView.CalendarListener {
    /**
     * One Date_pojo per event row, including every day of a multi-day event; display_events
     * refills it and the calendar shows it while tab 1 is selected.
     */
    var events_data: ArrayList<Date_pojo>? = null
    var cv: CalendarView? = null
    var events: ArrayList<Date>? = null
    var attendance: ArrayList<Date>? = null
    /**
     * One Date_pojo per attendance or leave row; display_leave_details refills it and the calendar
     * shows it while tab 0 is selected.
     */
    var attendanceData: ArrayList<Date_pojo>? = null
    /**
     * Parses the event_date field of viewevent rows.
     */
    var formatter = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Parses attendance dates and formats event dates as day-month-year, so splitting on "-" puts
     * the day first.
     */
    var formater1 = SimpleDateFormat("dd-MM-yyyy")
    /**
     * Short weekday name in the default locale, stored in the month field of event entries.
     */
    var formaterWeek = SimpleDateFormat("EEE")

    var tabs: TabLayout? = null
    var viewPager: ViewPager? = null
    var adapter: ViewPagerAdapter? = null
    /**
     * Tab 1, added second in onCreateView.
     */
    var eventsFragment = CalendarEvents()
    /**
     * Tab 0, added first; it holds attendance for students and leave for employees.
     */
    var leaveFragment = CalendarEvents()
    /**
     * Spinner index last chosen in the language dialog; being a field, it keeps its value across
     * dialogs.
     */
    var position_value = 0
    var pic: ImageView? = null
    var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    /**
     * True for the employee login; it decides the type tag set on each leave row.
     */
    var employ = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_student_calendar, container, false)
        // Both the calendar and tabs are looked up with the cyvodor.jsikile R class while other
        // views use cyvodor.webschool.R.
        cv = v.findViewById(cyvodor.jsikile.R.id.calendar_view)
        cv?.settoolbar(Wschool.year)
        // Registers this fragment so the calendar's month callbacks reach setAdaptor.
        cv?.setCalendarListener(this)
        tabs = v.findViewById(cyvodor.jsikile.R.id.tabs)
        viewPager = v.findViewById(cyvodor.jsikile.R.id.viewPagerS)
        pic = v.findViewById(R.id.studentPic)
        collapsingToolbarLayout = v.findViewById(R.id.toolbar_layout)
        // The adapter uses childFragmentManager, so the child pages are owned by this fragment.
        adapter = ViewPagerAdapter(childFragmentManager)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {
                System.out.print(i)
            }

            // Index 0 is the attendance or leave page and 1 is the events page, following the
            // addFragment order below.
            override fun onPageSelected(i: Int) {
                when (i) {
                    0 -> {
                        requireView().findViewById<CalendarView>(R.id.calendar_view).updateCalendar(attendanceData)
                    }
                    1 -> {
                        requireView().findViewById<CalendarView>(R.id.calendar_view).updateCalendar(events_data)
                    }
                }
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
        var title = ""
        // Employees get the leave title and a hidden picture with no click listener; every other
        // login gets the attendance title and a clickable picture.
        if (Wschool.sharedPreferences.getString("login", "0") == "employee") {
            title = getResources().getString(R.string.leave)
            employ = true
            pic?.setVisibility(View.INVISIBLE)
        } else {
            val path = Wschool.sharedPreferences.getString("student_image", "")
            // An empty or missing image path leaves the picture as the layout defines it.
            if (!path.isNullOrEmpty()) {
                Picasso.get().load(path).transform(CircleTransform()).error(R.drawable.dummy).into(pic)
            }
            pic?.setOnClickListener(View.OnClickListener { showBottomSheetDialogFragment() })
            title = getResources().getString(R.string.attendance)
            employ = false
        }
        // The order of these two calls fixes the tab indices used by onPageSelected, updateEvents
        // and updateAttendance.
        adapter?.addFragment(leaveFragment, title)
        adapter?.addFragment(eventsFragment, getResources().getString(R.string.events))
        viewPager?.setAdapter(adapter)
        // With only two pages, this limit keeps both pages alive, so either list can be updated
        // while its page is off screen.
        viewPager?.setOffscreenPageLimit(3)
        tabs?.setupWithViewPager(viewPager)
        return v
    }

    /**
     * Each month change starts both requests independently; each one clears its own lists and
     * shows its page's loading state before its response arrives.
     */
    override fun setAdaptor(year: Int, month: Int) {
        display_events(year, month)
        display_leave_details(year, month)
    }

    private fun display_events(yr: Int, mnth: Int) {
        eventsFragment.startLoading()
        val data: ArrayList<Attendance_pojo> = ArrayList()
        events = ArrayList()
        events_data = ArrayList()
        val postParam = HashMap<String, String?>()
        postParam["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // Only guardians send a studentid; other logins send just the userid with the month and
        // year.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            postParam["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        postParam["month"] = mnth.toString()
        postParam["year"] = yr.toString()
        Volley_load(activity, this, "viewevent", postParam) { response ->
            val count = response.length()
            if (count > 0) {
                var k = 0
                for (i in 0 until count) {
                    try {
                        val row = response.getJSONObject(i)
                        val attend_date = row.getString("event_date")
                        val id = row.getString("event_id")
                        val att_type = row.getString("is_holiday")
                        val reason = row.getString("event_name")
                        val descr = row.getString("event_description")
                        // The holiday flag is true only when the is_holiday field holds that exact
                        // text.
                        val status = att_type == "is_holiday"
                        val d = formatter.parse(attend_date)
                        val dayname = formaterWeek.format(d)
                        val pojo = Attendance_pojo()
                        val dp = Date_pojo()
                        val event_date = formater1.format(d)
                        // Splitting the reformatted date gives the day of month first, so the
                        // seventh becomes "07" in pojo.date.
                        val dateArray = event_date.split("-".toRegex()).toTypedArray()
                        pojo.date = dateArray[0]
                        pojo.setAbsent(status)
                        pojo.month = dayname
                        pojo.reason = reason
                        pojo.descrp = descr
                        pojo.eve_date = event_date
                        pojo.event_id = id
                        pojo.type = "event"
                        dp.date = event_date
                        dp.setAbsent(status)
                        // Added before the merge check, so the calendar marks every day even when
                        // rows are merged into one list entry.
                        events_data?.add(dp)
                        // k counts the entries in data, so data[k - 1] is the last entry added;
                        // only adjacent rows with the same event_id merge.
                        if (i == 0) data.add(pojo) else {
                            // consecutive rows of the same event become one entry with an end date
                            if (data[k - 1].event_id == pojo.event_id) {
                                // A run of rows for one event on days 07, 08 and 09 becomes one
                                // entry with date "07" and end_date "09"; continue skips k++
                                // because nothing was added.
                                data[k - 1].end_date = pojo.date
                                continue
                            } else {
                                data.add(pojo)
                            }
                        }
                        k++
                    } catch (e: Exception) {
                        // A row that fails to parse is skipped without incrementing k, and the
                        // loop goes on.
                        e.printStackTrace()
                    }
                }
                updateEvents(data)
            } else {
                // An empty response still calls updateEvents, so the previous month's list is
                // replaced by an empty one.
                updateEvents(data)
            }
        }
    }

    /**
     * The calendar is redrawn only when the events tab is selected; otherwise the page-change
     * listener draws events_data when that tab is opened.
     */
    fun updateEvents(filteredData: ArrayList<Attendance_pojo>) {
        if (tabs?.getSelectedTabPosition() == 1) {
            requireView().findViewById<CalendarView>(R.id.calendar_view).updateCalendar(events_data)
        }
        eventsFragment.updateEvents(filteredData)
    }

    private fun display_leave_details(yr: Int, mnth: Int) {
        leaveFragment.startLoading()
        val data: ArrayList<Attendance_pojo> = ArrayList()
        attendance = ArrayList()
        attendanceData = ArrayList()
        val postParam = HashMap<String, String?>()
        postParam["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            postParam["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        postParam["month"] = mnth.toString()
        postParam["year"] = yr.toString()
        Volley_load(activity, this, "absentreportmonthly", postParam) { response ->
            val count = response.length()
            if (count > 0) {
                for (i in 0 until count) {
                    try {
                        val pojo = Attendance_pojo()
                        val dp = Date_pojo()
                        val row = response.getJSONObject(i)
                        val attend_date = row.getString("date")
                        // The attendance date comes as dd-MM-yyyy, so dateArray[0] is the day and
                        // dateArray[1] is the month: "07-03-2024" gives "07" and "03".
                        val dateArray = attend_date.split("-".toRegex()).toTypedArray()
                        pojo.date = dateArray[0]
                        dp.date = attend_date
                        val d = formater1.parse(attend_date)
                        // Status is true for dates up to and including today, false for future
                        // dates.
                        val status = compare_now(Date(), d)
                        dp.setAbsent(status)
                        pojo.setAbsent(status)
                        // The month number indexes Wschool.month from zero: "03" selects index 2.
                        pojo.month = Wschool.month.get(dateArray[1].toInt() - 1)
                        pojo.reason = row.getString("reason")
                        // The type tag tells the list page whether the row is an employee leave or
                        // a student attendance entry.
                        if (employ) {
                            pojo.setType("employee_leave")
                        } else {
                            pojo.setType("student_attendance")
                        }
                        data.add(pojo)
                        attendanceData?.add(dp)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Both branches hand data to the page, so an empty month clears the old list.
                updateAttendance(data)
            } else {
                updateAttendance(data)
            }
        }
    }

    /**
     * Mirrors updateEvents for tab 0: the calendar changes only if attendance is showing, but the
     * list page is always updated.
     */
    fun updateAttendance(data: ArrayList<Attendance_pojo>) {
        if (tabs?.getSelectedTabPosition() == 0) requireView().findViewById<CalendarView>(R.id.calendar_view).updateCalendar(
            attendanceData
        )
        leaveFragment.updateEvents(data)
    }

    fun showBottomSheetDialogFragment() {
        // Without an attached activity, the dialog is null and nothing is shown, though the layout
        // is still inflated.
        val bottomSheetDialog = activity?.let { BottomSheetDialog(it) }
        val view: View = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)
        view.findViewById<View>(R.id.switchStudent)
            .setOnClickListener { switchStudent() }
        // Only guardians have the switch-student row made visible; other logins keep the
        // visibility set in the layout.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            view.findViewById<View>(R.id.switchStudent).visibility = View.VISIBLE
        }
        view.findViewById<View>(R.id.language)
            .setOnClickListener { switchLanguage() }
        view.findViewById<View>(R.id.logout)
            .setOnClickListener { logoutUser() }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    /**
     * Sets the shared from_main flag, then finishes the current activity and opens student
     * selection.
     */
    fun switchStudent() {
        Wschool.from_main = true
        val go = Intent(activity, Student_selection::class.java)
        activity?.finish()
        startActivity(go)
    }

    /**
     * Shows a full-width progress dialog, then passes it and this fragment to a LogoutUser thread;
     * nothing here dismisses the dialog.
     */
    fun logoutUser() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        val messageThread: Thread = LogoutUser(dialog, this)
        messageThread.start()
    }

    /**
     * Lets the user pick a language from a spinner; OK saves it and applies the locale, then
     * restarts into StudentsActivity so the screens reload in that language.
     */
    fun switchLanguage() {
        val dialog = Dialog(
            requireActivity()
        )
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val spinner = dialog.findViewById<Spinner>(R.id.spinner1)
        val adapter = SpinnerAdapter(
            activity,
            getResources().getStringArray(R.array.languages)
        )
        val ok_bt = dialog.findViewById<Button>(R.id.buttonOk)
        val cancel_bt = dialog.findViewById<Button>(R.id.buttonCancel)
        spinner.setAdapter(adapter)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, i: Int, l: Long) {
                position_value = i
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                position_value = 0
            }
        }
        ok_bt.setOnClickListener(View.OnClickListener {
            // Indices 0, 1 and 2 map to en, ar and fr; any other index changes nothing but still
            // restarts the activity.
            if (position_value == 0) {
                PreferenceUtils.setLanguage(context, "en")
                LocaleHelper.setLocale(context, "en")
            } else if (position_value == 1) {
                PreferenceUtils.setLanguage(context, "ar")
                LocaleHelper.setLocale(context, "ar")
            } else if (position_value == 2) {
                PreferenceUtils.setLanguage(context, "fr")
                LocaleHelper.setLocale(context, "fr")
            }
            dialog.dismiss()
            activity?.finish()
            val intent = Intent(activity, StudentsActivity::class.java)
            startActivity(intent)
        })
        // Cancel only closes the dialog, leaving position_value as last selected.
        cancel_bt.setOnClickListener(View.OnClickListener { dialog.dismiss() })
        dialog.show()
    }

    /**
     * Returns true when start is earlier than now or exactly equal to it; a date parsed as
     * midnight today counts as before the current time.
     */
    private fun compare_now(now: Date, start: Date): Boolean {
        return try {
            start.before(now) || now == start
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
