/*
 * Lists the user's live classes by topic and start time, and opens a tapped class's join link in
 * whatever app handles it. The request uses the user's parameters, plus the optional token extra.
 * Each row keeps its join link beside the shown fields, so a tap needs no further request. A
 * message is shown in place of the list when nothing comes back.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import cyvodor.webschool.New.Fragment.userParams
import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

/** The user's live classes (extra `jwt`: the employee's meeting token, if any); a tap opens the class's link. */
class LiveClassActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_class)
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        // A fresh map of the user's parameters, so adding the token here changes only this
        // request.
        val m = userParams()
        val jwt = intent.getStringExtra("jwt")
        // The token is sent only when the extra is present and non-empty.
        if (!jwt.isNullOrEmpty()) m["jwt"] = jwt
        Volley_load(this, "liveclasslist", m) { res ->
            val classes = ArrayList<Map<String, String>>()
            for (i in 0 until res.length()) {
                val o = res.getJSONObject(i)
                // getString throws if a row lacks any of the three keys.
                classes.add(mapOf("topic" to o.getString("topic"), "start_time" to o.getString("start_time"), "join_url" to o.getString("join_url")))
            }
            val list = findViewById<ListView>(R.id.liveList)
            // Each row's topic fills the first text line and its start time the second.
            list.adapter = SimpleAdapter(this, classes, android.R.layout.simple_list_item_2,
                    arrayOf("topic", "start_time"), intArrayOf(android.R.id.text1, android.R.id.text2))
            // The position indexes the same list the adapter shows, so it gives the tapped row's
            // link.
            list.setOnItemClickListener { _, _, position, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(classes[position]["join_url"])))
            }
            // The message shows only when the array was empty, and it is hidden again otherwise.
            findViewById<TextView>(R.id.noLiveClasses).visibility = if (classes.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
