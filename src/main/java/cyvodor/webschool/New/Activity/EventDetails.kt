/*
 * Shows one event passed in through Intent extras: the title as text, the description as HTML in a
 * WebView, and a date line whose format depends on whether an end date was supplied. Back
 * navigation, from both the toolbar and the system button, first steps back through WebView
 * history and only then closes the screen.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular
import java.text.ParseException
import java.text.SimpleDateFormat

class EventDetails : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)
        val title = intent.getStringExtra("title")
        val startDate = intent.getStringExtra("start_date")
        val endDate = intent.getStringExtra("end_date")
        val date = intent.getStringExtra("date")
        val desc = intent.getStringExtra("desc")


        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Input pattern for the "date" extra, which EventsActivity sends in dd-MM-yyyy form.
        val format = SimpleDateFormat("dd-MM-yyyy");

        findViewById<Montserrat_Medium>(R.id.titleTV).text = title
        // The description goes through the WebView as HTML, so markup in the server text renders
        // instead of showing as raw tags.
        val data = "<div id='desc'>$desc</div>"
        findViewById<WebView>(R.id.webDescrp).loadDataWithBaseURL(null, data, "text/html", "utf-8", null)


        try {
            // A single-day event shows day, full month name and year. A merged multi-day event
            // shows the start and end day numbers and then the month and year of date, e.g. start
            // 04 and end 06 give "04 - 06, " followed by the month name and year.
            if (endDate == null) {
                val form = SimpleDateFormat("dd MMMM yyyy");
                val finalDate = form.format(format.parse(date))
                findViewById<Montserrat_Regular>(R.id.dateTV).text = finalDate
            } else {
                val form = SimpleDateFormat("MMMM yyyy");
                val finalDate = form.format(format.parse(date))
                findViewById<Montserrat_Regular>(R.id.dateTV).text = "$startDate - $endDate, $finalDate"
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * Links followed inside the description add WebView history, so back returns through those
     * pages before finishing the activity.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webDescrp).canGoBack()) findViewById<WebView>(R.id.webDescrp).goBack()
        else finish()
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The base context passes through LocaleHelper.onAttach before the activity attaches, so
     * resources of this screen resolve through whatever context it returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
