/*
 * Holds the home screen of a guardian or student: three fragments share one container, and the
 * bottom bar switches between them. They are switched by hiding and showing, so each keeps its
 * state. On first creation the three fragments are added, with only home visible. After recreation
 * they are found again by their tags. The class room item opens the live classes screen, and any
 * other unknown item opens home's bottom sheet. Neither of these changes the selected tab.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import cyvodor.webschool.New.Fragment.EmployeeAlert
import cyvodor.webschool.New.Fragment.StudentCalendar
import cyvodor.webschool.New.Fragment.StudentHome
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper

/**
 * Home of a guardian or a student: home, calendar and alerts tabs; class room and profile open
 * the live classes and the account sheet.
 */
class StudentsActivity : AppCompatActivity() {
    private var calendar = StudentCalendar()
    private var home = StudentHome()
    private var alert = EmployeeAlert()
    /**
     * The fragment now visible; it is hidden when another tab is chosen.
     */
    private var active: Fragment = home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Each fragment is added once, under a fixed tag, so it can be found again after
        // recreation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.nav_host_fragment, alert, "3").hide(alert)
                .add(R.id.nav_host_fragment, calendar, "2").hide(calendar)
                .add(R.id.nav_host_fragment, home, "1").commit()
        } else {
            // recreated: the fragment manager has restored the three fragments, with the one shown
            alert = supportFragmentManager.findFragmentByTag("3") as EmployeeAlert
            calendar = supportFragmentManager.findFragmentByTag("2") as StudentCalendar
            home = supportFragmentManager.findFragmentByTag("1") as StudentHome
            // Relies on exactly one of the three being visible; first throws if all are hidden.
            active = listOf(home, calendar, alert).first { !it.isHidden }
        }
        // Cleared first so each onCreate leaves exactly two entries, the start year and then the
        // end year.
        Wschool.year.clear()
        Wschool.year.add(Wschool.sharedPreferences.getString("start_yr", "2020"))
        Wschool.year.add(Wschool.sharedPreferences.getString("end_yr", "2020"))
        findViewById<BottomNavigationView>(R.id.nav_view).setOnItemSelectedListener { item ->
            val next = when (item.itemId) {
                R.id.navigation_home -> home
                R.id.navigation_calendar -> calendar
                R.id.navigation_alerts -> alert
                // No token extra is passed from here, so LiveClassActivity sends no jwt.
                R.id.navigation_class_room -> {
                    startActivity(Intent(this, LiveClassActivity::class.java))
                    null
                }
                else -> {
                    // Any other item, such as profile, opens home's sheet without switching the
                    // tab.
                    home.showBottomSheetDialogFragment()
                    null
                }
            }
            if (next != null) {
                // Hiding rather than replacing keeps every fragment and its views alive between
                // tabs.
                supportFragmentManager.beginTransaction().hide(active).show(next).commit()
                active = next
            }
            // Returning false leaves the previous item selected for the items that open other
            // screens.
            next != null
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
