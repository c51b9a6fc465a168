package cyvodor.webschool

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cyvodor.webschool.New.Activity.AttendanceActivity
import cyvodor.webschool.New.Activity.Assignments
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
import cyvodor.webschool.utils.PreferenceUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

import java.text.SimpleDateFormat
import java.util.Date

/** Records what a WebView posts (Robolectric's WebView does not). */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        posted = "$url?" + String(postData)
    }

    companion object {
        var posted = ""
    }
}

/** Home screens, the news strip and details, web sign-ins and lunch orders. */
@Config(shadows = [PostingWebView::class])
class NewsAndHomeTest : AppTestBase() {
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else (v as? TextView)?.text?.toString() ?: ""

    /** The news strip's cards, bound as the RecyclerView would bind them. */
    private fun cards(home: Activity): List<View> {
        val rv = home.findViewById<RecyclerView>(R.id.newsRV)
        val ad = rv.adapter ?: return emptyList()
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) }.itemView }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun newsStripOpensDetailsWithPages() {
        val home = login("teacher1", "teacher123")
        idleUntil("the news strip") { cards(home).isNotEmpty() }
        val titles = cards(home).map { texts(it) }
        assertEquals(4, titles.size)
        listOf("Annual Sports Day", "New Bus Route", "Science Fair Winners", "Parent-Teacher Meeting")
            .forEachIndexed { i, t -> assertTrue(titles[i], titles[i].contains(t)) }

        cards(home)[0].performClick()
        val details = follow(home) as NewsFeedDetails
        assertEquals("Annual Sports Day", text(details, R.id.titleText))
        val today = SimpleDateFormat("dd MMMM yyyy").format(Date())
        idleUntil("the details") { text(details, R.id.nf_date) == today }
        val html = shadowOf(details.findViewById<WebView>(R.id.webDescrp)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("is coming"))
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.imageLayout).visibility)
        val pager = details.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals("sports_schedule.pdf", texts(pager.adapter!!.instantiateItem(pager, 1) as View).trim())
        val dots = details.findViewById<LinearLayout>(R.id.indicator)
        assertEquals(3, dots.childCount)
        dots.getChildAt(2).performClick()
        assertEquals(2, pager.currentItem)
        // once the screen is left, its pages stop turning
        val left = Robolectric.buildActivity(NewsFeedDetails::class.java, details.intent).setup()
        val pages = left.get().findViewById<ViewPager>(R.id.viewPager)
        idleUntil("the pages") { pages.adapter != null }
        left.pause().stop().destroy()
        Thread.sleep(4000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pages.currentItem)

        val plain = launch(NewsFeedDetails::class.java, "news_id" to "1", "title" to "Library Week")
        idleUntil("the plain item") { text(plain, R.id.nf_date).isNotEmpty() }
        assertEquals(0, plain.findViewById<LinearLayout>(R.id.indicator).childCount)
    }

    @Test
    fun homeCardsFlagsAndWebSignIns() {
        val home = login("parent1", "parent123")
        assertEquals("Green Valley School", text(home, R.id.schoolName))
        assertEquals(View.GONE, home.findViewById<View>(R.id.youtube).visibility)
        home.findViewById<View>(R.id.facebook).performClick()
        assertEquals("https://facebook.example/gvs", started(home)!!.data.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.orderFoodCV).visibility)
        mapOf(R.id.timetableCV to TimeTable::class, R.id.transportationCV to Transportation::class,
            R.id.eventsCV to EventsActivity::class, R.id.attendanceCV to AttendanceActivity::class,
            R.id.assignmentCV to Assignments::class, R.id.libraryCV to LibraryActivity::class,
            R.id.examsCV to ExamsActivity::class, R.id.feesCV to FeesActivity::class,
            R.id.pickupCV to StudentPickup::class).forEach { (card, screen) ->
            home.findViewById<View>(card).performClick()
            assertEquals(screen.java.name, started(home)!!.component!!.className)
        }

        home.findViewById<View>(R.id.erpLoginCV).performClick()
        val erp = follow(home) as SimpleWebViewActivity
        assertEquals("POST", erp.intent.getStringExtra("request"))
        assertEquals(Wschool.base_URL + "index.php/user/login/loginapp?username=parent1&login=guardian", PostingWebView.posted)
        home.findViewById<View>(R.id.geniusLoginCV).performClick()
        val portal = follow(home)
        assertEquals("https://student.learnportal.example/student/signin",
            shadowOf(portal.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        Wschool.sharedPreferences.edit().putBoolean("foodorderbutton", false).putBoolean("pickupbutton", false).commit()
        val flagged = launch(StudentsActivity::class.java)
        assertEquals(View.GONE, flagged.findViewById<View>(R.id.orderFoodCV).visibility)
        assertEquals(View.GONE, flagged.findViewById<View>(R.id.pickupCV).visibility)
        // a link that no installed app opens shows a message
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        flagged.findViewById<View>(R.id.facebook).performClick()
        assertEquals(flagged.getString(R.string.error), latestToast())
    }

    @Test
    fun lunchOrderedTwiceShowsBothAnswers() {
        val home = login("parent1", "parent123")
        val day = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // the second order is made in Arabic; the date still goes as "yyyy-MM-dd" in ASCII digits
        listOf("Lunch ordered for $day", "Lunch already ordered for $day").forEachIndexed { i, msg ->
            val home = if (i == 0) home else { PreferenceUtils.setLanguage(home, "ar"); launch(StudentsActivity::class.java) }
            home.findViewById<View>(R.id.orderFoodCV).performClick()
            val confirm = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(home.getString(R.string.order_confirm), shadowOf(confirm).message.toString())
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil("the lunch answer") { ShadowAlertDialog.getLatestAlertDialog().let { it != confirm && it.isShowing } }
            assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        }
    }
}
