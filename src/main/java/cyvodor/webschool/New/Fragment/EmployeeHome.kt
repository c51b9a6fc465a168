/*
 * Builds the staff home screen: a grid of shortcut cards that open other activities, a horizontal
 * strip of recent news, and a header with the school's logo, name and social links. onCreateView
 * inflates the layout, looks up every view, wires the click listeners, then starts the news
 * request and fills the header from values stored in Wschool.sharedPreferences. The news request's
 * callback fills the shared data list and attaches a new adapter, or hides the news section when
 * nothing comes back. The live class card starts hidden and appears only once setupVideoMeet is
 * called.
 */
package cyvodor.webschool.New.Fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso

import cyvodor.webschool.BuildConfig
import cyvodor.webschool.New.Activity.Assignments
import cyvodor.webschool.New.Activity.AttendanceActivity
import cyvodor.webschool.New.Activity.EmployeeAttendance
import cyvodor.webschool.New.Activity.EventsActivity
import cyvodor.webschool.New.Activity.LiveClassActivity
import cyvodor.webschool.New.Activity.NewsFeedDetails
import cyvodor.webschool.New.Activity.SimpleWebViewActivity
import cyvodor.webschool.New.Activity.TimeTable
import cyvodor.webschool.New.Activity.Transportation
import cyvodor.webschool.New.Adaptor.Newsfeed_Adp
import cyvodor.webschool.Pojo.Newsfd_POJO
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.Volley_load

class EmployeeHome : Fragment() {
    var requestQueue: RequestQueue? = null
    var stringRequest: StringRequest? = null

    /**
     * Holds the parsed news items; the same list object is handed to each Newsfd_POJO adapter
     * built in show_newsfeed.
     */
    var data = ArrayList<Newsfd_POJO>()
    /**
     * Sent as the "jwt" extra when the live class card is tapped; it starts as an empty string.
     */
    var zoomJWT: String = ""

    // UI
    private var newsRv: RecyclerView? = null

    // Recent news
    private var recentNews: TextView? = null

    private var attendanceCV: CardView? = null
    private var timetableCV: CardView? = null
    private var leaveCV: CardView? = null
    private var assigmnentsCV: CardView? = null
    private var eventsCV: CardView? = null
    private var transportationCV: CardView? = null
    private var erpLoginCV: CardView? = null

    // School details
    private var schoolLogo: ImageView? = null
    private var schoolName: TextView? = null
    private var website: ImageView? = null
    private var youtube: ImageView? = null
    private var twitter: ImageView? = null
    private var facebook: ImageView? = null

    // Live Video meeting
    private var liveClassCV: CardView? = null
    private var campus: CardView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the view is returned from onCreateView and the fragment
        // attaches it to the container.
        val view = inflater.inflate(R.layout.fragment_employee_home, container, false)

        // UI
        newsRv = view.findViewById(R.id.newsRV)
        // Recent news
        recentNews = view.findViewById(R.id.recentNews)

        attendanceCV = view.findViewById(R.id.attendanceCV)
        timetableCV = view.findViewById(R.id.timetableCV)
        leaveCV = view.findViewById(R.id.leaveCV)
        assigmnentsCV = view.findViewById(R.id.assignmentCV)
        eventsCV = view.findViewById(R.id.eventsCV)
        transportationCV = view.findViewById(R.id.transportationCV)
        erpLoginCV = view.findViewById(R.id.erpLoginCV)

        // School details
        schoolLogo = view.findViewById(R.id.school_logo)
        schoolName = view.findViewById(R.id.schoolName)
        website = view.findViewById(R.id.website)
        youtube = view.findViewById(R.id.youtube)
        twitter = view.findViewById(R.id.twitter)
        facebook = view.findViewById(R.id.facebook)

        // Live Video meeting
        liveClassCV = view.findViewById(R.id.liveClassCV)
        campus = view.findViewById(R.id.campus)

        // Each card opens a fixed activity; note that the leave card opens AttendanceActivity
        // while the attendance card opens EmployeeAttendance.
        attendanceCV?.setOnClickListener {
            startActivity(Intent(activity, EmployeeAttendance::class.java))
        }
        timetableCV?.setOnClickListener {
            startActivity(Intent(activity, TimeTable::class.java))
        }
        transportationCV?.setOnClickListener {
            startActivity(Intent(activity, Transportation::class.java))
        }
        eventsCV?.setOnClickListener {
            startActivity(Intent(activity, EventsActivity::class.java))
        }
        leaveCV?.setOnClickListener {
            startActivity(Intent(activity, AttendanceActivity::class.java))
        }
        assigmnentsCV?.setOnClickListener {
            startActivity(Intent(activity, Assignments::class.java))
        }
        erpLoginCV?.setOnClickListener {
            // The ERP card opens the web view on base_URL plus the login path, with a "request"
            // extra of "POST"; the campus card below sends only a URL.
            val intent = Intent(activity, SimpleWebViewActivity::class.java)
            intent.putExtra("url", Wschool.base_URL+"index.php/user/login/loginapp")
            intent.putExtra("request", "POST")
            startActivity(intent)
        }
        campus?.setOnClickListener {
            val intent = Intent(activity, SimpleWebViewActivity::class.java)
            intent.putExtra("url", "https://portal.example/")
            startActivity(intent)
        }
        // The campus card stays visible only in the build whose application id is "cyvodor.yuva";
        // every other build hides it before it can be tapped.
        if(BuildConfig.APPLICATION_ID != "cyvodor.yuva"){
            campus?.visibility = GONE
        }

