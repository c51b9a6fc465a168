/*
 * Hosts a two-tab pager: the first tab holds the ExamList fragment and the second the ExamResult
 * fragment, titled from string resources. The toolbar's navigation button acts as system back.
 */
package cyvodor.webschool.New.Activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import cyvodor.webschool.New.Fragment.ExamList
import cyvodor.webschool.New.Fragment.ExamResult
import cyvodor.webschool.R
import cyvodor.webschool.utils.ViewPagerAdapter

class ExamsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exams)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        setupPager()

    }


    /**
     * Tab order follows the order of addFragment calls. The TabLayout is linked after the adapter
     * is set, so it takes its tab titles from the adapter, and fixed mode spreads both tabs across
     * the width.
     */
    fun setupPager() {
        val msgAdaptor = ViewPagerAdapter(supportFragmentManager)
        var fragment: Fragment = ExamList()
        msgAdaptor.addFragment(fragment, resources.getString(R.string.exam_list))
        fragment = ExamResult()
        msgAdaptor.addFragment(fragment, resources.getString(R.string.results ))
        findViewById<ViewPager>(R.id.viewPager)?.adapter = msgAdaptor
        findViewById<TabLayout>(R.id.tabs)?.tabMode = TabLayout.MODE_FIXED
        findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(findViewById(R.id.viewPager))
    }
}
