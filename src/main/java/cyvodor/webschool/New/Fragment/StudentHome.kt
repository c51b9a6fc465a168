/*
 * Builds the student dashboard. onCreateView inflates the layout, wires each feature card to open
 * its screen, and shows or hides cards and social icons according to values stored in
 * Wschool.sharedPreferences. Right after wiring, show_newsfeed requests recent news and fills a
 * horizontal list, or hides the list and its heading when nothing comes back. The food card opens
 * a confirmation dialog that leads to orderLunch, which sends the current date to the server and
 * shows its reply in a second dialog. Tapping the profile image opens a bottom sheet for switching
 * student, changing language or logging out, and both switching paths finish the host activity
 * before starting the next one.
 */
package cyvodor.webschool.New.Fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.New.Activity.Assignments
import cyvodor.webschool.New.Activity.AttendanceActivity
import cyvodor.webschool.New.Activity.EventsActivity
import cyvodor.webschool.New.Activity.ExamsActivity
import cyvodor.webschool.New.Activity.FeesActivity
import cyvodor.webschool.New.Activity.LibraryActivity
import cyvodor.webschool.New.Activity.NewsFeedDetails
import cyvodor.webschool.New.Activity.SimpleWebViewActivity
import cyvodor.webschool.New.Activity.StudentPickup
import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.New.Activity.TimeTable
import cyvodor.webschool.New.Activity.Transportation
import cyvodor.webschool.New.Adaptor.Newsfeed_Adp
import cyvodor.webschool.Pojo.Newsfd_POJO
import cyvodor.webschool.R
import cyvodor.webschool.Student_selection
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.Volley_load

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * View references are kept in nullable fields, so click handlers and network callbacks reach them
 * through safe calls. They are assigned only in onCreateView.
 */
