/*
 * Feeds the given strings to a spinner, drawing the closed spinner with one layout and each row of
 * the open list with another.
 */
package cyvodor.webschool.Adapter

import android.app.Activity
import android.widget.ArrayAdapter

import cyvodor.webschool.R

/** The language spinner's adapter. */
class SpinnerAdapter(activity: Activity?, languages: Array<String>) :
    ArrayAdapter<String>(activity!!, R.layout.spinner_item_lightblack, languages) {
    init {
        setDropDownViewResource(R.layout.spinner_drop_item)
    }
}
