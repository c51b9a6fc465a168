/*
 * Lists today's absentees, one "name (class): reason" line each, from the "absenteeslist"
 * endpoint. The request is sent in onResume, so each return to the tab reloads it. When the list
 * is empty, the noAbsentees view is shown instead.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** EmployeeAttendance's second tab: today's absentees of the employee's class, reloaded when shown. */
class Std_attnd_details : Fragment() {
    /**
     * Both views are set in onCreateView and stay null before it, hence the safe calls in the
     * callback.
     */
    private var absentList: ListView? = null
    private var noAbsentees: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_std_attnd_details, container, false)
        absentList = view.findViewById(R.id.absentList)
        noAbsentees = view.findViewById(R.id.noAbsentees)
        return view
    }

    override fun onResume() {
        super.onResume()
        val m = HashMap<String, String?>()
        m["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // Locale.ENGLISH keeps the date's digits the same whatever language the app uses, e.g.
        // "05-03-2024".
        m["date"] = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Date())
        Volley_load(activity, this, "absenteeslist", m) { res ->
            val rows = ArrayList<String>()
            for (i in 0 until res.length()) {
                val o = res.getJSONObject(i)
                // For example, "Sara (5B): sick".
                rows.add(o.getString("name") + " (" + o.getString("class") + "): " + o.getString("reason"))
            }
            absentList?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
            // The message shows only when the array came back empty, and the list view stays in
            // place either way.
            noAbsentees?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
