/*
 * Fills the TextList with one row per exam from the "examlist" endpoint, each built by
 * R.string.exam_dates from the exam's name, start date and end date.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.View
import cyvodor.webschool.R
import cyvodor.webschool.utils.Volley_load

/** ExamsActivity's exam list tab: each exam with its dates. */
class ExamList : TextList() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The request is made only while rows is null, so a view rebuilt after loading reuses the
        // rows. Assigning rows displays them through TextList's setter.
        if (rows == null) Volley_load(context, this, "examlist", userParams()) {
            rows = (0 until it.length()).map { i ->
                val o = it.getJSONObject(i)
                getString(R.string.exam_dates, o.getString("exam_name"), o.getString("start_date"), o.getString("end_date"))
            }
        }
    }
}
