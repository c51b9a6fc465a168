/*
 * A POST request whose form fields come from the given map.
 */
package cyvodor.webschool.New.Fragment

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/**
 * Posts the lunch order's fields to [url].
 */
class OrderLunchStringRequest(
    private val fields: Map<String, String?>, url: String,
    listener: Response.Listener<String>, errorListener: Response.ErrorListener
) : StringRequest(Method.POST, url, listener, errorListener) {
    /**
     * Null values are sent as empty strings, since getParams must return non-null values; {"note":
     * null} posts note with no value.
     */
    override fun getParams(): Map<String, String> = fields.mapValues { it.value ?: "" }
}
