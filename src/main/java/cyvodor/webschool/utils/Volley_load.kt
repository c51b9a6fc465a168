/*
 * Each constructor call sends one POST at once: init builds a StringRequest to the login path plus
 * method, sends params with null values as empty strings, and queues it on Wschool's shared queue.
 * Volley delivers the result on the main thread, where rows turns the reply into the listener's
 * array. A fragment that is no longer added gets neither rows nor an error toast. A progress
 * dialog appears only when progress is true and the context is an Activity, and it is dismissed on
 * either outcome.
 */
package cyvodor.webschool.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest

import cyvodor.webschool.R
import cyvodor.webschool.Wschool

import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts `params` to the school server's `index.php/user/login/<method>` and hands the rows of a
 * `sts` "1" answer (`rlt.table`) to the listener, an empty array for any other answer.
 */
class Volley_load private constructor(
    context: Context?, fragment: Fragment?, method: String, progress: Boolean,
    params: Map<String, String?>, listener: Response.Listener<JSONArray>
) {
    /**
     * This form shows the progress dialog.
     */
    constructor(context: Context?, method: String, params: Map<String, String?>, listener: Response.Listener<JSONArray>) :
            this(context, null, method, true, params, listener)

    constructor(context: Context?, method: String, progress: Boolean, params: Map<String, String?>, listener: Response.Listener<JSONArray>) :
            this(context, null, method, progress, params, listener)

    /**
     * The fragment form never shows a dialog.
     */
    constructor(context: Context?, fragment: Fragment, method: String, params: Map<String, String?>, listener: Response.Listener<JSONArray>) :
            this(context, fragment, method, false, params, listener)

    init {
        // A null context sends nothing, and the listener is never called.
        if (context != null) {
            val dialog = if (progress && context is Activity) progressDialog(context) else null
            val request = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/user/login/" + method,
                Response.Listener { response ->
                    dialog?.dismiss()
                    if (fragment == null || fragment.isAdded) listener.onResponse(rows(response))
                },
                Response.ErrorListener { error ->
                    dialog?.dismiss()
                    if (fragment == null || fragment.isAdded) {
                        // Timeouts and no-connection errors get the network message; any other
                        // error, an HTTP 500 for instance, gets the generic one.
                        val message = if (error is TimeoutError || error is NoConnectionError) R.string.network_not_connected else R.string.error
                        Toast.makeText(context, context.resources.getString(message), Toast.LENGTH_LONG).show()
                    }
                }) {
                override fun getParams(): Map<String, String> = params.mapValues { it.value ?: "" }
            }
            request.setShouldCache(false)
            Wschool.requestQueue.add(request)
        }
    }

    /**
     * {"sts":"1","rlt":{"table":[...]}} yields that array; any other sts, a missing rlt or table,
     * or a malformed body all give an empty array, so the listener sees zero rows in each case.
     */
    private fun rows(response: String): JSONArray = try {
        val obj = JSONObject(response)
        if (obj.optString("sts") == "1") obj.getJSONObject("rlt").getJSONArray("table") else JSONArray()
    } catch (e: Exception) {
        e.printStackTrace()
        JSONArray()
    }

    private fun progressDialog(activity: Activity): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        // Full width and content height on a transparent background, so only the layout's own
        // views show.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        return dialog
    }
}
