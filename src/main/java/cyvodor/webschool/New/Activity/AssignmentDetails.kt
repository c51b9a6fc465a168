/*
 * Shows one assignment from the values in the launching intent: title, subject, submission date,
 * an HTML description and an optional attachment link. onCreate copies the extras into fields,
 * then showDetails writes them to the views before the WebView's settings and link handling are
 * set up. The download card opens the stored link with an ACTION_VIEW intent, and links tapped
 * inside the description leave the app the same way.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_SemiBold

class AssignmentDetails : AppCompatActivity() {
    private var dialog: Dialog? = null
    var downloadUrl = ""
    var filename = ""
    var title = ""
    var desc = ""
    var date = ""
    var sub = ""
    private val EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment_details)

        // getStringExtra returns null for an absent extra, and toString turns that into the text
        // "null", so every field holds a non-null string.
        title = intent.getStringExtra("title").toString()
        downloadUrl = intent.getStringExtra("link").toString()
        filename = intent.getStringExtra("filename").toString()
        date = intent.getStringExtra("date").toString()
        desc = intent.getStringExtra("desc").toString()
        sub = intent.getStringExtra("subject").toString()

        // A builder with nothing configured yields a VM policy with no checks enabled, and setting
        // it replaces whatever VM policy the process had.
        val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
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
                    // A URL beginning with http (which also covers https) or www goes to an
                    // outside app, and returning true stops the WebView from loading it; any other
                    // URL returns false and is left to the WebView.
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

    fun showDetails() {
        // Assignments stores "NIL" when a row has no attachment, so only that exact value hides
        // the download card; any other value, an empty one included, leaves the card shown.
        if (downloadUrl == "NIL")
            findViewById<CardView>(R.id.download).visibility = View.GONE

        findViewById<Montserrat_SemiBold>(R.id.titleText)?.text = title
        findViewById<Montserrat_Medium>(R.id.subject)?.text = sub
        val text ="<html> <body>$desc</body></html>"
        findViewById<WebView>(R.id.webDescrp).loadDataWithBaseURL(null, text, "text/html", "utf-8", null)

        findViewById<Montserrat_Medium>(R.id.nf_date).text =
            resources.getString(R.string.submission_date) + " " + date

    }

    //--Loading Language settings--
    override fun attachBaseContext(newBase: Context?) {
        // The base context is passed through LocaleHelper.onAttach first, so later resource
        // lookups such as getString go through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

}
