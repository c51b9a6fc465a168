/*
 * Lets a user build and send a new assignment: they pick a course, batch, subject and date, type a
 * title and description, and can attach a file. Loading cascades: courseListing fills the course
 * spinner at start, choosing a course runs batchListing and setupSub, and choosing a batch runs
 * subjListing. Each spinner's name list starts with a placeholder that its id list lacks, so
 * spinner position p maps to id index p - 1, and position 0 clears the matching id. The create
 * button needs every id, the date and both texts to be non-empty, then posts to saveassignment, as
 * multipart through uploadPDF when a file was picked or as plain form fields through
 * createAssignment. A reply whose sts is "1" closes the screen.
 */
package cyvodor.webschool.New.Activity

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.VolleyMultipartRequest
import cyvodor.webschool.utils.Volley_load

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_create_assignment.*

import org.json.JSONException
import org.json.JSONObject

class CreateAssignment : AppCompatActivity() {

    /**
     * Replaced with a fresh instance each time setupSub runs.
     */
    var calendar: Calendar? = null
    var dateToday: String? = null
    /**
     * Adapters are replaced whenever their lists reload. The course and subject adapters wrap a
     * copy made by toList, so later changes to course_ar or sub_ar only appear once a new adapter
     * is built.
     */
    var course_adap: ArrayAdapter<String>? = null
    var batch_adap: ArrayAdapter<String>? = null
    var sub_adap: ArrayAdapter<String>? = null

    /**
     * Display names, each beginning with a placeholder item; entry i + 1 names the id at index i
     * of the matching id list below.
     */
    var course_ar = ArrayList<String>()
    var batch_ar = ArrayList<String>()
    var sub_ar = ArrayList<String>()

    /**
     * Server ids in the same order as the names, without a placeholder.
     */
    var courIdar = ArrayList<String>()
    var batchIdar = ArrayList<String>()
    var subIdar = ArrayList<String>()

    /**
     * Chosen values read by the create check, where an empty string means nothing chosen. DATE is
     * year-month-day without zero padding, so a Calendar month value of 2 is written as 3.
     */
    var DATE:String=""
    var coursID:String=""
    var batchID:String=""
    var subID:String=""

    /**
     * Copied from the text fields only when create is pressed.
     */
    var assignmentTitle = ""
    var assignmentDescription = ""
    /**
     * Set together by setFile; a non-null file makes create send the multipart upload instead of
     * the plain form.
     */
    var file: Uri?= null
    var fileName:String?= null
    var showSubjct = false

    /**
     * Set to the shared queue when an upload is queued, so the upload's reply handler can clear
     * that queue's cache.
     */
    private var rQueue: RequestQueue? = null

