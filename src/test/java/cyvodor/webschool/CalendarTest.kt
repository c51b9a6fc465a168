/*
 * Drives attendance, guardian and employee leave, events and the home calendar tab through the
 * app's screens, checking list rows and the colour marks on the calendar grid. Rows are read from
 * the RecyclerView's laid-out children, and the tall screen qualifier gives room for every row to
 * be laid out. Leave is applied through the add button's dialog, whose date pickers always set a
 * day of next month, and toast waits for a new toast to be shown rather than for a given text.
 * Each test moves the calendar forward and back a month and waits for the lists of that month to
 * reload.
 */
package cyvodor.webschool

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import cyvodor.webschool.New.Activity.StudentsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** Attendance and leave, employee leave, events and the calendar tab, through the screens. */
@Config(qualifiers = "h1000dp")
class CalendarTest : AppTestBase() {
    /**
     * Read once when the test instance is created; next is the month that every picked leave date
     * falls in.
     */
    private val now = LocalDate.now()
    private val next = now.plusMonths(1)
    /**
     * Resolved colours of the two mark kinds; events use them too, so they do not only mean
     * attendance.
     */
    private val present = color(R.color.present)
    private val absent = color(R.color.absent)

    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    /**
     * Abbreviated weekday name in the default locale, matching the weekday shown in event rows.
     */
    private fun weekday(d: LocalDate) = "%ta".format(d)

