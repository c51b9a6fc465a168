package cyvodor.webschool.New.Fragment

import android.app.Dialog
import android.content.Intent

import androidx.fragment.app.Fragment

import cyvodor.webschool.Login_screen
import cyvodor.webschool.Splash_screen
import cyvodor.webschool.Wschool

/**
 * Clears the login (the chosen language stays), then closes [dialog] and the fragment's activity
 * and opens Splash_screen on a new task.
 */
class LogoutUser(private val dialog: Dialog, fragment: Fragment) : Thread() {
    /**
     * Taken in the constructor on the UI thread, because requireActivity throws once the fragment
     * is detached.
     */
    private val activity = fragment.requireActivity()

    override fun run() {
        val editor = Wschool.sharedPreferences.edit()
        (Login_screen.KEYS + arrayOf("foodorderbutton", "pickupbutton", "logFLAG", "studentid", "student_image"))
            .forEach { editor.remove(it) }
        // commit() blocks until the write is done, which is why this runs on its own thread.
        editor.commit()
        activity.runOnUiThread {
            dialog.dismiss()
            // NEW_TASK with CLEAR_TASK drops the old back stack, so back cannot return to
            // logged-in screens.
            activity.startActivity(Intent(activity, Splash_screen::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }
}