    /**
     * Order matters: the course spinner gets its placeholder adapter before courseListing replaces
     * it. setupSub then overwrites the date text shown from DATE with today's date in dd-MM-yyyy,
     * while DATE keeps the year-first form that is sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_assignment)

        calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        dateToday = sdf.format(calendar?.time)
        // Calendar.MONTH counts from zero, hence plus(1).
        DATE = "${calendar?.get(Calendar.YEAR)}-${calendar?.get(Calendar.MONTH)?.plus(1)}-${calendar?.get(Calendar.DAY_OF_MONTH)}"
        date_picker.setText(DATE)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        titleET.typeface = Wschool.tf1
        descrptn.typeface = Wschool.tf1
        create.typeface = Wschool.tf3


        // for course spinner listing
        course_ar.add(this.resources.getString(R.string.select_course))
        course_adap = ArrayAdapter<String>(this, R.layout.spinner_item_lightblack, course_ar.toList())
        course_adap!!.setDropDownViewResource(R.layout.spinner_drop_item)
        course.adapter = course_adap

        // for batch spinner listing
        batch_ar.add(this.resources.getString(R.string.select_batch))
        // Unlike the course adapter, this one wraps batch_ar itself, so the clear and
        // notifyDataSetChanged in batchListing reach it.
        batch_adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, batch_ar)
        batch_adap!!.setDropDownViewResource(R.layout.spinner_drop_item)
        batch.adapter = batch_adap

        // for batch spinner handling
        batch.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // Picking a real batch loads that batch's subjects; subjListing shows the subject
                // spinner and the date field again.
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View,
                    position: Int,
                    l: Long
                ) {
                    // Cleared first so that choosing the placeholder leaves no batch for the
                    // create check.
                    batchID = ""
                    if (position != 0) {
                        batchID = batchIdar[position - 1]
                        date_picker.visibility = View.GONE
                        sub_list.visibility = View.GONE
                        subjListing()
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }

        // for subject spinner handling
        sub_list.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View,
                    position: Int,
                    l: Long
                ) {
                    // Same one-slot offset as the other spinners, because sub_ar starts with the
                    // placeholder and subIdar does not. The placeholder leaves no subject chosen.
                    subID = ""
                    if (position != 0) {
                        subID = subIdar[position - 1]
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }

        date_picker.setOnClickListener {
            showDatePicker()
        }

        // Reads the text fields at click time. All six values must be non-empty, so the check
        // fails until a course, batch and subject are each chosen past their placeholders.
        create.setOnClickListener {

            assignmentTitle = titleET.text.toString()
            assignmentDescription = descrptn.text.toString()

            if (DATE.isNotEmpty() && coursID.isNotEmpty() && batchID.isNotEmpty() && subID.isNotEmpty() && assignmentTitle.isNotEmpty() && assignmentDescription.isNotEmpty()) {
                // Both branches post the same form fields to the same endpoint; the upload branch
                // adds the file.
                if (file == null) {
                    createAssignment()
                } else {
                    uploadPDF()
                }
            }  else {
                Toast.makeText(this, this.resources.getString(R.string.enter_all_details),
                        Toast.LENGTH_SHORT).show()
            }
        }

        // courseListing only queues a request, so setupSub runs before its reply and resets the
        // subject spinner and date at once.
        courseListing()
        setupSub()

        attachmentCard.setOnClickListener {
            openFiles()
        }

    }

    /**
     * Opens a calendar on today's date and writes the choice into DATE in the same unpadded
     * year-month-day form, adding one to the month because the dialog reports it from zero.
     */
    fun showDatePicker() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val dialog =  DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { datePicker, i, i2, i3 ->
                DATE = "$i-${i2+1}-$i3"
                date_picker.setText(DATE)
            },
            year, month, day)
        // A minimum of one second before now keeps today selectable and blocks earlier days.
        dialog.datePicker.minDate = System.currentTimeMillis() - 1000
        dialog.show()
    }

    /**
     * Cuts the subject spinner back to its placeholder and resets DATE to today, so each new
     * course starts with no subject and no custom date. The field shows dd-MM-yyyy text while DATE
     * keeps the year-first form.
     */
    fun setupSub() {
        sub_ar.clear()
        calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        dateToday = sdf.format(calendar?.time)

        val year = calendar?.get(Calendar.YEAR)
        val month = calendar?.get(Calendar.MONTH)
        val day = calendar?.get(Calendar.DAY_OF_MONTH)
        if (month != null) {
            DATE = "$year-${month+1}-$day"
        }
        date_picker.setText(dateToday)
        sub_ar.add(this.resources.getString(R.string.select_subject))

        // A new adapter over a copy of sub_ar, so the spinner shows only the placeholder until
        // subjects load.
        sub_adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, sub_ar.toList())
        sub_adap!!.setDropDownViewResource(R.layout.spinner_drop_item)
        sub_list!!.adapter = sub_adap
    }

    /**
     * Clears the typed title and description, shows the subject spinner and date field, and
     * requests the subjects of the chosen course and batch. The reply rebuilds names and ids from
     * scratch, placeholder first.
     */
    private fun subjListing() {
        titleET.setText("")
        descrptn.setText("")
        sub_list!!.visibility = View.VISIBLE
        date_picker.visibility = View.VISIBLE
        sub_ar.clear()
        subIdar.clear()
        sub_ar.add(this.resources.getString(R.string.select_subject))

        val params: MutableMap<String, String> = HashMap()
        // Falls back to "0" when no user id is stored.
        params["username"] = Wschool.sharedPreferences
            .getString("userid", "0")
        params["courseid"] = coursID
        params["batchid"] = batchID
        Volley_load(this, "subjectlistforassignment", params) { jsonArray ->
            if (jsonArray.length() > 0) {
                // A row with a missing field adds nothing, because both the id and the name are
                // read before either list is appended, so names and ids stay aligned.
                for (i in 0 until jsonArray.length()) {
                    try {
                        val object1 = jsonArray.getJSONObject(i)
                        val subjectId = object1.getString("subjectid")
                        sub_ar.add(object1.getString("subjectname"))
                        subIdar.add(subjectId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                Toast.makeText(
                    this
                    , this.resources.getString(R.string.subjects_unavailable),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // listing in sub spinner
            sub_adap = ArrayAdapter(
                this, R.layout.spinner_item_lightblack
                , sub_ar.toList()
            )
            // The adapter is replaced even when no subjects came back, which leaves only the
            // placeholder.
            sub_adap!!
                .setDropDownViewResource(R.layout.spinner_drop_item)
            sub_list!!.adapter = sub_adap
        }
    }

    /**
     * Cuts the batch list to its placeholder at once, then posts the course id to batchlist behind
     * a progress dialog. When sts is "1", it fills batch names and ids from rlt.table.
     */
    private fun batchListing() {
        titleET.setText("")
        descrptn.setText("")
        val dialog = Dialog(this)

        batch_ar.clear()
        batchIdar.clear()
        batch_ar.add(this.resources.getString(R.string.select_batch))
        // Needed because batch_adap wraps batch_ar directly, so the spinner must be told the list
        // shrank.
        batch_adap?.notifyDataSetChanged()

        val strRequest: StringRequest
        val params: MutableMap<String, String> = HashMap()
        params["username"] = Wschool.sharedPreferences
            .getString("userid", "0")
        params["courseid"] = coursID
        val url: String = Wschool.base_URL + "index.php/user/login/batchlist"

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog.show()

        // The dialog is dismissed before parsing, so a malformed reply caught below still closes
        // it.
        val responseListener = Response.Listener<String> { response ->
            dialog.dismiss()
            try {
                val object1 = JSONObject(response)
                if (object1.getString("sts") == "1") {
                    val obj: JSONObject = object1.getJSONObject("rlt")
                    val jsonArray = obj.getJSONArray("table")
                    // If the server returns no batches, the adapter is not replaced. The spinner
                    // keeps its existing adapter over batch_ar, which was told above that it now
                    // holds only the placeholder.
                    if (jsonArray.length() > 0) {
                        // There is no per-row catch here. One bad row throws to the outer catch,
                        // which skips the remaining rows and the adapter swap.
                        for (i in 0 until jsonArray.length()) {
                            val object2 = jsonArray
                                .getJSONObject(i)
                            batch_ar.add(object2.getString("batchname"))
                            batchIdar.add(object2.getString("batchid"))
                        }

                        batch_adap = ArrayAdapter(
                            this,
                            R.layout.spinner_item_lightblack, batch_ar
                        )
                        batch_adap!!
                            .setDropDownViewResource(R.layout.spinner_drop_item)
                        batch.adapter = batch_adap
                    }
                } else {
                    Toast.makeText(
                        this,
                        this.resources.getString(R.string.error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Timeouts and lost connections get the network message; any other failure gets the
        // generic error.
        val errorListener = Response.ErrorListener { error ->
            dialog.dismiss()

            if(error is TimeoutError || error is NoConnectionError){
                Toast.makeText(this,this.resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
            }
            else{
                Toast.makeText(
                    this,
                    this.resources.getString(R.string.error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // getParams hands the map built above to Volley as the POST form fields.
        strRequest = object : StringRequest(Method.POST, url, responseListener, errorListener) {
            override fun getParams(): Map<String, String> {
                return params

            }
        }
        strRequest.setShouldCache(false)
        // Allows 60 seconds per attempt, with Volley's default retry count and backoff.
        strRequest.retryPolicy =
            DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        Wschool.requestQueue.add(strRequest)
    }

    /**
     * Attached by courseListing only after courses have loaded.
     */
    fun courseSelectSetup() {
        course.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View,
                    position: Int,
                    l: Long
                ) {
                    // Cleared first so that the placeholder leaves no course chosen.
                    coursID = ""
                    if (position != 0) {
                        // Selecting a course reloads batches and resets the subject spinner and
                        // date. Both spinners fall back to their placeholders, which clear the
                        // batch and subject ids kept from an earlier course.
                        coursID = courIdar[position - 1]
                        batchListing()
                        setupSub()
                    }
                }
                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }
    }

    /**
     * Clears the text fields and asks for the user's courses. The reply appends to course_ar,
     * which already holds the placeholder, swaps in a new adapter over a copy, and only then
     * attaches the selection listener.
     */
    fun courseListing() {
        descrptn?.setText("")
        titleET?.setText("")
        val params: MutableMap<String, String> = HashMap()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")
        Volley_load(this, "courselistforemployee", params) { jsonArray ->
            if (jsonArray.length() > 0) {
                for (i in 0 until jsonArray.length()) {
                    // Both fields are read before either list is appended, so a failing row leaves
                    // names and ids aligned.
                    try {
                        val object1 = jsonArray.getJSONObject(i)
                        val courseId = object1.getString("courseid")
                        course_ar.add(object1.getString("coursename"))
                        courIdar.add(courseId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                course_adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, course_ar.toList())
                course_adap!!.setDropDownViewResource(R.layout.spinner_drop_item)
                course.adapter = course_adap
                courseSelectSetup()
            } else {
                // With no courses, no listener is attached and the spinner keeps only its
                // placeholder.
                Toast.makeText(this, this.resources.getString(R.string.courses_unavailable), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts the chosen ids, DATE, title and description as form fields to saveassignment behind a
     * progress dialog. A reply with sts "1" shows a success message and closes the activity; any
     * other sts or an unparsable reply shows the generic error and keeps the form filled.
     */
    fun createAssignment() {
        val params: MutableMap<String, String> = HashMap()
        params["username"] = Wschool.sharedPreferences
            .getString("userid", "0")
        params["courseid"] = coursID
        params["batchid"] = batchID
        params["subjectid"] = subID
        params["date"] = DATE
        params["title"] = assignmentTitle
        params["description"] = assignmentDescription

        val url: String = Wschool.base_URL + "index.php/user/login/saveassignment"
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog.show()
        val responseListener = Response.Listener<String> { response ->
            dialog.dismiss()
            try {
                val res = JSONObject(response)
                println("Volley_Resp__ $response")
                if (res.getString("sts") == "1") {
                    Toast.makeText(this, this.resources.getString(R.string.assignment_created_), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this, this.resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, this.resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
            }
        }
        val errorListener = Response.ErrorListener { error ->
            dialog.dismiss()
            if(error is TimeoutError || error is NoConnectionError){
                Toast.makeText(this,this.resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
            }
            else{
                Toast.makeText(this, this.resources.getString(R.string.error), Toast.LENGTH_LONG).show()
            }
        }
        val strRequest: StringRequest = object : StringRequest(Method.POST, url, responseListener, errorListener) {
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        strRequest.setShouldCache(false)
        strRequest.retryPolicy = DefaultRetryPolicy(
            60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        Wschool.requestQueue.add(strRequest)
    }

    /**
     * Resources in this activity are resolved through the context that LocaleHelper.onAttach
     * returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * Lets the user pick content of any MIME type; the pick comes back through onActivityResult.
     */
    fun openFiles() {
        val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
        chooseFile.type = "*/*"
        startActivityForResult(chooseFile, 1)
    }

    /**
     * Stores the chosen name and uri and shows the name; uploadPDF later uses the name as the file
     * name of the multipart part.
     */
    fun setFile(pdfname: String, pdffile: Uri?) {
        fileName = pdfname
        file = pdffile
        fileNameTV.text = fileName
    }

    /**
     * Handles any successful result without comparing the request code. For a content uri the name
     * is the DISPLAY_NAME column of the resolver's first row; for a file uri it is the last path
     * segment, so a uri ending in /docs/task.pdf gives task.pdf. Other schemes, a cancelled pick
     * or an empty query leave the earlier file in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            var cursor: Cursor? = null
            val uri = data?.data

            val tmp = uri.toString()
            val myFile = File(tmp)
            // Content scheme
            if (tmp.startsWith("content://")) {

                try {
                    if (uri != null) {
                        cursor = contentResolver.query(uri, null, null, null, null)
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        val displayName =
                            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        setFile(displayName, uri!!)
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the name throws.
                    cursor?.close()
                }
            }
            // File scheme
            else if (tmp.startsWith("file://")) {
                val displayName = myFile.name
                setFile(displayName, uri)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends the same form fields as createAssignment plus the picked file as a multipart part
     * named attachment. A reply with sts "1" closes the activity. If the file cannot be opened or
     * read, the dialog is dismissed and no request is queued.
     */
    private fun uploadPDF() {

        val params: MutableMap<String, String> = HashMap()
        params["username"] = Wschool.sharedPreferences
            .getString("userid", "0") ?: ""
        params["courseid"] = coursID
        params["batchid"] = batchID
        params["subjectid"] = subID
        params["date"] = DATE
        params["title"] = assignmentTitle
        params["description"] = assignmentDescription

        val url: String = Wschool.base_URL + "index.php/user/login/saveassignment"
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog.show()
        try {
            // The whole file is read into memory before the request is built, and the stream is
            // closed. If file is null, the stream is null and getBytes returns an empty array.
            val inputStream: InputStream? = file?.let { contentResolver.openInputStream(it) }
            val v = inputStream.use { getBytes(it) }

            val multipartRequest: VolleyMultipartRequest = object : VolleyMultipartRequest(
                    Method.POST,
                    url,
                    Response.Listener { response ->
                        val resultResponse = String(
                                response.data,
                                Charsets.UTF_8
                        )
                        Log.d("ressssssoo", resultResponse)

                        // Clears the cache of the queue stored in rQueue once the upload reply
                        // arrives.
                        rQueue?.cache?.clear()
                        dialog.dismiss()
                        try {
                            val res = JSONObject(String(response.data, Charsets.UTF_8))
                            println("Volley_Resp__ $response")
                            if (res.getString("sts") == "1") {
                                Toast.makeText(this,this.resources.getString(R.string.assignment_created_),
                                        Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                Toast.makeText(this,this.resources.getString(R.string.error),
                                        Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Toast.makeText(this,this.resources.getString(R.string.error),
                                    Toast.LENGTH_SHORT).show()
                        }
                    },
                    Response.ErrorListener { error ->
                        Toast.makeText(applicationContext, error.message, Toast.LENGTH_SHORT).show()
                        // Volley failures show the error's own message rather than the string
                        // resources used in the other branches.
                        dialog.dismiss()
                    }) {
                override fun getParams(): Map<String, String> {
                    return params
                }

                // Rebuilt on each access from the bytes read above, with fileName as the part's
                // file name.
                override val byteData: MutableMap<String,DataPart>
                    get() {
                        val params: MutableMap<String, DataPart> = HashMap()
                        params["attachment"] = DataPart(fileName, v)
                        return params
                    }
            }

            multipartRequest.retryPolicy = DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // Kept in rQueue so the reply handler above can reach the same queue.
            rQueue = Wschool.requestQueue
            rQueue?.add(multipartRequest)

        } catch (e: FileNotFoundException) {
            // Opening or reading the file failed, so nothing is sent.
            e.printStackTrace()
            dialog.dismiss()
            Toast.makeText(this, this.resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            dialog.dismiss()
            Toast.makeText(this, this.resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Copies a stream into a byte array in chunks of up to 1024 bytes. A 2500-byte stream may be
     * read as 1024, 1024 and 452 bytes before read returns -1, giving 2500 bytes back. The stream
     * is not closed here; the use block in uploadPDF closes it.
     */
    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream?): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        // a missing stream counts as already at its end
        while ((inputStream?.read(buffer) ?: -1).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }
    

}
