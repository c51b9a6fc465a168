/*
 * Drives the assignment screens end to end under Robolectric. A user logs in and taps the
 * assignments card, and the Assignments activity is built from the intent that home started, so
 * the list, the details and the create form are the app's own screens. Helpers read list rows by
 * asking the adapter for each row view, open details or the form with follow, and fill the form's
 * spinners in a fixed order. PickedFile is a content provider registered under a test authority,
 * so the file picker's result resolves to a named file whose bytes the last test reads back from
 * the download URL. The shown field holds the latest list controller, so a test can pause and
 * resume that screen.
 */
package cyvodor.webschool

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import cyvodor.webschool.New.Activity.AssignmentDetails
import cyvodor.webschool.New.Activity.Assignments
import cyvodor.webschool.New.Activity.CreateAssignment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.io.File
import java.net.URL
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date

/** A picked file, as a document provider serves it: its display name and its bytes. */
class PickedFile : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI gets the same single row, whatever its path or projection, and that row has only
     * the display-name column; the form shows this name once the picker result arrives.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("reading_list.txt")) }
    /**
     * Each open writes CONTENT to a new temp file and hands it back read-only, so every reader
     * gets exactly the bytes the last test compares with the download.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("picked", ".txt").apply { writeText(CONTENT) }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "text/plain"
    /**
     * Writes do nothing here: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * The text that reading the uploaded file's download URL must return.
         */
        const val CONTENT = "Read two chapters of Matilda."
    }
}

/** Assignments listed, shown, and created with and without a file, through the app's screens. */
class AssignmentsTest : AppTestBase() {
    /**
     * Walks the view tree and joins the text of every TextView with spaces; leaves that are not
     * TextViews add an empty piece, so the result can hold extra spaces, which is why callers
     * match with contains.
     */
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else (v as? TextView)?.text?.toString() ?: ""

    /**
     * Builds each row by calling getView with no recycled view, so rows outside the visible part
     * of the list are read too; a list with no adapter gives an empty list.
     */
    private fun rows(list: ListView) = (0 until (list.adapter?.count ?: 0)).map { texts(list.adapter.getView(it, null, list)) }

    /**
     * Set by every call to assignments, so it always holds the controller of the most recently
     * opened list screen; pausing it before any list is opened throws.
     */
    private lateinit var shown: ActivityController<Assignments>

    /**
     * Opens the list for whoever is logged in on home. It builds Assignments from the intent that
     * the card click started and runs it through setup.
     */
    private fun assignments(home: Activity): ListView {
        home.findViewById<View>(R.id.assignmentCV).performClick()
        shown = Robolectric.buildActivity(Assignments::class.java, started(home)).setup()
        val list = shown.get().findViewById<ListView>(R.id.listView)
        // Returns only once at least one row has loaded, so a user with no assignments never gets
        // past this point.
        idleUntil("the assignments") { rows(list).isNotEmpty() }
        return list
    }

    /**
     * Opens the first row whose text contains title; if no row matches, the index is -1 and
     * getView fails.
     */
    private fun details(list: ListView, title: String): AssignmentDetails {
        val i = rows(list).indexOfFirst { it.contains(title) }
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        return follow(list.context as Activity) as AssignmentDetails
    }