    /** The visible texts under [v], space-separated. */
    private fun text(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).map { text(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }

    /**
     * Only the children the RecyclerView has laid out are read, not the adapter's full count.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { text(rv.getChildAt(it)) }

    /** The mark colour of [day] on the screen's calendar, null when unmarked. */
    private fun cell(screen: Activity, day: Int): Int? {
        val grid = screen.findViewById<ViewGroup>(R.id.calendar_grid)
        val cells = (0 until grid.childCount).flatMap { r -> (grid.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        return (cells.first { (it as TextView).text.toString() == "$day" }.background as? ColorDrawable)?.color
    }

    /**
     * Counts the toasts shown before the action and waits for that count to grow, so a repeat of
     * the same message, such as leave_applied twice, is still caught.
     */
    private fun toast(action: () -> Unit): String {
        val shown = ShadowToast.shownToastCount()
        action()
        idleUntil("a message") { ShadowToast.shownToastCount() > shown }
        return latestToast()!!
    }

    private fun openCard(home: Activity, card: Int): Activity {
        home.findViewById<View>(card).performClick()
        return follow(home)
    }

    /**
     * DatePickerDialog months start at zero, so next.monthValue - 1 is passed; for example, a next
     * month of March (3) gives 2. The positive button confirms the date, and idling lets the
     * form's date listener run.
     */
    private fun pick(form: Dialog, field: Int, day: Int) {
        form.findViewById<View>(field).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(next.year, next.monthValue - 1, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens the leave dialog from the add button and switches it to several-day or one-day mode.
     */
    private fun leaveForm(screen: Activity, several: Boolean): Dialog {
        screen.findViewById<View>(R.id.fab).performClick()
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<View>(if (several) R.id.mul_dy else R.id.one_dy).performClick()
        return form
    }

    private fun submit(form: Dialog) = toast { form.findViewById<View>(R.id.submit).performClick() }

    /** A one-day leave next month, applied through the leave form; returns the message shown. */
    private fun applyOneDay(screen: Activity, day: Int, reason: String, form: Dialog = leaveForm(screen, false)): String {
        pick(form, R.id.date_frm, day)
        form.findViewById<EditText>(R.id.reason).setText(reason)
        return submit(form)
    }

    @Test
    fun guardianAttendanceAndLeave() {
        val screen = openCard(login("parent1", "parent123"), R.id.attendanceCV)
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(str(R.string.attendance), text(screen.findViewById(R.id.toolbar_tittle)))
        // Absence rows have the form "day month Absent", so the day and the month name are its
        // first two words.
        idleUntil("the absences") { rows(rv).any { it.endsWith("Absent") } }
        val row = rows(rv).first { it.endsWith("Absent") }
        assertEquals(Wschool.month[now.monthValue - 1], row.split(" ")[1])
        assertEquals(absent, cell(screen, row.split(" ")[0].toInt()))

        val form = leaveForm(screen, true)
        // An empty form is refused first.
        assertEquals(str(R.string.enter_all_fields), submit(form))
        pick(form, R.id.date_frm, 14)
        // An end date (12) before the start date (14) is refused.
        pick(form, R.id.date_to, 12)
        form.findViewById<EditText>(R.id.reason).setText("Family trip")
        assertEquals(str(R.string.end_date_validation), submit(form))
        pick(form, R.id.date_to, 14)
        // Equal start and end dates are refused in several-day mode.
        assertEquals(str(R.string.dates_are_equal_), submit(form))
        pick(form, R.id.date_frm, 12)
        assertEquals(str(R.string.leave_applied), submit(form))
        // A one-day leave on the 10th does not overlap 12 to 14, so it is accepted.
        assertEquals(str(R.string.leave_applied), applyOneDay(screen, 10, "Dentist"))
        // The 13th falls inside the 12 to 14 leave that was just applied, so it is refused as
        // already applied.
        assertEquals(str(R.string.leave_already_applied), applyOneDay(screen, 13, "Dentist"))

        screen.findViewById<View>(R.id.calendar_next_button).performClick()
        assertEquals("%tB %<tY".format(next), text(screen.findViewById(R.id.calendar_title)))
        val m = Wschool.month[next.monthValue - 1]
        idleUntil("next month's report") { rows(rv).size == 4 }
        // The 12 to 14 leave shows as one row per day, and rows come in day order whatever order
        // they were applied in.
        assertEquals(listOf("10 $m Dentist", "12 $m Family trip", "13 $m Family trip", "14 $m Family trip"), rows(rv))
        assertEquals(present, cell(screen, 10))
        // The first row's day badge uses the same present colour as its grid cell.
        assertEquals(present, (rv.getChildAt(0).findViewById<View>(R.id.day).background as ColorDrawable).color)
        screen.findViewById<View>(R.id.calendar_prev_button).performClick()
        idleUntil("this month's report") { rows(rv).contains(row) }
    }

    @Test
    fun employeeLeave() {
        val screen = openCard(login("teacher1", "teacher123"), R.id.leaveCV)
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(str(R.string.leave), text(screen.findViewById(R.id.toolbar_tittle)))
        idleUntil("the leave days") { rows(rv).any { it.endsWith("Medical appointment") } }
        // Waits until the latest dialog is no longer showing before the leave form is opened.
        idleUntil("the leave categories") { !ShadowDialog.getLatestDialog().isShowing }
        val form = leaveForm(screen, true)
        val category = form.findViewById<Spinner>(R.id.leave_typ)
        // Position 2 of the category spinner must be sick leave, and it is chosen without
        // animation.
        assertEquals("Sick Leave", category.adapter.getItem(2))
        category.setSelection(2, false)
        shadowOf(Looper.getMainLooper()).idle()
        pick(form, R.id.date_frm, 24)
        pick(form, R.id.date_to, 25)
        form.findViewById<EditText>(R.id.reason).setText("Conference")
        assertEquals(str(R.string.leave_applied), submit(form))
        // the next form opens in one-day mode with no dates
        screen.findViewById<View>(R.id.fab).performClick()
        // The dialog that the add button just opened is passed in as it is, so the one-day pick
        // only works if the form opens in one-day mode.
        assertEquals(str(R.string.leave_applied), applyOneDay(screen, 20, "Seminar", ShadowDialog.getLatestDialog()))
        screen.findViewById<View>(R.id.calendar_next_button).performClick()
        val m = Wschool.month[next.monthValue - 1]
        // Next month lists the 20th before the 24th and 25th even though it was applied after
        // them.
        idleUntil("next month's leave") { rows(rv) == listOf("20 $m Seminar", "24 $m Conference", "25 $m Conference") }
    }

    @Test
    fun eventsAndDetails() {
        val home = login("parent1", "parent123")
        val screen = openCard(home, R.id.eventsCV)
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val day = { d: Int -> now.withDayOfMonth(d) }
        idleUntil("the events") { rows(rv).size == 3 }
        // Days are two-digit, and a multi-day event shows its range with the weekday of its first
        // day.
        assertEquals(listOf("05 ${weekday(day(5))} Science Fair", "12 - 14 ${weekday(day(12))} Sports Week",
            "20 ${weekday(day(20))} Founders' Day"), rows(rv))
        // Day 13 lies inside the 12 to 14 event and gets the present colour, while the event on
        // the 20th gets the absent colour.
        assertEquals(present, cell(screen, 13))
        assertEquals(absent, cell(screen, 20))
        assertEquals(absent, (rv.getChildAt(2).findViewById<View>(R.id.day).background as ColorDrawable).color)

        rv.getChildAt(1).performClick()
        val multi = follow(screen)
        assertEquals("Sports Week", text(multi.findViewById(R.id.titleTV)))
        // Multi-day details show "start - end, month year"; single-day details show the full date.
        assertEquals("12 - 14, %tB %<tY".format(now), text(multi.findViewById(R.id.dateTV)))
        rv.getChildAt(0).performClick()
        assertEquals("%td %<tB %<tY".format(day(5)), text(follow(screen).findViewById(R.id.dateTV)))

        screen.findViewById<View>(R.id.calendar_next_button).performClick()
        idleUntil("next month's events") { rows(rv) == listOf("08 ${weekday(next.withDayOfMonth(8))} Field Trip") }
        screen.findViewById<View>(R.id.calendar_next_button).performClick()
        // Two months ahead has no events, so the no-data view shows the no-events text.
        idleUntil("the no-data view") { screen.findViewById<View>(R.id.noData).visibility == View.VISIBLE }
        assertEquals(str(R.string.no_events), text(screen.findViewById(R.id.noData)))
    }

    @Test
    fun calendarTab() {
        val home = login("parent1", "parent123")
        // Applies a one-day leave on the 10th of next month, so the calendar tab has a leave to
        // mark after moving forward.
        assertEquals(str(R.string.leave_applied), applyOneDay(openCard(home, R.id.attendanceCV), 10, "Dentist"))
        home.findViewById<View>(R.id.navigation_calendar).performClick()
        val pager = home.findViewById<View>(R.id.viewPagerS)
        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        // Both pages' text is read from the pager, so the test waits until the absence and the
        // event have both loaded.
        idleUntil("both tabs") { text(pager).contains("Absent") && text(pager).contains("Sports Week") }
        // Takes the day number from the first "day month Absent" row on the pager.
        val absentDay = Regex("(\\d+) \\w+ Absent").find(text(pager))!!.groupValues[1].toInt()
        assertEquals(absent, cell(home, absentDay))
        // Tab 0 marks attendance only, so the event day has no mark; tab 1 marks events only, so
        // the absent day loses its mark.
        assertNull(cell(home, 13))
        tabs.getTabAt(1)!!.select()
        assertEquals(present, cell(home, 13))
        assertNull(cell(home, absentDay))

        tabs.getTabAt(0)!!.select()
        home.findViewById<View>(R.id.calendar_next_button).performClick()
        // After moving to next month, it waits until the leave, the event and the grid mark on the
        // 10th are all present.
        idleUntil("next month") { text(pager).contains("Dentist") && text(pager).contains("Field Trip") && cell(home, 10) != null }
        assertEquals(present, cell(home, 10))
        tabs.getTabAt(1)!!.select()
        assertEquals(present, cell(home, 8))
        assertNull(cell(home, 10))
        home.findViewById<View>(R.id.calendar_prev_button).performClick()
        idleUntil("this month") { text(pager).contains("Absent") && text(pager).contains("Sports Week") && !text(pager).contains("Field Trip") }
        assertEquals(present, cell(home, 13))
        assertNull(cell(home, absentDay))

        // the screen is left before the next month's lists come back
        val left = Robolectric.buildActivity(StudentsActivity::class.java).setup()
        // Waits for the grid to show the absent day, so the first month's answers have arrived
        // before leaving.
        idleUntil("the marks") { cell(left.get(), absentDay) != null }
        left.get().findViewById<View>(R.id.calendar_next_button).performClick()
        left.pause().stop().destroy()
        // Gives 1.5 seconds of wall time for the next month's answers to arrive after destroy; the
        // test passes only if nothing fails while they are handled.
        val end = System.currentTimeMillis() + 1500
        idleUntil("the late answers") { System.currentTimeMillis() > end }
    }
}
