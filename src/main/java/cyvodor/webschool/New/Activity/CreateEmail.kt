/*
 * Lets the user write a message to one recipient picked from a server-supplied list. onCreate asks
 * for the recipients through getEmails and wires the dropdown, the send button and the back
 * button. getEmails fills two parallel lists: toEmail_arr holds labels for the dropdown and
 * toEmailId_arr holds the raw values. Picking a label stores the matching raw value in selectedId.
 * The send button checks that every field is filled, then SendEmail POSTs the fields under a
 * progress dialog and closes the screen on success.
 */
package cyvodor.webschool.New.Activity

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View.OnTouchListener
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

import org.json.JSONArray
import org.json.JSONObject

class CreateEmail : AppCompatActivity() {
    /**
     * Dropdown labels, kept index-aligned with toEmailId_arr: each response entry adds one item to
     * each list, so index i in both lists refers to the same recipient.
     */
    var toEmail_arr: ArrayList<String> = ArrayList()
    /**
     * Raw recipient strings exactly as returned; the chosen one is sent unchanged as touser.
     */
    var toEmailId_arr: ArrayList<String> = ArrayList()
    /**
     * Null until a dropdown entry is picked. The send button refuses to submit while it is null,
     * so typed text that matches no entry is never sent.
     */
    var selectedId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_email)
        getEmails()
        // Returning false lets normal touch handling such as focus and cursor placement still run,
        // while showDropDown opens the full list before anything is typed.
        findViewById<AutoCompleteTextView>(R.id.toACT).setOnTouchListener(OnTouchListener { v, event ->
            findViewById<AutoCompleteTextView>(R.id.toACT).showDropDown()
            false
        })
        findViewById<AutoCompleteTextView>(R.id.toACT).setOnItemClickListener { parent, view, position, id ->
            // The position refers to the filtered list, so look the entry up by its text
            val index = toEmail_arr.indexOf(parent.getItemAtPosition(position).toString())
            // With duplicate labels, indexOf returns the first match, so the first such
            // recipient's value is used.
            if (index >= 0) selectedId = toEmailId_arr[index]
        }
        findViewById<Button>(R.id.send).setOnClickListener {
            val subject = findViewById<EditText>(R.id.subject).text.toString()
            val description = findViewById<EditText>(R.id.description).text.toString()
            // A missing recipient or any empty field only shows a toast. The !! holds because the
            // same condition has just ruled out null.
            if (selectedId == null || subject.isEmpty() || description.isEmpty()) Toast.makeText(this, resources.getString(R.string.enter_all_details), Toast.LENGTH_SHORT).show() else SendEmail(selectedId!!, subject, description)
        }
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    private fun getEmails() {
        val m = HashMap<String, String?>()
        // Missing preferences fall back to "0". Guardian logins also send the student id, the same
        // way SendEmail does.
        m["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") m["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        Volley_load(this, "emailpopulate", m) { in_resp: JSONArray ->
            if (in_resp.length() > 0) {
                for (i in 0 until in_resp.length()) {
                    try {
                        val str = in_resp.getString(i)
                        toEmailId_arr.add(str)
                        // The label is the text between the first and second hyphen: "12-Ann"
                        // shows "Ann", "12-Ann-B" also shows "Ann", and an entry with no hyphen is
                        // shown whole.
                        val str_arr = str.split("-").toTypedArray()
                        if (str_arr.size > 1) toEmail_arr.add(str_arr[1]) else toEmail_arr.add(str)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val arrayAdapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_1, toEmail_arr
                )

                findViewById<AutoCompleteTextView>(R.id.toACT).setAdapter(arrayAdapter)
            } else Toast.makeText(this, resources.getString(R.string.emails_unavailable), Toast.LENGTH_SHORT).show()
        }
    }

    fun SendEmail(to: String, sub: String, desc: String) {
        val m = HashMap<String, String?>()
        m["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") m["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        m["touser"] = to
        m["subject"] = sub
        m["description"] = desc
        val url = Wschool.base_URL + "index.php/user/login/emailcreate"
        // Each of the two Volley listeners dismisses this dialog before reporting the outcome.
        val alertDialog = Dialog(this)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(R.layout.progressdialog)
        alertDialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST, url,
                Response.Listener { in_resp: String ->
                    alertDialog.dismiss()
                    try {
                        val jsonObject = JSONObject(in_resp)
                        println("Volley_Resp__ $in_resp")
                        // Only sts equal to "1" counts as sent and closes the screen. A response
                        // without an sts key throws and reaches the catch, which shows the same
                        // error toast.
                        if (jsonObject.getString("sts") == "1") {
                            Toast.makeText(this, resources.getString(R.string.success), Toast.LENGTH_SHORT).show()
                            finish()
                        } else Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                    }
                },
                Response.ErrorListener { error: VolleyError ->
                    alertDialog.dismiss()
                    // Timeouts and no-connection errors get a network message; every other Volley
                    // error, such as an error status from the server, gets the generic one.
                    if (error is TimeoutError || error is NoConnectionError) Toast.makeText(this, resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show() else Toast.makeText(this, resources.getString(R.string.error), Toast.LENGTH_LONG).show()
                }
        ) {
            // Volley sends this map as the form-encoded POST body.
            override fun getParams(): Map<String, String?> = m
        }

        stringRequest.setShouldCache(false)
        // 60000 ms per attempt with Volley's default retry count and backoff multiplier. Caching
        // is turned off above, so no response is served from the cache.
        val socketTimeout = 60000
        val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.retryPolicy = policy
        Wschool.requestQueue.add(stringRequest)
    }

    /**
     * Resources such as the toast strings resolve against whatever context LocaleHelper.onAttach
     * returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
