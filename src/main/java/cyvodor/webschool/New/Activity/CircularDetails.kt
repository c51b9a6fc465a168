/*
 * Shows one circular, which is fetched by id through the circulardetails1 request instead of being
 * passed in by the caller. onCreate reads the id, starts the request through showDetails and then
 * wires up the views. When the response arrives, showDetails fills the title, date and HTML
 * contents and decides whether the download card appears. downloadUrl is set only by that response
 * and is what the download card opens, while links tapped in the contents leave the app through an
 * ACTION_VIEW intent.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_SemiBold
import cyvodor.webschool.utils.Volley_load

class CircularDetails : AppCompatActivity() {
    private var description: String? = null
    private var dialog: Dialog? = null
    var circ_id = ""
    var downloadUrl = ""
    var filename: String? = null
    private val EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circular_details)
        // A missing id extra becomes the text "null", and that text is still sent as circularid.
        circ_id = intent.getStringExtra("id").toString()
        showDetails()
        findViewById<CardView>(R.id.download).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
        }

        val webView = findViewById<WebView>(R.id.webDescrp)

        webView?.settings?.setJavaScriptEnabled(true)
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = false
        webView?.settings?.setSupportZoom(false)
        webView?.settings?.builtInZoomControls = false
        webView?.webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                ): Boolean {
                    // http also covers https, so web and www links open outside the app; returning
                    // true keeps the WebView from loading them, while other URLs load in place.
                    if (url.startsWith("http") || url.startsWith("https") || url.startsWith("www")
                    ) {
                        val browserIntent =
                            Intent(Intent.ACTION_VIEW)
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
        var hm = HashMap<String, String>()
        // The elvis fallbacks keep every map value non-null when a stored preference is null.
        hm.put("username", Wschool.sharedPreferences.getString("userid", "0") ?: "")
        hm.put("circularid",circ_id)

        if (Wschool.sharedPreferences.getString("login","0")=="guardian") {
            hm.put("studentid",Wschool.sharedPreferences.getString("studentid","0") ?: "")
        }

        Volley_load(this, "circulardetails1", hm) { result ->
            try {
                // Only the first element is read; an empty result or any missing key throws, lands
                // in the catch and shows an error toast, and fields set before the failure are
                // kept.
                var o = result.getJSONObject(0)
                findViewById<Montserrat_SemiBold>(R.id.titleText)?.text = o.getString("circular_subject")
                var date = o.getString("circular_date")
                downloadUrl = o.getString("circular_attachment")
                filename = o.getString("filename")
                description = "<html> <body>" + o.getString("circular_contents") + "</body></html>"
                println("Description $description")
                // as HTML, not a data URL, so a "#" or "%" in the contents stays text
                findViewById<WebView>(R.id.webDescrp)?.loadDataWithBaseURL(null, description!!, "text/html", "utf-8", null)
                findViewById<Montserrat_Medium>(R.id.nf_date)?.text=date

                // A "null" text in any letter case counts as no attachment, just like an empty
                // string; INVISIBLE hides the card but keeps its space in the layout.
                if (downloadUrl != "" && downloadUrl.toLowerCase() != "null")
                    findViewById<CardView>(R.id.download).visibility = View.VISIBLE
                else
                    findViewById<CardView>(R.id.download).visibility = View.INVISIBLE


            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
