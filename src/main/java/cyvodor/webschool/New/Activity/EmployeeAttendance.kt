/*
 * Shows staff attendance as two swipeable tabs, a student list and an absentee list. It reuses the
 * time table layout and replaces the toolbar title. Tab titles come from the strings passed to
 * ViewPagerAdapter.addFragment, and setupWithViewPager builds the tabs from that adapter.
 */
package cyvodor.webschool.New.Activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.New.Fragment.Std_attnd_details
import cyvodor.webschool.New.Fragment.Students_list
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.ViewPagerAdapter

class EmployeeAttendance : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_table)
        val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        val attlist: Students_list = Students_list()
        val attAbsntDetails: Std_attnd_details = Std_attnd_details()
        findViewById<Montserrat_Medium>(R.id.toolbarTittle).text = resources.getString(R.string.attendance)
        viewPagerAdapter.addFragment(attlist, resources.getString(R.string.students_list))
        viewPagerAdapter.addFragment(attAbsntDetails, resources.getString(R.string.absentees_list))
        findViewById<ViewPager>(R.id.viewPager)?.adapter = viewPagerAdapter
        // With only two pages and a limit of 2, the page not on screen stays attached when the
        // other is shown.
        findViewById<ViewPager>(R.id.viewPager)?.offscreenPageLimit = 2
        findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }
}
