package cyvodor.webschool

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView

import cyvodor.webschool.New.Activity.Assignments
import cyvodor.webschool.New.Activity.CircularDetails
import cyvodor.webschool.New.Activity.EmailDetails
import cyvodor.webschool.New.Activity.EmployeeActivity
import cyvodor.webschool.New.Activity.EventsActivity
import cyvodor.webschool.New.Activity.ExamsActivity
import cyvodor.webschool.New.Activity.LiveClassActivity
import cyvodor.webschool.New.Activity.NewsFeedDetails
import cyvodor.webschool.New.Activity.NotificationRedirectActivity
import cyvodor.webschool.New.Activity.StudentsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

/** Start, log in, student choice, language, logout and notification redirects. */
class StartAndAccountTest : AppTestBase() {
    private val prefs get() = Wschool.sharedPreferences

    private fun nav(a: Activity, item: Int) {
        a.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
    }

    /** Taps [id] in the dialog shown last (the account sheet or the language dialog). */
    private fun tap(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    private fun pick(selection: Activity, i: Int): Activity {
        val list = selection.findViewById<ListView>(R.id.studentList)
        idleUntil("the student list") { (list.adapter?.count ?: 0) > i }
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        return follow(selection)
    }

    /** Picks Arabic in the language dialog; returns the restarted home. */
    private fun chooseArabic(home: Activity): Activity {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        ShadowDialog.getLatestDialog().findViewById<Spinner>(R.id.spinner1).setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        System.clearProperty("robolectric.useRealSpinnerSelection")
        tap(R.id.buttonOk)
        assertTrue(home.isFinishing)
        return follow(home)
    }

    /** The student picture of StudentsActivity's fragment [tag] ("1" home, "2" calendar). */
    private fun pic(a: Activity, tag: String) =
        (a as StudentsActivity).supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<ImageView>(R.id.studentPic)

    private fun language(a: Activity) = a.resources.configuration.locales[0].language

    @Test
    fun logInAndRouteByRole() {
        val screen = follow(launch(Splash_screen::class.java))
        assertTrue(screen is Login_screen)
        val button = screen.findViewById<Button>(R.id.loginButton)
        button.performClick()
        assertEquals("Please fill in all the fields", latestToast())
        screen.findViewById<EditText>(R.id.userName).setText("parent1")
        screen.findViewById<EditText>(R.id.password).setText("wrong")
        button.performClick()
        idleUntil("the refusal") { latestToast() == "Invalid user name or password" }
        assertFalse(prefs.getBoolean("logFLAG", false))
        screen.findViewById<EditText>(R.id.password).setText("parent123")
        button.performClick()
        val selection = follow(screen)
        assertTrue(selection is Student_selection)
        val home = pick(selection, 1)
        val list = selection.findViewById<ListView>(R.id.studentList)
        assertEquals("Leo Lopez", (list.adapter.getItem(1) as Map<*, *>)["name"])
        assertEquals("Anna Lopez", (list.adapter.getItem(0) as Map<*, *>)["name"])
        assertTrue(home is StudentsActivity)
        assertEquals("S2", prefs.getString("studentid", ""))
        assertEquals("Green Valley School", home.findViewById<TextView>(R.id.schoolName).text.toString())
        // Picasso delivers in batches after a delay: let the clock run
        idleUntil("the student's picture") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            pic(home, "1").drawable?.javaClass?.simpleName == "PicassoDrawable"
        }
        assertTrue(follow(launch(Splash_screen::class.java)) is StudentsActivity)
    }

