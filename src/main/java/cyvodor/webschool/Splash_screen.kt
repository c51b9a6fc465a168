package cyvodor.webschool

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cyvodor.webschool.New.Activity.EmployeeActivity
import cyvodor.webschool.New.Activity.StudentsActivity

/**
 * Launcher: sends the user on to the home of the stored login, or to the login screen.
 */
class Splash_screen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        route(this)
    }

    companion object {
        /** Starts the screen the stored login leads to and finishes [activity]. */
        fun route(activity: Activity) {
            val prefs = Wschool.sharedPreferences
            // Order matters: logFLAG is checked before the role, so a logged-out user never
            // reaches a home screen. A guardian with no chosen student goes to selection first;
            // any other login goes to StudentsActivity.
            val next = when {
                !prefs.getBoolean("logFLAG", false) -> Login_screen::class.java
                prefs.getString("login", "") == "employee" -> EmployeeActivity::class.java
                prefs.getString("login", "") == "guardian" && prefs.getString("studentid", "").isNullOrEmpty() -> Student_selection::class.java
                else -> StudentsActivity::class.java
            }
            activity.startActivity(Intent(activity, next))
            activity.finish()
        }
    }
}
