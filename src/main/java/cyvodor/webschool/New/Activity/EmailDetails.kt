/*
 * Shows one message: it reads the message id from the launching intent and asks the server for its
 * details through Volley_load, sending the user id and, for guardians, the student id. The
 * returned HTML content is then rendered in a WebView. Links in that content beginning with http
 * or www are handed to an outside app instead of loading in place.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

import org.json.JSONArray

class EmailDetails : AppCompatActivity() {
    private var description: String? = null
    var id = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_details)
        // A missing extra becomes the literal text "null" here, which is then sent as emailid.
        id = intent.getStringExtra("id").toString()
        showDetails()
        findViewById<WebView>(R.id.webDescrp)?.settings?.javaScriptEnabled = true
        findViewById<WebView>(R.id.webDescrp)?.settings?.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webDescrp)?.settings?.useWideViewPort = false
        findViewById<WebView>(R.id.webDescrp)?.settings?.setSupportZoom(false)
        findViewById<WebView>(R.id.webDescrp)?.settings?.builtInZoomControls = false
        findViewById<WebView>(R.id.webDescrp)?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Matching links go to whichever app handles ACTION_VIEW, and returning true keeps
                // the WebView on the message. Anything else returns false and loads inside the
                // WebView.
                if (url.startsWith("http") || url.startsWith("https") || url.startsWith("www")) {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(url)
                    startActivity(browserIntent)
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                println("===Page LOADING2222===")
            }
        }
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    private fun showDetails() {
        val m = HashMap<String, String?>()
        m["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") m["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        m["emailid"] = id
        Volley_load(this, "emailinboxdetails", m) { res: JSONArray ->
            try {
                // Only the first row's email_content is used, wrapped in a bare html/body shell.
                // An empty array or a missing key throws, and the WebView is left without content.
                description = ("<html>" +
                        " " +
                        "<body>"
                        + res.getJSONObject(0).getString("email_content") + "</body></html>")
                println("Description $description")
                // With a null base URL, relative links in the content have no base to resolve
                // against.
                findViewById<WebView>(R.id.webDescrp)?.loadDataWithBaseURL(null, description!!, "text/html", "utf-8", null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
