/*
 * Shows a month's school events both as marks on a calendar view and as a list below it. The
 * calendar calls setAdaptor with a year and month through CalendarListener. display_events then
 * sends the user, the month and the year, plus the student id for guardian logins, to the
 * "viewevent" request. From the reply it builds Date_pojo entries for the calendar marks and
 * Attendance_pojo rows for the list, merging consecutive days of one event. Tapping a row opens
 * EventDetails with that row's fields as extras.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.CalendarView
import cyvodor.webschool.New.Adaptor.Attend_adap
import cyvodor.webschool.Pojo.Attendance_pojo
import cyvodor.webschool.Pojo.Date_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load
import java.text.SimpleDateFormat
import java.util.Date

class EventsActivity : AppCompatActivity(), CalendarView.CalendarListener {
    var events: ArrayList<Date>? = null
    /**
     * Refilled on every load with one entry per event day, holiday flag included, and handed to
     * the calendar to mark days.
     */
    var events_data: ArrayList<Date_pojo>? = null
    var cv: CalendarView? = null
    /**
     * Pattern of the event_date values in the server reply.
     */
    var formatter = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Display pattern; EventDetails parses the "date" extra with this same pattern.
     */
    var formater1 = SimpleDateFormat("dd-MM-yyyy")
    /**
     * Gives the abbreviated weekday name used in the list rows.
     */
    var formaterWeek = SimpleDateFormat("EEE")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)
        cv = findViewById(cyvodor.jsikile.R.id.calendar_view)
        cv?.settoolbar(Wschool.year)
        cv?.setCalendarListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Clears the previous month's lists before the request, so the calendar marks and rows only
     * ever reflect the month last requested.
     */
    private fun display_events(yr: Int, mnth: Int) {
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE
        val finalData: ArrayList<Attendance_pojo> = ArrayList()
        events = ArrayList()
        events_data = ArrayList()
        val map = HashMap<String, String?>()
        map["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // Guardian logins add the student id so the reply concerns that student; other logins send
        // only the username.
        if ((Wschool.sharedPreferences.getString("login", "0") == "guardian")) {
            map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        map["month"] = mnth.toString()
        map["year"] = yr.toString()

        Volley_load(this, "viewevent", false, map) {
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            val length = it.length()
            if (length > 0) {
                var listSize = 0
                for (j in 0 until length) {
                    try {
                        val jsnobject = it.getJSONObject(j)
                        val date = jsnobject.getString("event_date")
                        val event_id = jsnobject.getString("event_id")
                        val isHoliday = jsnobject.getString("is_holiday")
                        val name = jsnobject.getString("event_name")
                        val description = jsnobject.getString("event_description")
                        // The holiday flag is true only when the is_holiday field holds that exact
                        // string; it drives setAbsent on both the row and the calendar entry.
                        val b = isHoliday == "is_holiday"


                        val dateTemp = formatter.parse(date)
                        val formate = formaterWeek.format(dateTemp)

                        val data = Attendance_pojo()
                        val eve = Date_pojo()

                        val dateFormatst = formater1.format(dateTemp)
                        // The row keeps only the day-of-month part of dd-MM-yyyy, e.g. "05" from
                        // "05-03-" plus the year, while the full string goes to setEve_date. The
                        // weekday abbreviation is stored through setMonth.
                        data.setDate(dateFormatst.split("-").toTypedArray()[0])
                        data.setAbsent(b)
                        data.setMonth(formate)
                        data.setReason(name)
                        data.setDescrp(description)
                        data.setEve_date(dateFormatst)
                        data.setEvent_id(event_id)
                        data.setType("event")

                        eve.setDate(dateFormatst)
                        eve.setAbsent(b)

                        // Every parsed day is added to the calendar list, including days later
                        // merged into an earlier row.
                        events_data?.add(eve)


                        // listSize mirrors the size of finalData; it is not increased when a day
                        // is merged, because no row was added. Only directly adjacent items with
                        // the same event_id merge, so the same event split by another event yields
                        // two rows. Example: days 04, 05 and 06 of one event become one row with
                        // date 04 and end date 06.
                        if (listSize == 0) finalData.add(data)
                        else {
                            // consecutive days of the same event are merged into one entry
                            if (finalData[listSize - 1].getEvent_id() == data.getEvent_id()) {
                                finalData[listSize - 1].setEnd_date(data.getDate())
                                continue
                            }
                            finalData.add(data)
                        }
                        listSize++

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // end_date stays null for single-day rows, which is how EventDetails chooses its
                // single-date format. start_date carries only the day number and date the full
                // dd-MM-yyyy string.
                val attend_adap = Attend_adap(this, finalData) { data ->
                    val intent = Intent(this, EventDetails::class.java)
                    intent.putExtra("title", data.getReason())
                    intent.putExtra("desc", data.getDescrp())
                    intent.putExtra("date", data.getEve_date())
                    intent.putExtra("end_date", data.getEnd_date())
                    intent.putExtra("start_date", data.getDate())
                    startActivity(intent)
                }
                findViewById<CalendarView>(R.id.calendar_view).updateCalendar(events_data)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = attend_adap
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE
            } else {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.noData).visibility = View.VISIBLE
            }
        }

    }

    /**
     * Called by the calendar through CalendarListener with the year and month to load.
     */
    override fun setAdaptor(year: Int, month: Int) {
        display_events(year, month)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
