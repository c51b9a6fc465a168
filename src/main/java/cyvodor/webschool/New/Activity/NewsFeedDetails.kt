/*
 * Shows one news item. The item id and title come from the launching intent, and `Volley_load`
 * fetches the details. The response fills the title, the formatted date and the HTML description.
 * It also builds a list of image URLs and names: the main image first when present, then each
 * numbered attachment. These lists go to `CustomPagerAdapter`. When there is more than one page,
 * dot indicators are built and a `Timer` starts advancing the pager on the main thread;
 * `onDestroy` cancels it.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import cyvodor.webschool.New.Adaptor.CustomPagerAdapter
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

import kotlinx.android.synthetic.main.activity_news_feed_details.*

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class NewsFeedDetails : AppCompatActivity() {
    lateinit var dots:Array<ImageView?>
    var newsid = ""
    var currentPage=0
    /**
     * Stays -1 until the response arrives, then holds the attachment count, plus one when a main
     * image exists.
     */
    private var pageCount=-1
    var timer: Timer? = null
    val DELAY_MS: Long = 500 //delay in milliseconds before task is to be execute
    /**
     * Gap between auto-scroll ticks, after the first `DELAY_MS` wait.
     */
    val PERIOD_MS: Long = 3000
    var imageList: ArrayList<String>? = null
    var imageNameList: ArrayList<String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_feed_details)
        newsid = intent.getStringExtra("news_id").toString()
        // Shows the title passed by the caller until the server's title replaces it.
        titleText.setText(intent.getStringExtra("title"))
        showDetails()
        backButton.setOnClickListener { onBackPressed() }

    }

    private fun showDetails() {
        imageList = ArrayList()
        imageNameList = ArrayList()
        var img = false
        var params = HashMap<String,String>()
        // The user id comes from shared preferences and defaults to "0".
        params.put("username", Wschool.sharedPreferences.getString("userid","0") ?: "")
        params.put("newsfeedsid",newsid)
        // Only guardian logins add the student id to the request.
        if(Wschool.sharedPreferences.getString("login","0") == "guardian")
            params.put("studentid",Wschool.sharedPreferences.getString("studentid","0") ?: "")
        Volley_load(this,"newsfeedsdetails",params){
            try {
                // Only the first object in the response array is read.
                val  jsonObject=it.getJSONObject(0)
                titleText.setText(jsonObject.getString("newsfeeds_title"))

                val date = jsonObject.getString("newsfeeds_date");
                val df: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                val parsed: Date = df.parse(date)
                // Re-formats a "yyyy-MM-dd" value with the month spelled out in the default
                // locale; a value that fails to parse jumps to the catch below.
                val dateFormatter = SimpleDateFormat("dd MMMM yyyy")
                val formattedDate = dateFormatter.format(parsed)
                nf_date.setText(formattedDate)


                // The description is treated as HTML body content and loaded with no base URL.
                var data="<html> <body>"+jsonObject.getString("newsfeeds_description")+"</body></html>";
                webDescrp.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

                 pageCount=jsonObject.getInt("attachment_count")
                imageLayout.visibility=View.VISIBLE
                  // The value "NIL" marks a missing main image. Otherwise it is added first, so it
                  // becomes page 0.
                  if (jsonObject.getString("newsfeeds_image") != "NIL")
                  {
                  imageList?.add(jsonObject.getString("newsfeeds_image"))
                  imageNameList?.add(jsonObject.getString("filename"))
                  img=true
                  }
                // Keys are numbered from 1, as "attachment1url" and "attachment1". A count of 0
                // gives an empty range.
                for( i in 1..pageCount)
                {
                    imageList?.add(jsonObject.getString("attachment"+ i +"url"))
                    imageNameList?.add(jsonObject.getString("attachment"+ i ))
                }
                // Example: a main image and 2 attachments give a count of 2, then 3 here.
                if (img)
                    pageCount++

                if ( pageCount > 1)
                    // `dots` is allocated only in this case, so `pagerController` must not run for
                    // one page or fewer.
                    dots = arrayOfNulls<ImageView>(pageCount)
                viewPager.adapter = CustomPagerAdapter(this,imageList,imageNameList)
                // One page or none needs no dots and no auto-scroll.
                if ( pageCount > 1) {
                    pagerController()
                    autoScroll()
                }
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) { }

                    override fun onPageSelected(position: Int) {

                    }
                })
            }catch (e:Exception){
                // Any missing key or parse failure is only printed; fields already filled keep
                // their values.
                e.printStackTrace()
            }
        }


    }
    private fun pagerController()
    {
           // Each dot's view id equals its index. A click moves the pager and sets `currentPage`,
           // so auto-scroll continues from that page.
           for( i in 0 until pageCount ) {
            dots[i]=ImageView(this)
            dots[i]!!.id = i
            dots[i]!!.setImageDrawable(resources.getDrawable(R.drawable.ic_banner_indicator, null))
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(6, 0, 6, 0)
            dots[i]!!.setOnClickListener(View.OnClickListener {

                viewPager.currentItem = i
                currentPage=i
                for (dot in dots){
                    dot?.setImageDrawable(resources.getDrawable(R.drawable.ic_banner_indicator,null))
                }
                dots[i]!!.setImageDrawable(resources.getDrawable(R.drawable.ic_banner_indicator_checked,null))
            })
            indicator.addView(dots[i], params)
        }
        // The first dot starts checked to match page 0.
        dots[0]!!.setImageDrawable(resources.getDrawable(R.drawable.ic_banner_indicator_checked,null))
    }
    private fun autoScroll() {

        // Built on the main thread, so posted runnables run there; the `TimerTask` itself runs on
        // the timer's own thread.
        val handler = Handler()
        val Update = Runnable {
            // Wraps around. With 3 pages the items shown are 0, 1, 2; then `currentPage` reaches
            // 3, resets to 0, and page 0 shows again.
            if (currentPage==pageCount) {
                currentPage=0
            }
            // The post-increment shows the current value, then advances it for the next tick.
            viewPager.setCurrentItem(currentPage++, true)
        }
        timer = Timer()
        // advance the pager on the main thread at every tick
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post(Update)
            }
        }, DELAY_MS, PERIOD_MS)
    }
    override fun onDestroy() {
        // Without this the timer keeps posting page changes after the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }
    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped so the activity uses the locale chosen by `LocaleHelper`.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

}
