/*
 * Lets a guardian arrange a pickup of the chosen student. The date and time fields are filled by
 * picker dialogs, and the person field is typed. Send checks that all three are filled. It then
 * posts them with the stored user and student ids. A non-empty answer counts as success and closes
 * the screen; an empty one shows an error.
 */
package cyvodor.webschool.New.Activity

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load
import java.util.Calendar

/** A guardian names the date, time and person of a pickup of the chosen student and sends it. */
class StudentPickup : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_pickup)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        val date = findViewById<EditText>(R.id.pickupDate)
        val time = findViewById<EditText>(R.id.pickupTime)
        val person = findViewById<EditText>(R.id.person)
        // Read once, so both pickers open at the moment the screen was created, not at the moment
        // they are tapped.
        val c = Calendar.getInstance()
        date.setOnClickListener {
            // The picker's month is 0-based, hence m + 1; d = 5 and m = 2 give "05-03-" followed
            // by the four-digit year.
            DatePickerDialog(this, { _, y, m, d -> date.setText(String.format("%02d-%02d-%d", d, m + 1, y)) },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        time.setOnClickListener {
            // This is a 24-hour picker; h = 9 and m = 5 give "09:05".
            TimePickerDialog(this, { _, h, m -> time.setText(String.format("%02d:%02d", h, m)) },
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
        }
        findViewById<Button>(R.id.send).setOnClickListener {
            // Date and time only need to be non-empty, as only the pickers fill them. The person
            // field must hold more than whitespace.
            if (date.text.isEmpty() || time.text.isEmpty() || person.text.isBlank()) {
                Toast.makeText(this, R.string.enter_all_fields, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val map = HashMap<String, String?>()
            // "0" is sent when an id was never stored.
            map["username"] = Wschool.sharedPreferences.getString("userid", "0")
            map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
            map["date"] = date.text.toString()
            map["time"] = time.text.toString()
            map["person"] = person.text.toString().trim()
            Volley_load(this, "studentpickup", map) {
                // Success is judged only by the answer having at least one row.
                if (it.length() > 0) {
                    Toast.makeText(this, R.string.pickup_sent, Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
