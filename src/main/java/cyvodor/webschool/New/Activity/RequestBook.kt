/*
 * Lists the library's books and lets the user request one. Each row shows the book's name, author,
 * ISBN and availability. A tap asks for confirmation, and only Yes sends the request. The request
 * is posted directly, and its answer's status becomes one of three toasts. The book objects are
 * kept in a list beside the adapter, so a tapped position maps back to its bookid.
 */
package cyvodor.webschool.New.Activity

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import cyvodor.webschool.New.Fragment.userParams
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load
import org.json.JSONObject

/** The library's books; a tap, once confirmed, requests that book. */
class RequestBook : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_book)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        Volley_load(this, "booklist", userParams()) {
            // The JSON objects themselves are kept so that both the row text and the later request
            // can read them.
            val books = (0 until it.length()).map { i -> it.getJSONObject(i) }
            val list = findViewById<ListView>(R.id.bookList)
            // R.string.book_row takes four arguments, in this order.
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, books.map { b ->
                getString(R.string.book_row, b.getString("bookname"), b.getString("author"), b.getString("isbnno"), b.getString("available"))
            })
            // Nothing is sent until the user confirms in the dialog; No just closes it.
            list.setOnItemClickListener { _, _, position, _ ->
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.request_book_confirm, books[position].getString("bookname")))
                    .setPositiveButton(R.string.yes) { _, _ -> request(books[position].getString("bookid")) }
                    .setNegativeButton(R.string.no, null)
                    .show()
            }
        }
    }

    // A refusal ("2", already requested) comes with no rows, so the answer's sts is read here.
    private fun request(bookid: String) {
        // The user's parameters plus the book id, posted as form fields.
        val params = userParams()
        params["bookid"] = bookid
        val request = object : StringRequest(Method.POST, Wschool.base_URL + "index.php/user/login/requestbook",
            Response.Listener { response ->
                val message = when (JSONObject(response).optString("sts")) {
                    "1" -> R.string.book_requested
                    "2" -> R.string.book_already_requested
                    else -> R.string.error
                }
                // The toast is shown from the response callback, which Volley delivers on the main
                // thread.
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            },
            Response.ErrorListener { Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show() }) {
            // Volley's form parameters must be non-null strings, so null values are sent as empty
            // strings.
            override fun getParams(): Map<String, String> = params.mapValues { it.value ?: "" }
        }
        // The request runs on the app's shared queue.
        Wschool.requestQueue.add(request)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
