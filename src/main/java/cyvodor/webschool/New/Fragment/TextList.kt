package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import cyvodor.webschool.R
import cyvodor.webschool.Wschool

/** The stored user, and for a guardian the chosen student, as the server's request fields. */
fun userParams(): HashMap<String, String?> {
    val map = HashMap<String, String?>()
    map["username"] = Wschool.sharedPreferences.getString("userid", "0")
    // studentid is added only for a guardian login; both values fall back to "0" when nothing is
    // stored.
    if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
        map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
    }
    return map
}

/** A list of text rows, or "no data found" when there are none; `rows` may be set before the view exists. */
open class TextList : Fragment() {
    /**
     * Setting rows redraws at once if the view exists; before that, onViewCreated draws them.
     */
    var rows: List<String>? = null
        set(value) {
            field = value
            show()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_text_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        show()
    }

    private fun show() {
        // With no view or no rows yet, nothing is drawn; the next call draws.
        val list = view?.findViewById<ListView>(R.id.list) ?: return
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, rows ?: return)
        // noData shows whenever the adapter is empty.
        list.emptyView = view?.findViewById(R.id.noData)
    }
}
