/*
 * Shows one list of calendar rows in three states. Null rows means loading and shows the progress
 * bar. An empty list shows the no-data message, and any other list is shown through Attend_adap.
 * The state is held in a field and drawn by one method, which does nothing until the view exists.
 * Views created later draw whatever state was set before. Tapping an event row opens its details,
 * and other rows do nothing on tap.
 */
package cyvodor.webschool.New.Fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.New.Activity.EventDetails
import cyvodor.webschool.New.Adaptor.Attend_adap
import cyvodor.webschool.Pojo.Attendance_pojo
import cyvodor.webschool.R
import java.util.ArrayList

/**
 * One tab of StudentCalendar (attendance or leave, and events): a progress bar while loading,
 * then the rows (or "no data").
 * The state is kept, so StudentCalendar may call in before the view exists.
 */
class CalendarEvents : Fragment() {
    /**
     * Null means loading, and an empty list means nothing to show.
     */
    private var rows: ArrayList<Attendance_pojo>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_calendar_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        // Draws any state that was set before the view existed.
        show()
    }

    fun startLoading() {
        // Back to loading: the progress bar shows and the list is cleared.
        rows = null
        show()
    }

    fun updateEvents(list: ArrayList<Attendance_pojo>) {
        rows = list
        show()
    }

    private fun show() {
        // Without a view only the field changes, and onViewCreated draws it later.
        val v = view ?: return
        v.findViewById<View>(R.id.progress).visibility = if (rows == null) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.noData).visibility = if (rows?.isEmpty() == true) View.VISIBLE else View.GONE
        // While loading, the adapter is null, which empties the list.
        v.findViewById<RecyclerView>(R.id.recyclerView).adapter = rows?.let { Attend_adap(requireContext(), it) { data ->
            if (data.type == "event") {
                val intent = Intent(context, EventDetails::class.java)
                intent.putExtra("title", data.reason)
                intent.putExtra("desc", data.descrp)
                intent.putExtra("date", data.eve_date)
                intent.putExtra("end_date", data.end_date)
                intent.putExtra("start_date", data.date)
                startActivity(intent)
            }
        } }
    }
}
