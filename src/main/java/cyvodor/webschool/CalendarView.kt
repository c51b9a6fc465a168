/*
 * Draws a month as a Sunday-first grid of day cells, under a row of weekday letters. Previous and
 * next buttons move the shown month and clear its marks. They also ask the listener to load that
 * month. The listener is expected to answer by passing the month's days to updateCalendar, which
 * colours the cells whose date matches. Every change redraws the whole grid from the calendar
 * field, which stays on the first day of its month.
 */
package cyvodor.webschool

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cyvodor.webschool.Pojo.Date_pojo
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * A month grid with previous and next buttons, the shown month's title and the academic year.
 * Days listed by updateCalendar are marked: absent in R.color.absent, the others in R.color.present.
 */
class CalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface CalendarListener {
        fun setAdaptor(year: Int, month: Int)
    }

    /**
     * Pinned to day 1 by init, so draw can take the month's first weekday from it, and adding
     * months never clamps a late day.
     */
    private val shown = Calendar.getInstance()
    private var listener: CalendarListener? = null
    /**
     * Null means no day is coloured.
     */
    private var marks: ArrayList<Date_pojo>? = null
    /**
     * Must match the form of Date_pojo.date, since cells are matched by comparing formatted
     * strings.
     */
    private val format = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.calendar_view_layout, this, true)
        shown.set(Calendar.DAY_OF_MONTH, 1)
        findViewById<View>(R.id.calendar_prev_button).setOnClickListener { changeMonth(-1) }
        findViewById<View>(R.id.calendar_next_button).setOnClickListener { changeMonth(1) }
        draw()
    }

    fun settoolbar(years: List<String>) {
        findViewById<TextView>(R.id.calendar_year).text = years.joinToString(" - ")
    }

    fun setCalendarListener(l: CalendarListener) {
        listener = l
        // Asks at once for the current month; Calendar.MONTH is 0-based, so 1 is added (January is
        // sent as 1).
        l.setAdaptor(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1)
    }

    fun updateCalendar(list: ArrayList<Date_pojo>?) {
        marks = list
        draw()
    }

    private fun changeMonth(step: Int) {
        shown.add(Calendar.MONTH, step)
        // The previous month's marks are dropped, so the new grid stays plain until updateCalendar
        // brings its days.
        marks = null
        draw()
        listener?.setAdaptor(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1)
    }

    private fun draw() {
        findViewById<TextView>(R.id.calendar_title).text = SimpleDateFormat("MMMM yyyy").format(shown.time)
        val grid = findViewById<LinearLayout>(R.id.calendar_grid)
        grid.removeAllViews()
        val day = shown.clone() as Calendar
        // DAY_OF_WEEK is 1 for Sunday, so this counts the blank cells before day 1. A month
        // starting on a Wednesday gives 4 - 1 = 3.
        val offset = day.get(Calendar.DAY_OF_WEEK) - 1
        val days = day.getActualMaximum(Calendar.DAY_OF_MONTH)
        var row = LinearLayout(context)
        // The first 7 passes (i from -7 to -1) make the weekday header row. The end rounds the
        // cells up to whole weeks: offset 3 with 31 days gives (3 + 31 + 6) / 7 * 7 = 35 cells,
        // that is 5 rows.
        for (i in -7 until (offset + days + 6) / 7 * 7) {
            // Adding 7 keeps the remainder non-negative for the header passes, so a new row starts
            // at i = -7, 0, 7 and so on.
            if ((i + 7) % 7 == 0) {
                row = LinearLayout(context)
                grid.addView(row)
            }
            val cell = TextView(context)
            cell.gravity = Gravity.CENTER
            cell.setPadding(0, 6, 0, 6)
            if (i < 0) cell.text = "SMTWTFS"[i + 7].toString()
            else if (i >= offset && i < offset + days) {
                day.set(Calendar.DAY_OF_MONTH, i - offset + 1)
                cell.text = (i - offset + 1).toString()
                // The first entry with the same formatted date decides the colour. Days with no
                // entry keep the default look.
                marks?.find { it.date == format.format(day.time) }?.let {
                    cell.setBackgroundColor(ContextCompat.getColor(context, if (it.absent) R.color.absent else R.color.present))
                    cell.setTextColor(Color.WHITE)
                }
            }
            // Zero width with weight 1 gives all seven cells in a row the same width.
            row.addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
