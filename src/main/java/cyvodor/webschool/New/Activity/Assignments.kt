/*
 * Lists the assignments returned by the viewassignment request and opens AssignmentDetails for the
 * tapped one. The shared data list is refilled on every onResume, so the list also refreshes after
 * coming back from CreateAssignment. The item listener reads data by position, which works because
 * the adapter is built from that same list.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton

import cyvodor.webschool.New.Adaptor.Assignmt_adap
import cyvodor.webschool.Pojo.Assignmnt_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

class Assignments : AppCompatActivity() {
    var data:ArrayList<Assignmnt_Pojo> = ArrayList();
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignments)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Only the "employee" login value reveals the create button; for other logins it keeps its
        // layout visibility.
        if (Wschool.sharedPreferences.getString("login","0")=="employee"){
            findViewById<FloatingActionButton>(R.id.fab).visibility=View.VISIBLE
        }

        findViewById<ListView>(R.id.listView).setOnItemClickListener { adapterView, view, i, l ->
            var assignment = data.get(i)
            // These extra keys must match the ones AssignmentDetails reads, and "link" carries
            // either the attachment or "NIL".
            var intent = Intent(this,AssignmentDetails::class.java)
            intent.putExtra("title",assignment.title)
            intent.putExtra("link",assignment.link)
            intent.putExtra("desc",assignment.descrp)
            intent.putExtra("date",assignment.date)
            intent.putExtra("filename",assignment.filename)
            intent.putExtra("subject",assignment.subj_code)
            startActivity(intent)
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(this,CreateAssignment::class.java))
        }

    }

    override fun onResume() {
        super.onResume()
        assgnmnt_display()
    }

    private fun assgnmnt_display() {
        // Empties the list and refreshes any attached adapter before the request, so rows from an
        // earlier load are neither shown nor clickable while the new response is pending.
        data.clear()
        (findViewById<ListView>(R.id.listView).adapter as? BaseAdapter)?.notifyDataSetChanged()
        var hm = HashMap<String, String>()
        hm.put("username",Wschool.sharedPreferences.getString("userid","0"))
        // Guardian requests also carry the stored student id; other logins send only the username.
        if (Wschool.sharedPreferences.getString("login","0")=="guardian") {
            hm.put("studentid",Wschool.sharedPreferences.getString("studentid","0"))
        }

        Volley_load(this, "viewassignment", hm) { result ->
            val size = result.length()
            if (size > 0) {
                for (i in 0 until size) {
                    // Each row is parsed in its own try, so a row missing a required key is logged
                    // and skipped while the rest are kept; for example, three rows with one
                    // lacking "subject" give a two-item list at positions 0 and 1.
                    try {
                        val o = result.getJSONObject(i)
                        var pojo = Assignmnt_Pojo()
                        pojo.title=(o.getString("assignment_title"))
                        pojo.descrp=(o.getString("assignment_description"))
                        pojo.date=(o.getString("assignment_dateofsubmission"))
                        pojo.subj_code=(o.getString("subject"))
                        // A missing attachment becomes "NIL", the marker AssignmentDetails uses to
                        // hide its download card.
                        pojo.link=(o.optString("attachment", "NIL"))
                        pojo.filename=(o.optString("filename"))
                        data.add(pojo)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                findViewById<ListView>(R.id.listView).adapter = Assignmt_adap(this,data)
            }
            else {
                // An empty result leaves data cleared and only shows a toast.
                Toast.makeText(this, resources.getString(R.string.no_assignment), Toast.LENGTH_SHORT).show()
            }

        }


    }
    //--Loading Language settings--
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