class StudentHome : Fragment() {
    private var profileImage:ImageView?=null
    /**
     * Backs the news adapter. show_newsfeed empties and refills it on each non-empty response.
     */
    var data = ArrayList<Newsfd_POJO>()
    /**
     * Index chosen in the language spinner. Its listener writes it and the OK button in
     * switchLanguage reads it. Because it lives on the fragment, it keeps its value from one
     * opening of the dialog to the next.
     */
    var position_value:Int=0
    private var attendanceCV:CardView?=null
    private var timetableCV:CardView?=null
    private var examsCV:CardView?=null
    private var assigmnentsCV:CardView?=null
    private var libraryCV:CardView?=null
    private var eventsCV:CardView?=null
    private var transportationCV:CardView?=null
    private var feesCV:CardView?=null
    private var orderFoodCV:CardView?=null
    private var newsRv:RecyclerView?=null
    private var geniusLoginCV:CardView?=null
    private var pickupCV:CardView?=null
    private var erpLoginCV:CardView?=null
    private var schoolLogo:ImageView?=null
    private var schoolName:TextView?=null
    private var recentNews:TextView?=null
    private var twitter: ImageView?=null
    private var facebook:ImageView?=null
    private var youtube:ImageView?=null
    private var website:ImageView?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_student_home, container, false)
        newsRv = rootView.findViewById(R.id.newsRV)
        recentNews = rootView.findViewById(R.id.recentNews)
        attendanceCV = rootView.findViewById(R.id.attendanceCV)
        timetableCV = rootView.findViewById(R.id.timetableCV)
        examsCV = rootView.findViewById(R.id.examsCV)
        assigmnentsCV = rootView.findViewById(R.id.assignmentCV)
        libraryCV = rootView.findViewById(R.id.libraryCV)
        eventsCV = rootView.findViewById(R.id.eventsCV)
        transportationCV = rootView.findViewById(R.id.transportationCV)
        feesCV = rootView.findViewById(R.id.feesCV)
        orderFoodCV = rootView.findViewById(R.id.orderFoodCV)
        geniusLoginCV = rootView.findViewById(R.id.geniusLoginCV)
        erpLoginCV = rootView.findViewById(R.id.erpLoginCV)
        profileImage = rootView.findViewById(R.id.studentPic)
        // The image is loaded only when a path is stored. With an empty or missing value the view
        // keeps its layout drawable, and a failed load falls back to R.drawable.dummy.
        val path = Wschool.sharedPreferences.getString("student_image", "")
        if (!path.isNullOrEmpty()) Picasso.get().load(path).transform(CircleTransform()).error(R.drawable.dummy).into(profileImage)
        profileImage?.setOnClickListener { showBottomSheetDialogFragment() }
        pickupCV = rootView.findViewById(R.id.pickupCV)
        schoolLogo = rootView.findViewById(R.id.school_logo)
        schoolName = rootView.findViewById(R.id.schoolName)
        website = rootView.findViewById(R.id.website)
        youtube = rootView.findViewById(R.id.youtube)
        twitter = rootView.findViewById(R.id.twitter)
        facebook = rootView.findViewById(R.id.facebook)
        // The plain cards each start one activity with no extras. Only the two web-login cards and
        // the food card do more.
        pickupCV?.setOnClickListener {
            val intent = Intent(activity, StudentPickup::class.java)
            startActivity(intent)
        }
        timetableCV?.setOnClickListener {
            val intent = Intent(activity, TimeTable::class.java)
            startActivity(intent)
        }
        feesCV?.setOnClickListener {
            val intent = Intent(activity, FeesActivity::class.java)
            startActivity(intent)
        }
        // Opens the in-app web view on a fixed sign-in page. Unlike the ERP card, it passes no
        // request extra.
        geniusLoginCV?.setOnClickListener {
            val intent = Intent(activity,SimpleWebViewActivity::class.java)
            intent.putExtra("url","https://student.learnportal.example/student/signin")
            startActivity(intent)
        }
        transportationCV?.setOnClickListener {
            val intent = Intent(activity, Transportation::class.java)
            startActivity(intent)
        }
        eventsCV?.setOnClickListener {
            val intent = Intent(activity, EventsActivity::class.java)
            startActivity(intent)
        }
        attendanceCV?.setOnClickListener {
            val intent = Intent(activity, AttendanceActivity::class.java)
            startActivity(intent)
        }
        assigmnentsCV?.setOnClickListener {
            val intent = Intent(activity, Assignments::class.java)
            startActivity(intent)
        }
        libraryCV?.setOnClickListener {
            val intent = Intent(activity, LibraryActivity::class.java)
            startActivity(intent)
        }
        examsCV?.setOnClickListener {
            val intent = Intent(activity, ExamsActivity::class.java)
            startActivity(intent)
        }
        // The URL is built from Wschool.base_URL, the same base that orderLunch uses, and a
        // request extra of POST is sent along with it.
        erpLoginCV?.setOnClickListener {
            val intent = Intent(activity,SimpleWebViewActivity::class.java)
            intent.putExtra("url",Wschool.base_URL+"index.php/user/login/loginapp")
            intent.putExtra("request","POST")
            startActivity(intent)
        }
        orderFoodCV?.setOnClickListener {
            // The date is taken when the card is tapped, not when Yes is pressed. It is formatted
            // as dashed year-month-day digits with Locale.ENGLISH, so the text does not change
            // with the app's language.
            val c = Calendar.getInstance()
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.time)
            val placeOrderMessage = AlertDialog.Builder(activity)
            placeOrderMessage.setMessage(resources.getString(R.string.order_confirm))
            placeOrderMessage.setCancelable(true)
            placeOrderMessage.setPositiveButton(
                                            resources.getString(R.string.yes)) { dialog, _ -> //  Action for 'Yes' Button
                                                orderLunch(dialog, date)
            }

            //performing cancel action
            placeOrderMessage.setNegativeButton(
                    resources.getString(R.string.no)) { dialog, _ -> dialog.cancel() }
            //Creating dialog box
            val alert = placeOrderMessage.create()
            alert.show()
        }
        // The layout manager is set before show_newsfeed starts its request, so the list can be
        // laid out as soon as its adapter arrives. Items scroll sideways.
        newsRv?.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        show_newsfeed()

        // Only a login value of guardian shows the pickup card here. The pickupbutton check
        // further down runs later and can hide it again.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            pickupCV?.visibility = View.VISIBLE
        }
        val logo = Wschool.sharedPreferences.getString("school_logo", "")
        if (!logo.isNullOrEmpty()) {
            Picasso.get().load(logo).transform(CircleTransform())
                    .error(R.drawable.dummy).into(schoolLogo)
        }
        schoolName?.text = Wschool.sharedPreferences.getString("school_name", "")
        // Each social link is read once here and captured by its click listener. An empty stored
        // value hides the icon. A null value leaves the icon visible, but its listener then skips
        // openWeb.
        val fb = Wschool.sharedPreferences.getString("school_facebook", "")

        facebook?.setOnClickListener {
            if (fb != null) {
                openWeb(fb)
            }
        }
        if (fb ==""){
            facebook?.visibility=View.GONE
        }
        val youtubeUrl = Wschool.sharedPreferences.getString("school_youtube", "")
        youtube?.setOnClickListener {
            if (youtubeUrl != null) {
                openWeb(youtubeUrl)
            }
        }
        if (youtubeUrl ==""){
            youtube?.visibility=View.GONE
        }
        val tw = Wschool.sharedPreferences.getString("school_twitter", "")
        twitter?.setOnClickListener {
            if (tw != null) {
                openWeb(tw)
            }
        }
        if (tw ==""){
            twitter?.visibility=View.GONE
        }
        val websiteUrl = Wschool.sharedPreferences.getString("school_website", "")
        website?.setOnClickListener {
            if (websiteUrl != null) {
                openWeb(websiteUrl)
            }
        }
        if (websiteUrl ==""){
            website?.visibility=View.GONE
        }
       // With no stored flag the default is false, so the food card stays hidden unless the flag
       // was saved as true.
       val foodOrderButton =Wschool.sharedPreferences.getBoolean("foodorderbutton",false)
       if (!foodOrderButton){
           orderFoodCV?.visibility=View.GONE
       }
       // This runs after the guardian check, so a guardian sees the pickup card only when this
       // flag is also true.
       val pickupButton =Wschool.sharedPreferences.getBoolean("pickupbutton",false)
       if (!pickupButton){
           pickupCV?.visibility=View.GONE
       }
        return rootView
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW for it. If no app can handle the link,
     * a message is shown instead.
     */
    fun openWeb(url: String){
        val openURL = Intent(Intent.ACTION_VIEW)
        openURL.data = Uri.parse(url)
        try {
            // requireContext throws if the fragment is detached, so this is meant to be reached
            // only from UI events while attached. Only ActivityNotFoundException is caught here.
            ContextCompat.startActivity(requireContext(), openURL, null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks Volley_load for newsfeeds with the user id, a limit of 4 and, for guardian logins only,
     * the selected student id. The callback reads the result through length and getJSONObject.
     */
    private fun show_newsfeed() {
        val params = HashMap<String, String?>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        params["limit"] = "4"
        Volley_load(activity, this, "newsfeeds", params) { result ->
            if (result.length() > 0) {
                data.clear()
                var i = 0
                val count = result.length()
                while (i < count) {
                    // Each entry is parsed on its own. An entry missing any of the five keys is
                    // logged and skipped, so a reply of four entries with one bad entry shows
                    // three.
                    try {
                        val pojo = Newsfd_POJO()
                        val jo = result.getJSONObject(i)
                        pojo.id = jo.getString("newsfeedsid")
                        pojo.title = jo.getString("newsfeeds_title")
                        pojo.descrp = jo.getString("newsfeeds_description")
                        pojo.img_url = jo.getString("newsfeeds_image")
                        pojo.date = jo.getString("newsfeeds_date")
                        // The list is cleared above, so a repeated call to show_newsfeed
                        // does not show entries twice.
                        data.add(pojo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    i++
                }
                // A new adapter is attached on each non-empty response. Tapping an item opens
                // NewsFeedDetails with that entry's id and title as extras.
                newsRv?.adapter = Newsfeed_Adp(data, { pojo ->
                    val intent = Intent(activity, NewsFeedDetails::class.java)
                    intent.putExtra("news_id", pojo.id)
                    intent.putExtra("title", pojo.title)
                    startActivity(intent)
                }, true)
            } else {
                newsRv?.visibility=View.GONE
                recentNews?.visibility=View.GONE
            }
        }
    }

    /**
     * Builds an OrderLunchStringRequest to the requestlunch path with the user id, the student id
     * and the given date, then adds it to Wschool.requestQueue.
     */
    private fun orderLunch(dialog:DialogInterface,date:String) {

        val params = HashMap<String, String?>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")
        params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        params["date"] = date

        val url = Wschool.base_URL + "index.php/user/login/requestlunch"
        val request = OrderLunchStringRequest(params, url, Response.Listener {
            try {
                // The confirmation dialog is closed first, so it goes away even when the reply
                // cannot be read. A reply that is not JSON, or lacks sts or msg, is only logged
                // and no result dialog appears. The shown message is msg exactly as the server
                // sent it.
                dialog.dismiss()
                val result = JSONObject(it)
                val status = result.getString("sts")
                val msg = result.getString("msg")

                val orderLunchStatus = AlertDialog.Builder(activity)
                orderLunchStatus.setMessage(msg)
                orderLunchStatus.setCancelable(true)
                orderLunchStatus.setPositiveButton(
                        resources.getString(R.string.ok)) { d, _ ->
                    d.cancel()
                }
                val alert = orderLunchStatus.create()
                alert.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error -> Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show()
        })

        // Nothing is shown while the request is pending. The outcome appears only through the
        // success dialog or the error Toast above.
        Wschool.requestQueue.add(request)
    }

    fun showBottomSheetDialogFragment() {
        // activity is null when the fragment is detached. In that case no sheet is built, and the
        // safe calls skip both setContentView and show.
        val dialog = activity?.let { BottomSheetDialog(it) }
        val view = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)

        view.findViewById<LinearLayout>(R.id.switchStudent).setOnClickListener {
            switchStudent()
        }
        // The switch-student row is made visible only for guardian logins, though its click
        // listener is set for every login.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            view.findViewById<LinearLayout>(R.id.switchStudent).visibility = View.VISIBLE
        }
        view.findViewById<LinearLayout>(R.id.language).setOnClickListener {
            switchLanguage()
        }
        view.findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            logoutUser()
        }
        dialog?.setContentView(view)
        dialog?.show()
    }
    fun switchStudent(){
        // Wschool.from_main is set to true before the selection screen starts. The current
        // activity is finished, so it does not remain beneath that screen.
        Wschool.from_main=true
        val intent = Intent(activity, Student_selection::class.java)
        activity?.finish()
        startActivity(intent)
    }
    fun logoutUser() {
        // A title-less dialog with a transparent background, full width and wrapped height shows
        // the progress layout. It is not made non-cancelable here.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // The progress dialog stays up while LogoutUser runs. The thread is handed both the
        // dialog and this fragment.
        val logthread = LogoutUser(dialog, this)
        logthread.start()
    }
    fun switchLanguage() {

        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val spinner = dialog.findViewById<Spinner>(R.id.spinner1)
        // The spinner lists the languages string array. In the OK handler, positions 0, 1 and 2
        // map to en, ar and fr.
        val adapter = SpinnerAdapter(activity, resources.getStringArray(R.array.languages))
        val cancel_button = dialog.findViewById<Button>(R.id.buttonCancel)
        val ok_button = dialog.findViewById<Button>(R.id.buttonOk)

        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                position_value = i
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                position_value = 0
            }
        }
        ok_button.setOnClickListener {

            // Picking position 1 stores ar through PreferenceUtils and applies it through
            // LocaleHelper. A position above 2 changes neither, but the screen is still restarted.
            if (position_value == 0) {
                PreferenceUtils.setLanguage(context, "en")
                LocaleHelper.setLocale(context, "en")
            } else if (position_value == 1) {
                PreferenceUtils.setLanguage(context, "ar")
                LocaleHelper.setLocale(context, "ar")
            } else if (position_value == 2) {
                PreferenceUtils.setLanguage(context, "fr")
                LocaleHelper.setLocale(context, "fr")
            }
            // Once the choice is saved, the dialog is closed and the host activity is replaced by
            // a fresh StudentsActivity, so its views are created again after the locale change.
            dialog.dismiss()
            activity?.finish()
            val i = Intent(activity, StudentsActivity::class.java)
            startActivity(i)
        }
        cancel_button.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
