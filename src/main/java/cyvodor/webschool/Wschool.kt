package cyvodor.webschool

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Typeface

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso

class Wschool : Application() {
    override fun onCreate() {
        super.onCreate()
        // PreferenceUtils opens the same PREFS file, so the stored language lives beside the
        // session data.
        sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        base_URL = getString(R.string.base_url)
        // one queue for the whole app, so requests share its dispatcher threads
        requestQueue = Volley.newRequestQueue(this)
        // A missing font asset throws here, so the app fails at start.
        tf1 = Typeface.createFromAsset(assets, "fonts/Montserrat-Regular.ttf")
        tf3 = Typeface.createFromAsset(assets, "fonts/Montserrat-SemiBold.ttf")
        // no manifest merge brings in Picasso's own provider, so the app sets Picasso up itself
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
            // already set up in this process
        }
    }

    companion object {
        const val PREFS = "webschool"
        lateinit var sharedPreferences: SharedPreferences
        lateinit var requestQueue: RequestQueue
        /**
         * Volley_load appends "index.php/user/login/" straight after this, so the value must end
         * with "/".
         */
        var base_URL = ""
        var year: MutableList<String> = ArrayList()
        /**
         * Index 0 is January.
         */
        val month = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        lateinit var tf1: Typeface
        lateinit var tf3: Typeface
        var currencySymbol = ""
        var currencyString = ""
        var api_link = ""
        var req_link = ""
        var salt = ""
        var secrete = ""
        var mode = ""
        var split_info = ""
        var from_main = false
    }
}
