/*
 * Turns the Details_POJO list given to setData into multi-line TextList rows. setData only stores
 * the list; rows are rebuilt from it each time the view is created.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.View
import cyvodor.webschool.Pojo.Details_POJO
import cyvodor.webschool.R

/** A LibraryActivity tab: each book with its ISBN, dates and state. */
class LibraryList : TextList() {
    private var data: List<Details_POJO> = ArrayList()
    fun setData(data: List<Details_POJO>) {

        this.data = data
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each row is the book name, the ISBN line, the non-empty dates joined by two spaces, and
        // b_status, one per line. A book with only issue and due dates shows those two on the
        // third line; with none, that line is empty.
        rows = data.map { book ->
            val dates = listOf(R.string.book_issued_on to book.getIssu_date(), R.string.book_requested_on to book.getReq_date(),
                R.string.book_due_on to book.getDue_date()).filter { !it.second.isNullOrEmpty() }
            (listOf(book.getBook_name(), getString(R.string.book_isbn, book.getIsbn()))
                    + dates.joinToString("  ") { getString(it.first, it.second) } + book.getB_status()).joinToString("\n")
        }
        // rows is set first so that TextList's onViewCreated displays it.
        super.onViewCreated(view, savedInstanceState)
    }
}
