/*
 * Shows the user's school transport details, filling seven labelled text views from the first row
 * of the transport request. An empty answer shows only the no-transport message and leaves the
 * fields as they are.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import cyvodor.webschool.New.Fragment.userParams
import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

/** The user's school transport: route, vehicle, driver, stop and times, or that there is none. */
class Transportation : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transportation)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        Volley_load(this, "transportdetails", userParams()) {
            if (it.length() == 0) {
                findViewById<TextView>(R.id.noTransport).visibility = View.VISIBLE
                // This returns only from the callback lambda; the activity stays open.
                return@Volley_load
            }
            // Only the first row is shown, even if more rows come back.
            val row = it.getJSONObject(0)
            // Puts the row's value into the label's format string; it throws if the row lacks the
            // key.
            fun show(id: Int, label: Int, key: String) {
                findViewById<TextView>(id).text = getString(label, row.getString(key))
            }
            show(R.id.route, R.string.transport_route, "route")
            show(R.id.vehicle, R.string.transport_vehicle, "vehicle_no")
            show(R.id.driver, R.string.transport_driver, "driver_name")
            show(R.id.driverPhone, R.string.transport_driver_phone, "driver_phone")
            show(R.id.stop, R.string.transport_stop, "stop")
            show(R.id.pickupTime, R.string.transport_pickup_time, "pickup_time")
            show(R.id.dropTime, R.string.transport_drop_time, "drop_time")
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
