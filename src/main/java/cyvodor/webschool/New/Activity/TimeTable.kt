/*
 * Shows the user's timetable as one tab per day, each tab a text list of that day's periods. The
 * rows from the timetable request are grouped by their day field. Each group is sorted by period
 * number and formatted into lines for a TextList fragment. The fragments are placed in a view
 * pager whose tabs take the day names.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import cyvodor.webschool.New.Fragment.TextList
import cyvodor.webschool.New.Fragment.userParams
import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.ViewPagerAdapter
import cyvodor.webschool.utils.Volley_load
import org.json.JSONObject

/** The user's timetable: a tab per day, in the order the days come, each listing its periods. */
class TimeTable : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_table)
        findViewById<Montserrat_Medium>(R.id.toolbarTittle).text = resources.getString(R.string.timetable_title)
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        Volley_load(this, "timetable", userParams()) {
            // A LinkedHashMap keeps the days in the order they first appear in the answer, which
            // becomes the tab order.
            val days = LinkedHashMap<String, ArrayList<JSONObject>>()
            for (i in 0 until it.length()) {
                val row = it.getJSONObject(i)
                // Each row is appended to its day's list, and the list is created on the day's
                // first row.
                days.getOrPut(row.getString("day")) { ArrayList() }.add(row)
            }
            val adapter = ViewPagerAdapter(supportFragmentManager)
            for ((day, periods) in days) {
                val fragment = TextList()
                // Periods are sorted as numbers, so "10", "2" and "1" become 1, 2, 10; a period
                // that is not an integer throws.
                fragment.rows = periods.sortedBy { p -> p.getString("period").toInt() }.map { p ->
                    getString(R.string.timetable_period, p.getString("period"), p.getString("start_time"),
                        p.getString("end_time"), p.getString("subject"), p.getString("teacher"))
                }
                // The day's name becomes the tab title.
                adapter.addFragment(fragment, day)
            }
            findViewById<ViewPager>(R.id.viewPager).adapter = adapter
            // This runs after the adapter is set, so the tabs are built from its titles.
            findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById(R.id.viewPager))
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
