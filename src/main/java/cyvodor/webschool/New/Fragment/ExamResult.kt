/*
 * Fills the TextList with one row per subject result from the "examresult" endpoint, each built by
 * R.string.exam_marks.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.View
import cyvodor.webschool.R
import cyvodor.webschool.utils.Volley_load

/** ExamsActivity's results tab: the marks and grade of each exam's subjects. */
class ExamResult : TextList() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The request is made only while rows is null, so a view rebuilt after loading shows the
        // stored rows without a second request.
        if (rows == null) Volley_load(context, this, "examresult", userParams()) {
            rows = (0 until it.length()).map { i ->
                val o = it.getJSONObject(i)
                // The argument order must match R.string.exam_marks: exam name, subject, marks,
                // max_marks, grade.
                getString(R.string.exam_marks, o.getString("exam_name"), o.getString("subject"), o.getString("marks"),
                    o.getString("max_marks"), o.getString("grade"))
            }
        }
    }
}