    /**
     * Reads the text of the TextView with the given id on the given screen.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Selects the entry equal to item in the spinner. The index is looked up again after waiting
     * because the spinner's entries can arrive after the screen is shown.
     */
    private fun choose(a: Activity, id: Int, item: String) {
        val s = a.findViewById<Spinner>(id)
        fun index() = (0 until (s.adapter?.count ?: 0)).firstOrNull { s.adapter.getItem(it) == item }
        idleUntil(item) { index() != null }
        // The selection is made without animation, then the main looper is drained so the
        // spinner's selection listener runs before the next step.
        s.setSelection(index()!!, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens CreateAssignment from the employee's list and picks Grade 5, 5 A, Mathematics. */
    private fun form(home: Activity): CreateAssignment {
        val list = assignments(home)
        val fab = list.rootView.findViewById<View>(R.id.fab)
        // The add button must be visible for the employee; the guardian test expects it to be
        // GONE.
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        val form = follow(list.context as Activity) as CreateAssignment
        choose(form, R.id.course, "Grade 5")
        choose(form, R.id.batch, "5 A")
        choose(form, R.id.sub_list, "Mathematics")
        return form
    }

    /**
     * Fills the title and a fixed description, then saves. The test goes on only once the form is
     * finishing, and then expects the created toast as the latest one.
     */
    private fun create(form: CreateAssignment, title: String) {
        form.findViewById<EditText>(R.id.titleET).setText(title)
        form.findViewById<EditText>(R.id.descrptn).setText("Answer the questions.")
        form.findViewById<Button>(R.id.create).performClick()
        idleUntil("the assignment to be saved") { form.isFinishing }
        assertEquals(form.getString(R.string.assignment_created_), latestToast())
    }

    /** The new assignment shows for the employee and for the guardian of a 5 A student; returns its details. */
    private fun shownToBoth(home: Activity, title: String): AssignmentDetails {
        // Rows show the date as yyyy-MM-dd, so a new assignment must carry today's date in that
        // form, together with its title and subject.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        assertTrue(rows(assignments(home)).any { it.contains(title) && it.contains("Mathematics") && it.contains(today) })
        // Clears the stored preferences so the guardian's login does not start from the employee's
        // saved state.
        Wschool.sharedPreferences.edit().clear().commit()
        val d = details(assignments(login("parent1", "parent123")), title)
        assertEquals(title, text(d, R.id.titleText))
        return d
    }

    @Test
    fun guardianListsAndOpensAssignments() {
        // The guardian sees two assignments and no add button.
        val list = assignments(login("parent1", "parent123"))
        assertEquals(View.GONE, list.rootView.findViewById<View>(R.id.fab).visibility)
        val r = rows(list)
        assertEquals(2, r.size)
        assertTrue(r.joinToString(), r.any { it.contains("Book report") && it.contains("English") })

        val plain = details(list, "Book report")
        assertEquals("English", text(plain, R.id.subject))
        assertTrue(text(plain, R.id.nf_date).startsWith(plain.getString(R.string.submission_date)))
        // The description is loaded into a WebView as HTML data, so the test checks the last data
        // given to loadDataWithBaseURL.
        assertTrue(shadowOf(plain.findViewById<WebView>(R.id.webDescrp)).lastLoadDataWithBaseURL.data.contains("Write one page"))
        // An assignment with no file hides the download button.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.download).visibility)

        val attached = details(list, "Fractions worksheet")
        assertEquals("Mathematics", text(attached, R.id.subject))
        attached.findViewById<View>(R.id.download).performClick()
        // Download starts a view intent whose data ends with the attachment's file name.
        val open = started(attached)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.data.toString().endsWith("fractions_worksheet.pdf"))

        // Pausing and resuming the list makes it load again. The first check compares the
        // adapter's count with the ListView's own count, and then the list must settle back to
        // exactly two rows, with no duplicates.
        shown.pause().resume()
        assertEquals(list.adapter.count, list.count)
        idleUntil("the reloaded assignments") { rows(list).size == 2 }
    }

    @Test
    fun createWithoutFileRefusesMissingField() {
        val home = login("teacher1", "teacher123")
        val form = form(home)
        // Saving before a title is entered must show the missing-details toast and keep the form
        // open.
        form.findViewById<Button>(R.id.create).performClick()
        assertEquals(form.getString(R.string.enter_all_details), latestToast())
        assertTrue(!form.isFinishing)
        create(form, "Decimals practice")
        assertEquals(View.GONE, shownToBoth(home, "Decimals practice").findViewById<View>(R.id.download).visibility)
    }

    @Test
    fun changedBatchOrCourseDropsTheEarlierChoice() {
        val form = form(login("teacher1", "teacher123"))
        // Changing the batch after the subject was chosen must drop the earlier subject choice, so
        // saving with title and description filled is still refused.
        choose(form, R.id.batch, "5 B")
        // Gives the subject list a second of looper time to reload for the new batch before the
        // form is submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        form.findViewById<EditText>(R.id.titleET).setText("Decimals practice")
        form.findViewById<EditText>(R.id.descrptn).setText("Answer the questions.")
        form.findViewById<Button>(R.id.create).performClick()
        assertEquals(form.getString(R.string.enter_all_details), latestToast())

        // Grade 1 gets an error reply for its batches, after which the batch spinner holds one
        // entry only.
        choose(form, R.id.course, "Grade 1")
        idleUntil("the batch answer") { latestToast() == form.getString(R.string.error) }
        assertEquals(1, form.findViewById<Spinner>(R.id.batch).count)
    }

    @Test
    fun createWithPickedFileSendsTheFile() {
        // Registers PickedFile under the authority that the result URI below uses; the path
        // "doc/7" does not matter because the provider answers every URI the same way.
        Robolectric.setupContentProvider(PickedFile::class.java, "cyvodor.webschool.test.files")
        val home = login("teacher1", "teacher123")
        val form = form(home)
        form.findViewById<View>(R.id.attachmentCard).performClick()
        val pick = started(form)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Delivers the picked file to the form as if the picker had returned it.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://cyvodor.webschool.test.files/doc/7")))
        assertEquals("reading_list.txt", text(form, R.id.fileNameTV))
        create(form, "Reading list")

        val d = shownToBoth(home, "Reading list")
        val download = d.findViewById<View>(R.id.download)
        assertEquals(View.VISIBLE, download.visibility)
        download.performClick()
        val url = started(d)!!.data.toString()
        assertTrue(url, url.endsWith("reading_list.txt"))
        // Fetches the download URL and compares its body with the provider's bytes, so the upload
        // must have sent the file's contents and not just its name.
        assertEquals(PickedFile.CONTENT, URL(url).readText())
    }
}
