/*
 * Logs a user in from a name and password screen. Both fields must be filled before the login
 * request is sent. An empty answer shows an error. Otherwise the first returned object's fields go
 * into the app's shared preferences, with the logged-in flag. The user is then sent on through
 * Splash_screen.route. The screen's context is wrapped by LocaleHelper before attaching.
 */
package cyvodor.webschool

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

class Login_screen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val userName = findViewById<EditText>(R.id.userName)
        val password = findViewById<EditText>(R.id.password)
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            // Only emptiness is checked, so a password made of spaces is still sent.
            if (userName.text.isEmpty() || password.text.isEmpty()) {
                Toast.makeText(this, R.string.enter_all_fields, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val params = HashMap<String, String?>()
            params["username"] = userName.text.toString()
            params["password"] = password.text.toString()
            // The answer is read as a JSON array. An empty array means the login was rejected, and
            // only its first object is used.
            Volley_load(this, "login", params) { result ->
                if (result.length() == 0) {
                    Toast.makeText(this, R.string.invalid_login, Toast.LENGTH_LONG).show()
                } else {
                    val jo = result.getJSONObject(0)
                    val editor = Wschool.sharedPreferences.edit()
                    // getString throws if any of these keys is missing from the object.
                    KEYS.forEach { editor.putString(it, jo.getString(it)) }
                    // Any value other than the exact string "true" is stored as false.
                    editor.putBoolean("foodorderbutton", jo.getString("foodorderbutton") == "true")
                    editor.putBoolean("pickupbutton", jo.getString("pickupbutton") == "true")
                    // All the puts are committed by this single apply, together with the logged-in
                    // flag.
                    editor.putBoolean("logFLAG", true).apply()
                    Splash_screen.route(this)
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    companion object {
        /** The login answer's fields stored as strings (LogoutUser clears them). */
        val KEYS = arrayOf("userid", "login", "name", "school_name", "school_logo", "school_facebook",
            "school_youtube", "school_twitter", "school_website", "start_yr", "end_yr")
    }
}
