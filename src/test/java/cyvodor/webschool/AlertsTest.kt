/*
 * Drives the real screens against the school server that AppTestBase starts fresh for each test,
 * logging in as the teacher or the guardian. Asserts on list rows, WebView HTML, toasts and
 * started intents. Helpers flatten a view's text, read a ListView's rows by building each adapter
 * view, and tap a row by its text. Several tests send something as the teacher, clear the stored
 * preferences, then log in as the guardian to see it arrive.
 */
package cyvodor.webschool

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.New.Activity.CircularDetails
import cyvodor.webschool.New.Activity.EmailDetails
import cyvodor.webschool.New.Activity.LiveClassActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.text.SimpleDateFormat
import java.util.Date

/** Alerts, circulars, emails, employee attendance and live classes, through the app's screens. */
class AlertsTest : AppTestBase() {
    /** All the text a view shows, its children's joined by spaces. */
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else (v as? TextView)?.text?.toString() ?: ""

    /**
     * Builds every adapter view with no recycled view, so a row's text is what getView renders; a
     * list without an adapter gives no rows.
     */
    private fun rows(list: ListView) = (0 until (list.adapter?.count ?: 0)).map { texts(list.adapter.getView(it, null, list)) }

    private fun tap(list: ListView, text: String) {
        val i = rows(list).indexOfFirst { it.contains(text) }
        // performItemClick calls the list's item click listener as a user's tap would, without the
        // row being laid out.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
    }

    private fun alerts(home: Activity): ListView {
        // Setting the selected item runs the bottom navigation's listener, which switches to the
        // alerts page.
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_alerts
        val list = home.findViewById<ListView>(R.id.alertList)
        // Rows arrive from the server asynchronously, so the looper is idled until at least one
        // shows.
        idleUntil("the alerts") { rows(list).isNotEmpty() }
        return list
    }

    /** Taps an alert and follows NotificationRedirectActivity to the screen it opens. */
    private fun openAlert(home: Activity, list: ListView, title: String): Activity {
        tap(list, title)
        // The first started activity is the redirect screen, which must finish itself after
        // starting its target; the second follow opens that target.
        val redirect = follow(home)
        assertTrue(redirect.isFinishing)
        return follow(redirect)
    }

    /**
     * commit writes at once, so the next login finds nothing saved in the app's preferences file,
     * including the language PreferenceUtils keeps there.
     */
    private fun logout() = Wschool.sharedPreferences.edit().clear().commit()

    @Test
    fun alertsOpenCircularsAndEmails() {
        val home = login("teacher1", "teacher123")
        val list = alerts(home)
        val r = rows(list)
        assertEquals(4, r.size)
        // Each title is pinned to its position, and the first two rows also show their kind.
        listOf("Staff meeting moved", "Uniform guidelines", "Anna's absence", "Mid-term exam timetable").forEachIndexed { i, t -> assertTrue(r[i], r[i].contains(t)) }
        assertTrue(r[0].contains("email") && r[1].contains("circular"))

        val plain = openAlert(home, list, "Uniform guidelines") as CircularDetails
        idleUntil("the circular") { texts(plain.findViewById(R.id.titleText)) == "Uniform guidelines" }
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the body is
        // checked as the HTML handed in.
        assertTrue(shadowOf(plain.findViewById<WebView>(R.id.webDescrp)).lastLoadDataWithBaseURL.data.contains("Monday: 100% wool, #2 list."))
        assertEquals(View.INVISIBLE, plain.findViewById<CardView>(R.id.download).visibility)

        val attached = openAlert(home, list, "Mid-term exam timetable") as CircularDetails
        val download = attached.findViewById<CardView>(R.id.download)
        // The card becomes visible only after the circular's details load, so the test waits
        // before clicking.
        idleUntil("the download card") { download.visibility == View.VISIBLE }
        download.performClick()
        assertTrue(started(attached)!!.data.toString().endsWith("exam_timetable.pdf"))

        val email = openAlert(home, list, "Staff meeting moved") as EmailDetails
        val web = email.findViewById<WebView>(R.id.webDescrp)
        // Email bodies load later, so the check waits on the recorded HTML rather than asserting
        // once.
        idleUntil("the email") { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("now on Thursday") == true }
    }

