/*
 * Drives the library, exams, timetable, transport and pickup screens, each opened from a home card
 * after login. Tabbed screens are read by waiting for the ViewPager's adapter, selecting a tab and
 * taking the toString of each item in the ListView of the fragment the adapter returns for that
 * position. Item strings put each field on its own line, so tests compare whole strings or the
 * first line. Dialogs are confirmed through their positive button.
 */
package cyvodor.webschool

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

import cyvodor.webschool.New.Activity.RequestBook
import cyvodor.webschool.utils.ViewPagerAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

import java.text.SimpleDateFormat
import java.util.Date

/** Library, exams, timetable, transport and pickup. */
class LibraryExamsTimetableTest : AppTestBase() {
    /** Taps a home card and opens the screen it starts. */
    private fun card(home: Activity, id: Int): Activity {
        home.findViewById<View>(id).performClick()
        return follow(home)
    }

    /**
     * Waits for the pager's adapter, then returns the tab titles in order.
     */
    private fun tabs(a: Activity): List<String> {
        idleUntil("the tabs") { a.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /** Taps tab [i] and returns the rows its list shows. */
    private fun rows(a: Activity, i: Int): List<String> {
        tabs(a)
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select()
        // Takes the fragment from the adapter for position i and waits until its view has a list
        // with an adapter, then reads every item's string.
        val fragment = (a.findViewById<ViewPager>(R.id.viewPager).adapter as ViewPagerAdapter).getItem(i)
        idleUntil("tab $i") { fragment.view?.findViewById<ListView>(R.id.list)?.adapter != null }
        val list = fragment.requireView().findViewById<ListView>(R.id.list)
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The date and time pickers are AlertDialogs too, so this confirms them with their preset
     * values.
     */
    private fun accept() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the dialog to close") { !dialog.isShowing }
    }

    @Test
    fun libraryTabsAndBookRequest() {
        val home = login("parent1", "parent123")
        val library = card(home, R.id.libraryCV)
        assertEquals(listOf("All", "My books", "Requested"), tabs(library))
        assertEquals(3, rows(library, 0).size)
        val mine = rows(library, 1)
        // My books: the first item is not returned yet and the second is returned.
        assertTrue(mine[0], mine[0].startsWith("Charlotte's Web\nISBN: 9780064400558\nIssued: ") && mine[0].endsWith("Not returned"))
        assertTrue(mine[1], mine[1].startsWith("Matilda") && mine[1].endsWith("Returned"))
        assertEquals(listOf("The Hobbit"), rows(library, 2).map { it.substringBefore("\n") })

        library.findViewById<View>(R.id.fab).performClick()
        val books = follow(library) as RequestBook
        val list = books.findViewById<ListView>(R.id.bookList)
        // The request screen has five books; item 3 starts with the title and then the author.
        idleUntil("the books") { list.adapter?.count == 5 }
        assertTrue(list.adapter.getItem(3).toString().startsWith("Wonder\nR. J. Palacio"))
        // The same book is requested twice, so the first answer is a success and the second is the
        // already-requested message.
        listOf("Book requested", "Already requested").forEach { answer ->
            list.performItemClick(null, 3, 3)
            assertEquals("Request Wonder?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            accept()
            idleUntil(answer) { latestToast() == answer }
        }
        val requested = rows(card(home, R.id.libraryCV), 2)
        val today = SimpleDateFormat("dd-MM-yyyy").format(Date())
        // The newly requested book is second in the requested tab, with today's date in dd-MM-yyyy
        // and the status Requested.
        assertEquals("Wonder\nISBN: 9780375869020\nRequested: $today\nRequested", requested[1])
    }

    @Test
    fun examListAndResults() {
        val exams = card(login("parent1", "parent123"), R.id.examsCV)
        assertEquals(listOf("Exam list", "Results"), tabs(exams))
        assertEquals(listOf("Unit Test 1", "Mid Term Examination", "Annual Examination"), rows(exams, 0).map { it.substringBefore("\n") })
        val results = rows(exams, 1)
        assertEquals(3, results.size)
        // A result line gives marks out of 50 and a grade of A, B or C, with an optional plus
        // sign.
        assertTrue(results[0], Regex("Unit Test 1 - \\w+\nMarks: \\d+ / 50, Grade: [ABC]\\+?").matches(results[0]))
    }

    @Test
    fun timetableTabPerDayInOrder() {
        val timetable = card(login("parent1", "parent123"), R.id.timetableCV)
        assertEquals("Time table", text(timetable, R.id.toolbarTittle))
        assertEquals(listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday"), tabs(timetable))
        // Checks the first and last weekday tabs; each has three periods with the same times, and
        // the subject and teacher come from a fixed set.
        for (day in listOf(0, 4)) {
            val periods = rows(timetable, day)
            assertEquals(listOf("1. 08:00 - 08:45", "2. 08:50 - 09:35", "3. 09:40 - 10:25"), periods.map { it.substringBefore("\n") })
            assertTrue(periods[0], Regex("(Mathematics|English|Science) \\((John Smith|Priya Nair)\\)").matches(periods[0].substringAfter("\n")))
        }
    }

    @Test
    fun transportWithAndWithoutRoute() {
        val bus = card(login("parent1", "parent123"), R.id.transportationCV)
        idleUntil("the route") { text(bus, R.id.route).isNotEmpty() }
        // Each field is shown with its label in front, in this order.
        assertEquals(listOf("Route: Route 3 - North Loop", "Vehicle: KA-01-1234", "Driver: Ravi Kumar", "Driver phone: +1-555-0101",
            "Stop: Maple Street", "Pickup time: 07:15", "Drop time: 15:30"),
            listOf(R.id.route, R.id.vehicle, R.id.driver, R.id.driverPhone, R.id.stop, R.id.pickupTime, R.id.dropTime).map { text(bus, it) })
        assertEquals(View.GONE, bus.findViewById<View>(R.id.noTransport).visibility)

        // Clears stored preferences so that teacher2 logs in afresh; that user has no route, so
        // the no-transport text shows and the route stays empty.
        Wschool.sharedPreferences.edit().clear().commit()
        val none = card(login("teacher2", "teacher123"), R.id.transportationCV)
        idleUntil("no transport") { none.findViewById<View>(R.id.noTransport).visibility == View.VISIBLE }
        assertEquals("No transport details", text(none, R.id.noTransport))
        assertEquals("", text(none, R.id.route))
    }

    @Test
    fun pickupSentAndMissingField() {
        val pickup = card(login("parent1", "parent123"), R.id.pickupCV)
        // Sending an empty form is refused with the enter-all-fields toast.
        pickup.findViewById<View>(R.id.send).performClick()
        assertEquals(pickup.getString(R.string.enter_all_fields), latestToast())

        pickup.findViewById<View>(R.id.pickupDate).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
        // Confirming the pickers with their preset values gives today's date as dd-MM-yyyy and a
        // time as HH:mm.
        accept()
        pickup.findViewById<View>(R.id.pickupTime).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is TimePickerDialog)
        accept()
        assertEquals(SimpleDateFormat("dd-MM-yyyy").format(Date()), text(pickup, R.id.pickupDate))
        assertTrue(Regex("\\d\\d:\\d\\d").matches(text(pickup, R.id.pickupTime)))
        pickup.findViewById<EditText>(R.id.person).setText("Maria Lopez")
        pickup.findViewById<View>(R.id.send).performClick()
        // Once the request is sent, the confirmation toast shows and the screen finishes.
        idleUntil("the pickup answer") { latestToast() == "Pickup request sent" }
        assertTrue(pickup.isFinishing)
    }
}
