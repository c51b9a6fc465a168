/*
 * Lists the guardian's students from the "studentlist" endpoint in two-line rows of name and
 * class. Tapping one stores its studentid and student_image in the shared preferences and opens
 * StudentsActivity. Wschool.from_main decides where back goes: StudentsActivity when it is true,
 * the default back behaviour otherwise. Both paths that leave for StudentsActivity reset it to
 * false.
 */
package cyvodor.webschool

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter

import androidx.appcompat.app.AppCompatActivity

import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

/**
 * Lists the guardian's students; the tapped one becomes the student the app shows.
 */
class Student_selection : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_selection)
        val list = findViewById<ListView>(R.id.studentList)
        val params = HashMap<String, String?>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // The stored userid is sent as username, with "0" when none is stored.
        Volley_load(this, "studentlist", params) { result ->
            val students = (0 until result.length()).map { i ->
                val jo = result.getJSONObject(i)
                // Each object is cut down to four string entries. JSONObject.getString throws when
                // a key is absent.
                listOf("studentid", "name", "class", "student_image").associateWith { jo.getString(it) }
            }
            // name fills text1 and class fills text2 of each two-line row.
            list.adapter = SimpleAdapter(this, students, android.R.layout.simple_list_item_2,
                arrayOf("name", "class"), intArrayOf(android.R.id.text1, android.R.id.text2))
            // i indexes students, which is in the same order as the adapter's rows.
            list.setOnItemClickListener { _, _, i, _ ->
                Wschool.sharedPreferences.edit().putString("studentid", students[i]["studentid"])
                    .putString("student_image", students[i]["student_image"]).apply()
                // Cleared so that back on a later visit to this screen does not take the
                // StudentsActivity path.
                Wschool.from_main = false
                startActivity(Intent(this, StudentsActivity::class.java))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Reached from a home's "switch student": back returns there.
        if (Wschool.from_main) {
            Wschool.from_main = false
            startActivity(Intent(this, StudentsActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * attachBaseContext runs before onCreate, so the context from LocaleHelper.onAttach is in
     * place before any layout or string is loaded.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
