/*
 * Shows the page named by the "url" extra in an in-app WebView, with JavaScript on. The "request"
 * extra picks how the page is fetched. With "POST", the stored user id and login type are posted
 * to the page as a form body. Any other value, or none, loads the page with a plain GET.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper

import java.net.URLEncoder

/**
 * Shows the extra "url" in a WebView. With the extra "request" "POST" it posts the stored user id
 * and login type to it, else it loads it.
 */
class SimpleWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_web_view)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, links the page follows open inside this view rather than in a
        // browser.
        webView.webViewClient = WebViewClient()
        val url = intent.getStringExtra("url").toString()
        if (intent.getStringExtra("request") == "POST") {
            // Each value is URL-encoded before it goes into the form body. Note that the user id
            // is sent under the "username" key.
            val user = URLEncoder.encode(Wschool.sharedPreferences.getString("userid", ""), "UTF-8")
            val login = URLEncoder.encode(Wschool.sharedPreferences.getString("login", ""), "UTF-8")
            // postUrl sends the bytes as the body of a form POST.
            webView.postUrl(url, "username=$user&login=$login".toByteArray())
        } else {
            webView.loadUrl(url)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
