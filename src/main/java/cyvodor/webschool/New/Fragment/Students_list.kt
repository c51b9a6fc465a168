/*
 * Loads the employee's class from "studentlistforattendance" and adds a checkbox per student,
 * tagged with its studentid. Send posts the ticked students' ids with today's date to the
 * saveattendance endpoint and reports the outcome in a toast. boxes links the two steps: the load
 * fills it and sendAttendance reads it.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** EmployeeAttendance's first tab: the employee's class, a box per student to mark absent, and Send. */
class Students_list : Fragment() {
    /**
     * Holds the boxes of the latest load; sendAttendance reads their ticks and tags.
     */
    private val boxes = ArrayList<CheckBox>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_students_list, container, false)
        val list = view.findViewById<LinearLayout>(R.id.studentsLL)
        val m = HashMap<String, String?>()
        m["username"] = Wschool.sharedPreferences.getString("userid", "0")
        Volley_load(activity, this, "studentlistforattendance", m) { res ->
            boxes.clear()
            for (i in 0 until res.length()) {
                val o = res.getJSONObject(i)
                val box = CheckBox(activity)
                box.text = o.getString("name") + " (" + o.getString("class") + ")"
                // The tag carries the studentid that sendAttendance sends for a ticked box.
                box.tag = o.getString("studentid")
                boxes.add(box)
                list.addView(box)
            }
        }
        view.findViewById<Button>(R.id.sendAttendance).setOnClickListener { sendAttendance() }
        return view
    }

    private fun sendAttendance() {
        val m = HashMap<String, String>()
        m["username"] = Wschool.sharedPreferences.getString("userid", "0")!!
        m["date"] = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Date())
        // Ticked ids joined by commas, e.g. "12,15". With nothing ticked, an empty string is sent.
        m["absentees"] = boxes.filter { it.isChecked }.joinToString(",") { it.tag.toString() }
        // Taken before the request, so the callbacks use this context instead of asking the
        // fragment after it may have left.
        val ctx = requireContext()
        val request = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/user/login/saveattendance",
                Response.Listener { resp ->
                    val ok = runCatching { JSONObject(resp).getString("sts") }.getOrNull() == "1"
                    Toast.makeText(ctx, if (ok) R.string.success else R.string.error, Toast.LENGTH_SHORT).show()
                },
                Response.ErrorListener { Toast.makeText(ctx, R.string.network_not_connected, Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): Map<String, String> = m
        }
        // Caching is off, so each Send goes to the server.
        request.setShouldCache(false)
        Wschool.requestQueue.add(request)
    }
}
