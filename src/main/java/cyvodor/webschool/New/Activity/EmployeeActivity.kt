/*
 * Hosts the staff home screen. Four fragments share one container, and the bottom navigation
 * switches between them by hiding the one shown and showing the chosen one; active tracks which
 * one is visible. The fragments are created once and found again by tag after recreation, so
 * switching never builds new instances. On start the activity also stores the academic year range
 * in Wschool.year and fetches video meeting details for the home fragment.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import cyvodor.webschool.New.Fragment.EmployeeAlert
import cyvodor.webschool.New.Fragment.EmployeeHome
import cyvodor.webschool.New.Fragment.EmployeeProfile
import cyvodor.webschool.New.Fragment.StudentCalendar
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

class EmployeeActivity : AppCompatActivity() {
    private var calendar: StudentCalendar = StudentCalendar()
    private var home: EmployeeHome = EmployeeHome()
    private var alert: EmployeeAlert = EmployeeAlert()
    private var profile: EmployeeProfile = EmployeeProfile()
    private val fragmentManger: FragmentManager = supportFragmentManager
    /**
     * Must always name the fragment currently shown, because every tab switch hides it.
     */
    private var active: Fragment = home


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        if (savedInstanceState == null) {
            // Tags "1" to "4" are how these instances are found again after recreation; only home
            // is left visible.
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, profile, "4").hide(profile).commit()
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, alert, "3").hide(alert).commit()
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, calendar, "2").hide(calendar).commit()
            fragmentManger.beginTransaction().add(R.id.nav_host_fragment, home, "1").commit()
        } else {
            // recreated: the fragment manager has restored the four fragments, with the one shown
            profile = fragmentManger.findFragmentByTag("4") as EmployeeProfile
            alert = fragmentManger.findFragmentByTag("3") as EmployeeAlert
            calendar = fragmentManger.findFragmentByTag("2") as StudentCalendar
            home = fragmentManger.findFragmentByTag("1") as EmployeeHome
            // first throws if no fragment is visible. This relies on exactly one being shown, as
            // the add and switch steps leave it.
            active = listOf(home, calendar, alert, profile).first { !it.isHidden }
        }
        // The class room entry is removed, so the shared activity_home menu shows no class room
        // tab here.
        findViewById<BottomNavigationView>(R.id.nav_view).menu.removeItem(R.id.navigation_class_room)
        // Cleared first so that each creation leaves one pair: index 0 is the start year and index
        // 1 the end year, each "2020" when unset.
        Wschool.year.clear()
        Wschool.year.add(Wschool.sharedPreferences.getString("start_yr", "2020"))
        Wschool.year.add(Wschool.sharedPreferences.getString("end_yr", "2020"))
        Volley_load(this, home, "videomeetdetails", hashMapOf("username" to Wschool.sharedPreferences.getString("userid", "0"))) { rows ->
            home.zoomJWT = rows.optJSONObject(0)?.optString("jwt") ?: ""
            if (home.zoomJWT.isNotEmpty()) home.setupVideoMeet()
        }
        findViewById<BottomNavigationView>(R.id.nav_view).setOnItemSelectedListener { item: MenuItem ->
            item.isChecked = true
            when (item.itemId) {
                R.id.navigation_alerts -> {
                    fragmentManger.beginTransaction().hide(active).show(alert).commit()
                    active = alert
                }
                R.id.navigation_calendar -> {
                    fragmentManger.beginTransaction().hide(active).show(calendar).commit()
                    active = calendar
                }
                R.id.navigation_home -> {
                    fragmentManger.beginTransaction().hide(active).show(home).commit()
                    active = home
                }
                R.id.navigation_profile -> {
                    fragmentManger.beginTransaction().hide(active).show(profile).commit()
                    active = profile
                }
            }
            false
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
