/*
 * Shows the order id and amount from the intent and, on a tap of pay, posts the order with a
 * SHA-512 hash to Wschool.req_link on the shared request queue. The reply's status and message
 * fill the status line, and a "paid" status toasts that text and closes the screen. Every gateway
 * field is read from Wschool's companion at the time of the tap, so it must be set before then.
 */
package cyvodor.webschool.utils

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import cyvodor.webschool.R
import cyvodor.webschool.Wschool

import java.security.MessageDigest

import org.json.JSONObject

/** Sends a saved fee order to the payment gateway and shows its answer; a paid order returns to the fees. */
class PaymentRequestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_request)
        // A missing extra becomes an empty string, which is still shown and sent.
        val orderId = intent.getStringExtra("order_id") ?: ""
        val amount = intent.getStringExtra("amount") ?: ""
        findViewById<TextView>(R.id.order_id).text = getString(R.string.fee_order_id, orderId)
        findViewById<TextView>(R.id.pay_amount).text = getString(R.string.fee_amount, Wschool.currencySymbol + " " + amount)
        val status = findViewById<TextView>(R.id.pay_status)

        // Each tap builds and queues a new request.
        findViewById<Button>(R.id.pay).setOnClickListener {
            val request = object : StringRequest(Request.Method.POST, Wschool.req_link,
                Response.Listener { response ->
                    try {
                        val obj = JSONObject(response)
                        status.text = getString(R.string.payment_status, obj.optString("status"), obj.optString("message"))
                        if (obj.optString("status") == "paid") {
                            Toast.makeText(this, status.text, Toast.LENGTH_LONG).show()
                            finish()
                        }
                    } catch (e: Exception) {
                        status.text = getString(R.string.error)
                    }
                },
                Response.ErrorListener { error -> Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show() }) {
                // The hash input joins key, order id, amount and salt with bars; key K, order 7,
                // amount 250 and salt S give K|7|250|S.
                override fun getParams(): Map<String, String> = hashMapOf(
                    "key" to Wschool.api_link, "order_id" to orderId, "amount" to amount,
                    "currency" to Wschool.currencyString, "mode" to Wschool.mode, "split_info" to Wschool.split_info,
                    "hash" to sha512(Wschool.api_link + "|" + orderId + "|" + amount + "|" + Wschool.salt))
            }
            // The reply is kept out of Volley's response cache.
            request.setShouldCache(false)
            Wschool.requestQueue.add(request)
        }
    }

    /**
     * Writes two lowercase hex digits per byte, so the 64-byte digest becomes 128 characters;
     * toByteArray encodes the text as UTF-8.
     */
    private fun sha512(text: String): String =
        MessageDigest.getInstance("SHA-512").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Wraps the base context so this screen's strings follow the language stored by
     * PreferenceUtils.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }
}
