/*
 * Shows the user's alerts in a list, and each tap opens the tapped alert by its type and id. A
 * floating button opens the email composer. The list is reloaded each time the fragment resumes
 * and each time it is shown again after being hidden. The same backing list feeds both the adapter
 * and the tap handler.
 */
package cyvodor.webschool.New.Fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import cyvodor.webschool.New.Activity.CreateEmail
import cyvodor.webschool.New.Activity.NotificationRedirectActivity
import cyvodor.webschool.R
import cyvodor.webschool.utils.Volley_load

/** The alerts tab: the user's circulars and emails, newest first, and a button to write an email. */
class EmployeeAlert : Fragment() {
    /**
     * Null until onCreateView runs, so a load finishing before then sets no adapter.
     */
    private var alertList: ListView? = null
    /**
     * Backs the adapter and the tap lookup, so a position always maps to the shown row.
     */
    private val alerts = ArrayList<Map<String, String>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_employee_alert, container, false)
        alertList = view.findViewById(R.id.alertList)
        alertList?.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(activity, NotificationRedirectActivity::class.java)
            intent.putExtra("type", alerts[position]["type"])
            intent.putExtra("id", alerts[position]["id"])
            startActivity(intent)
        }
        view.findViewById<FloatingActionButton>(R.id.compose).setOnClickListener {
            startActivity(Intent(activity, CreateEmail::class.java))
        }
        return view
    }

    /**
     * Reloads after returning from another screen, such as the composer, so new items appear.
     */
    override fun onResume() {
        super.onResume()
        showAlerts()
    }

    /**
     * Hide and show transactions do not call onResume, so a reload is also needed when the tab is
     * shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) showAlerts()
    }

    private fun showAlerts() {
        Volley_load(activity, this, "alertlist", userParams()) { res ->
            alerts.clear()
            for (i in 0 until res.length()) {
                val o = res.getJSONObject(i)
                alerts.add(mapOf("type" to o.getString("type"), "id" to o.getString("id"), "title" to o.getString("title"), "date" to o.getString("date")))
            }
            // Each row's title, date and type fill the three text views of alert_row.
            alertList?.adapter = SimpleAdapter(activity, alerts, R.layout.alert_row,
                    arrayOf("title", "date", "type"), intArrayOf(R.id.alertTitle, R.id.alertDate, R.id.alertType))
        }
    }
}