    @Test
    fun composeRefusesMissingFieldsAndDeliversToRecipient() {
        val home = login("teacher1", "teacher123")
        alerts(home)
        home.findViewById<View>(R.id.compose).performClick()
        val compose = follow(home)
        val to = compose.findViewById<AutoCompleteTextView>(R.id.toACT)
        idleUntil("the recipients") { (to.adapter?.count ?: 0) > 0 }
        compose.findViewById<EditText>(R.id.subject).setText("Field trip forms")
        compose.findViewById<EditText>(R.id.description).setText("Please sign the forms by Friday.")
        compose.findViewById<Button>(R.id.send).performClick()
        // A subject and description alone are not enough: with the recipient box empty, send only
        // toasts enter_all_details.
        assertEquals(compose.getString(R.string.enter_all_details), latestToast())

        to.showDropDown()
        val names = (0 until to.adapter.count).map { to.adapter.getItem(it).toString() }
        // The dropdown's ListView sits in the AutoCompleteTextView's private mPopup field and is
        // read by reflection, so the pick goes through the same item click path as a user's tap.
        val drop = ReflectionHelpers.getField<ListPopupWindow>(to, "mPopup").listView!!
        val i = names.indexOf("Maria Lopez")
        drop.performItemClick(drop.adapter.getView(i, null, drop), i, i.toLong())
        assertEquals("Maria Lopez", to.text.toString())
        compose.findViewById<Button>(R.id.send).performClick()
        idleUntil("the email to be sent") { compose.isFinishing }
        assertEquals(compose.getString(R.string.success), latestToast())

        logout()
        val parentHome = login("parent1", "parent123")
        val list = alerts(parentHome)
        assertTrue(rows(list)[0].contains("Field trip forms"))
        val email = openAlert(parentHome, list, "Field trip forms")
        idleUntil("the email") { shadowOf(email.findViewById<WebView>(R.id.webDescrp)).lastLoadDataWithBaseURL?.data?.contains("by Friday") == true }
    }

    @Test
    fun attendanceSentShowsInAbsenteesAndGuardianReport() {
        val home = login("teacher1", "teacher123")
        home.findViewById<View>(R.id.attendanceCV).performClick()
        val att = follow(home)
        val students = att.findViewById<LinearLayout>(R.id.studentsLL)
        idleUntil("the class") { students.childCount == 3 }
        (0 until 3).map { students.getChildAt(it) as CheckBox }.first { it.text.startsWith("Anna Lopez") }.performClick()
        // Only Anna Lopez's box was clicked before sending, and the absentee tab must then show
        // her as Absent in 5 A.
        att.findViewById<Button>(R.id.sendAttendance).performClick()
        idleUntil("the attendance to be sent") { latestToast() == att.getString(R.string.success) }

        att.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val absent = att.findViewById<ListView>(R.id.absentList)
        idleUntil("the absentees") { rows(absent).any { it.startsWith("Anna Lopez (5 A): Absent") } }
        assertEquals(View.GONE, att.findViewById<View>(R.id.noAbsentees).visibility)

        logout()
        val parentHome = login("parent1", "parent123")
        parentHome.findViewById<View>(R.id.attendanceCV).performClick()
        val report = follow(parentHome)
        val rv = report.findViewById<RecyclerView>(R.id.recyclerView)
        // Today's day of month as two digits, 07 for instance, must appear in the report item that
        // also says Absent.
        val day = SimpleDateFormat("dd").format(Date())
        idleUntil("the attendance report") {
            val ad = rv.adapter
            // Each item is created and bound by hand, so every item's text is read, not only the
            // items laid out on screen.
            ad != null && (0 until ad.itemCount).any { i ->
                val vh = ad.createViewHolder(rv, ad.getItemViewType(i))
                ad.bindViewHolder(vh, i)
                texts(vh.itemView).let { it.contains(day) && it.contains("Absent") }
            }
        }
    }

    @Test
    fun liveClassesForEmployeeAndStudent() {
        val home = login("teacher1", "teacher123")
        val card = home.findViewById<View>(R.id.liveClassCV)
        // The card's visibility changes after loading, so the click waits until it is VISIBLE.
        idleUntil("the live class card") { card.visibility == View.VISIBLE }
        card.performClick()
        val live = follow(home) as LiveClassActivity
        assertFalse(live.intent.getStringExtra("jwt").isNullOrEmpty())
        val list = live.findViewById<ListView>(R.id.liveList)
        idleUntil("the live classes") { rows(list).size == 3 }
        assertTrue(rows(list)[0].contains("Fractions revision"))
        tap(list, "Fractions revision")
        // Tapping a class starts an ACTION_VIEW intent whose URI contains 9001.
        val link = started(live)!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.data.toString().contains("9001"))

        logout()
        val parentHome = login("parent1", "parent123")
        // The guardian reaches live classes through the classroom tab, which starts a separate
        // screen.
        parentHome.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_class_room
        val studentLive = follow(parentHome)
        val sl = studentLive.findViewById<ListView>(R.id.liveList)
        idleUntil("the student's live classes") { rows(sl).size == 2 }
        assertTrue(rows(sl).joinToString().contains("Reading circle"))
    }
}