    @Test
    fun employeeHomeAndProfile() {
        val home = login("teacher1", "teacher123")
        assertTrue(home is EmployeeActivity)
        assertNull(home.findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_class_room))
        idleUntil("the live class card") { home.findViewById<View>(R.id.liveClassCV).isShown }
        nav(home, R.id.navigation_calendar)
        idleUntil { (home as EmployeeActivity).supportFragmentManager.findFragmentByTag("2")!!.isVisible }
        nav(home, R.id.navigation_profile)
        idleUntil("the profile") { home.findViewById<TextView>(R.id.employeeName).text.toString() == "John Smith" }
        assertTrue(home.findViewById<TextView>(R.id.email).isShown)
        // recreated (as on rotation), one set of tabs, and the next tab replaces the shown one
        val turned = Robolectric.buildActivity(EmployeeActivity::class.java).setup()
        nav(turned.get(), R.id.navigation_calendar)
        nav(turned.recreate().get(), R.id.navigation_profile)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("4"), turned.get().supportFragmentManager.fragments.filter { it.isVisible }.mapNotNull { it.tag })
        home.findViewById<Button>(R.id.languageButton).performClick()
        val again = chooseArabic(home)
        assertTrue(again is EmployeeActivity)
        assertEquals("ar", language(again))
        assertTrue(follow(launch(Splash_screen::class.java)) is EmployeeActivity)
    }

    @Test
    fun switchStudentAndBack() {
        val home = login("parent1", "parent123")
        nav(home, R.id.navigation_class_room)
        assertEquals(LiveClassActivity::class.java.name, started(home)!!.component!!.className)
        nav(home, R.id.navigation_profile)
        tap(R.id.switchStudent)
        val selection = follow(home)
        assertTrue(selection is Student_selection && home.isFinishing)
        selection.onBackPressed()
        val back = follow(selection)
        assertTrue(back is StudentsActivity)
        pic(back, "2").performClick()
        tap(R.id.switchStudent)
        assertTrue(pick(follow(back), 1) is StudentsActivity)
        assertEquals("S2", prefs.getString("studentid", ""))
    }

    @Test
    fun languageHoldsAfterRestart() {
        val home = login("parent1", "parent123")
        nav(home, R.id.navigation_profile)
        tap(R.id.language)
        val again = chooseArabic(home)
        assertTrue(again is StudentsActivity)
        assertEquals("ar", language(again))
        assertArabic(again)
        val restarted = follow(launch(Splash_screen::class.java))
        assertEquals("ar", language(restarted))
        assertArabic(restarted)
    }

    /** The bottom navigation shows its Arabic label, laid out right to left. */
    private fun assertArabic(a: Activity) {
        val nav = a.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals("الرئيسية", nav.menu.findItem(R.id.navigation_home).title.toString())
        assertEquals(View.LAYOUT_DIRECTION_RTL, nav.layoutDirection)
    }

    @Test
    fun logoutClearsTheLogin() {
        val home = login("parent1", "parent123")
        prefs.edit().putString("language", "fr").commit()
        pic(home, "1").performClick()
        tap(R.id.logout)
        val splash = follow(home)
        assertTrue(splash is Splash_screen && home.isFinishing)
        for (key in listOf("userid", "login", "studentid", "student_image", "school_name")) assertNull(prefs.getString(key, null))
        assertFalse(prefs.getBoolean("logFLAG", false))
        assertEquals("fr", prefs.getString("language", ""))
        assertTrue(follow(splash) is Login_screen)
        val employee = login("teacher1", "teacher123")
        nav(employee, R.id.navigation_profile)
        employee.findViewById<Button>(R.id.logoutButton).performClick()
        assertTrue(follow(follow(employee)) is Login_screen)
    }

    @Test
    fun notificationRedirect() {
        fun redirect(vararg extras: Pair<String, String>): Intent {
            val r = launch(NotificationRedirectActivity::class.java, *extras)
            assertTrue(r.isFinishing)
            return started(r)!!
        }
        val splash = Splash_screen::class.java.name
        assertEquals(splash, redirect("type" to "circular", "id" to "1").component!!.className)
        login("teacher1", "teacher123")
        val screens = listOf("circular" to CircularDetails::class.java, "events" to EventsActivity::class.java,
            "email" to EmailDetails::class.java, "exams" to ExamsActivity::class.java,
            "newsfeeds" to NewsFeedDetails::class.java, "assignments" to Assignments::class.java)
        for ((type, cls) in screens) {
            val intent = redirect("type" to type, "id" to "7")
            assertEquals(cls.name, intent.component!!.className)
            if (type == "circular" || type == "email") assertEquals("7", intent.getStringExtra("id"))
            if (type == "newsfeeds") assertEquals("7", intent.getStringExtra("news_id"))
        }
        assertEquals(splash, redirect("type" to "unknown", "id" to "7").component!!.className)
        assertEquals(splash, redirect().component!!.className)
    }
}
