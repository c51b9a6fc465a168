package cyvodor.webschool

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import school.SchoolServer

/** Starts the school server's stand-in for each test and drives the app's own screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: SchoolServer

    @Before
    fun startServer() {
        // Each test starts with the gateway answering unpaid.
        SchoolServer.setGatewayPaid(false)
        // Port 0 takes any free port, so tests never clash over one.
        server = SchoolServer.start(0)
        // Replaces the resource value; the trailing "/" is needed because Volley_load appends its
        // path.
        Wschool.base_URL = "http://127.0.0.1:${server.port()}/"
        // Companion fields can outlive a test, so each one is reset here.
        Wschool.from_main = false
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until [cond] holds; fails after [timeoutMs]. */
    fun idleUntil(what: String = "the screen", timeoutMs: Long = 15000, cond: () -> Boolean) {
        // Wall-clock limit, checked after every pass.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs queued main-thread tasks, which include Volley's delivered answers; the sleep
            // gives its network threads time.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The next activity that the app started (from any screen), or null. */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Builds and shows the activity that [intent] starts, as the system would. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Waits for [from] (or anything) to start an activity, then opens it. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        // Polls until an intent appears, failing after the idleUntil timeout.
        idleUntil("an activity to start") { next = started(from); next != null }
        return open(next!!)
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Logs in from the launcher through the login screen; a guardian then taps the student at
     * [student] on Student_selection. Returns the home activity that opens.
     */
    fun login(user: String, password: String, student: Int = 0): Activity {
        // The splash screen starts the login screen.
        val loginScreen = follow(launch(Splash_screen::class.java))
        loginScreen.findViewById<EditText>(R.id.userName).setText(user)
        loginScreen.findViewById<EditText>(R.id.password).setText(password)
        loginScreen.findViewById<Button>(R.id.loginButton).performClick()
        var home = follow(loginScreen)
        // After login the splash screen may open again; follow it until another screen appears.
        while (home is Splash_screen) home = follow(home)
        // Only a guardian reaches Student_selection; everyone else lands on home directly.
        if (home !is Student_selection) return home
        val list = home.findViewById<ListView>(R.id.studentList)
        // Waits until the list has more than student entries, so the index is valid.
        idleUntil("the student list") { (list.adapter?.count ?: 0) > student }
        list.performItemClick(list.adapter.getView(student, null, list), student, list.adapter.getItemId(student))
        return follow(home)
    }
}