        liveClassCV?.setOnClickListener {
            val intent = Intent(activity, LiveClassActivity::class.java)
            intent.putExtra("jwt", zoomJWT)
            startActivity(intent)
        }
        // Hidden here after its listener is set, so the card cannot be tapped until setupVideoMeet
        // shows it.
        liveClassCV?.visibility = GONE

        // The layout manager is set before show_newsfeed so the list can lay out as soon as an
        // adapter is attached.
        newsRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        show_newsfeed()

        // show school details
        var logo = Wschool.sharedPreferences.getString("school_logo","")
        // The logo is loaded only when a URL is stored; Picasso crops it to a circle and shows the
        // dummy drawable if loading fails.
        if (!logo.isNullOrEmpty()) {
            Picasso.get()
                .load(logo)
                .transform(CircleTransform())
                .error(R.drawable.dummy)
                .into(schoolLogo)
        }
        schoolName?.text = Wschool.sharedPreferences.getString("school_name","")
        // For each social link the listener is set first and the icon is then hidden when the
        // stored value is "", which is also what an absent key yields because "" is the default.
        var fb = Wschool.sharedPreferences.getString("school_facebook","")
        facebook?.setOnClickListener{
            fb?.let { openWeb(it) }
        }
        if(fb.equals("")){
            facebook?.visibility = GONE
        }
        var yt = Wschool.sharedPreferences.getString("school_youtube","")
        youtube?.setOnClickListener{
            yt?.let { openWeb(it) }
        }
        if(yt.equals("")){
            youtube?.visibility = GONE
        }
        var twt = Wschool.sharedPreferences.getString("school_twitter","")
        twitter?.setOnClickListener{
            twt?.let { openWeb(it) }
        }
        if(twt.equals("")){
            twitter?.visibility = GONE
        }
        var wb = Wschool.sharedPreferences.getString("school_website","")
        website?.setOnClickListener{
            wb?.let { openWeb(it) }
        }
        if(wb.equals("")){
            website?.visibility = GONE
        }

        return view
    }

    /**
     * Opens the url in an installed app that handles ACTION_VIEW for it; if none does, a message
     * is shown instead.
     */
    fun openWeb(url: String) {
        // The stored string is parsed as is, so a value with no scheme may match no app and end in
        // the toast below.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            // requireContext throws IllegalStateException if the fragment is no longer attached
            // when the icon is tapped.
            ContextCompat.startActivity(requireContext(), intent, null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the "newsfeeds" endpoint for at most four items and shows them in the horizontal list,
     * or hides the list and its heading when the response is empty.
     */
    private fun show_newsfeed() {
        val values = HashMap<String, String?>()
        // A missing "userid" is sent as "0" rather than left out.
        values["username"] = Wschool.sharedPreferences.getString("userid", "0")
        // studentid is added only when the stored login role is exactly "guardian"; for any other
        // role the request carries just username and limit.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            values["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        // The limit is sent as the string "4", since every value in the map is a string.
        values["limit"] = "4"
        Volley_load(activity, this, "newsfeeds", values) { response ->
            if (response.length() > 0) {
                data.clear()
                for (i in 0 until response.length()) {
                    // The try sits inside the loop, so an item missing any of the five keys is
                    // skipped while the others are still added; with three good items and one bad,
                    // three are shown.
                    try {
                        val pojo = Newsfd_POJO()
                        val obj = response.getJSONObject(i)
                        pojo.setId(obj.getString("newsfeedsid"))
                        pojo.setTitle(obj.getString("newsfeeds_title"))
                        pojo.setDescrp(obj.getString("newsfeeds_description"))
                        pojo.setImg_url(obj.getString("newsfeeds_image"))
                        pojo.setDate(obj.getString("newsfeeds_date"))
                        // Parsed items are appended to the shared data list, which is cleared above
                        // so that a repeated call does not show entries twice.
                        data.add(pojo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A new adapter is built on every response; tapping an item opens NewsFeedDetails
                // with that item's id and title.
                newsRv?.adapter = Newsfeed_Adp(data,
                    { pojo ->
                        val intent = Intent(activity, NewsFeedDetails::class.java)
                        intent.putExtra("news_id", pojo.getId())
                        intent.putExtra("title", pojo.getTitle())
                        startActivity(intent)
                    },
                    true
                )
            } else {
                // With an empty response the list and the "recent news" heading are both hidden,
                // and they are not shown again in this class.
                newsRv?.visibility = GONE
                recentNews?.visibility = GONE
            }
        }

    }

    /**
     * Only changes visibility; zoomJWT is read at tap time, so any value it holds then is what the
     * live class activity receives.
     */
    fun setupVideoMeet() {
        liveClassCV?.visibility = VISIBLE
    }
}
