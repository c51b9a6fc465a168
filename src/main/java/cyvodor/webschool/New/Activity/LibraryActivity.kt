/*
 * Shows the user's library records in three tabs and offers a button that opens RequestBook. On
 * creation it sends the user, plus the student id for guardian logins, to the "bookissuedetails"
 * request. Each record's book_status and status become a display label and an internal status
 * code. setupPager then fills each tab with the records whose code matches. It runs only after the
 * reply arrives, so the tabs appear after loading.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import cyvodor.webschool.New.Fragment.LibraryList
import cyvodor.webschool.Pojo.Details_POJO
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.ViewPagerAdapter
import cyvodor.webschool.utils.Volley_load

class LibraryActivity : AppCompatActivity() {

    /**
     * Accumulates every parsed record. It is read by setupPager and filled only by issued_display.
     */
    var data = ArrayList<Details_POJO>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The time table layout is reused, so the title is set here to the library string.
        setContentView(R.layout.activity_time_table)
        findViewById<Montserrat_Medium>(R.id.toolbarTittle).text = resources.getString(R.string.library)
        findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            requestBook()
        }

        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        issued_display()
    }

    fun requestBook() {
        startActivity(Intent(this, RequestBook::class.java))
    }

    /**
     * The All tab gets every record. My book gets codes 1 and 2, the borrowed books returned or
     * not. Requested gets codes 3 and 5, requested or rejected. Code 4, accepted, and records with
     * no code appear only under All. Each tab gets its own LibraryList instance.
     */
    fun setupPager() {
        val msgAdaptor = ViewPagerAdapter(supportFragmentManager)
        var fragment = LibraryList()
        fragment.setData(data)
        msgAdaptor.addFragment(fragment, resources.getString(R.string.all))

        fragment = LibraryList()
        fragment.setData(data.filter { it.getStatus() == "1" || it.getStatus() == "2" })
        msgAdaptor.addFragment(fragment, resources.getString(R.string.my_book))

        fragment = LibraryList()
        fragment.setData(data.filter { it.getStatus() == "3" || it.getStatus() == "5" })
        msgAdaptor.addFragment(fragment, resources.getString(R.string.requested))
        findViewById<ViewPager>(R.id.viewPager)?.adapter = msgAdaptor
        findViewById<TabLayout>(R.id.tabs)?.tabMode = TabLayout.MODE_FIXED
        findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(findViewById(R.id.viewPager))
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
    }

    private fun issued_display() {
        val map = HashMap<String, String>()
        map["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: ""

        // Guardian logins add the student id so the records concern that student; other logins
        // send only the username.
        if ((Wschool.sharedPreferences.getString("login", "0") == "guardian")) {
            map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: ""
        }
        Volley_load(this, "bookissuedetails", map) {
            if (it.length() > 0) {
                val length = it.length()
                for (i in 0 until length) {
                    try {
                        val jsnobject = it.getJSONObject(i)
                        val pojo = Details_POJO()
                        pojo.setBook_name(jsnobject.getString("bookname"))
                        pojo.setIsbn(jsnobject.getString("isbnno"))
                        pojo.setIssu_date(jsnobject.getString("issudate"))
                        pojo.setReq_date(jsnobject.getString("requesteddate"))
                        pojo.setDue_date(jsnobject.getString("returndate"))
                        // A missing book_status becomes "0", which matches no branch below and
                        // leaves label and code unset.
                        val b_status = jsnobject.optString("book_status", "0")
                        val status = jsnobject.getString("status")

                        // Maps server values to codes: book_status 1 with status notreturn gives
                        // 1, book_status 1 with any other status gives 2, and book_status 2, 3 and
                        // 4 give 3, 4 and 5. Example: book_status "4" is labelled Rejected with
                        // code "5" and lands in the Requested tab.
                        when (b_status) {
                            "1" -> {
                                if (status == "notreturn") {
                                    pojo.setB_status("Not returned")
                                    pojo.setStatus("1")
                                } else {
                                    pojo.setB_status("Returned")
                                    pojo.setStatus("2")
                                }
                            }
                            "2" -> {
                                pojo.setB_status("Requested")
                                pojo.setStatus("3")
                            }
                            "3" -> {
                                pojo.setB_status("Accepted")
                                pojo.setStatus("4")
                            }
                            "4" -> {
                                pojo.setB_status("Rejected")
                                pojo.setStatus("5")
                            }
                        }

                        data.add(pojo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                setupPager()
            } else {
                // The pager is built even with an empty reply, so the tabs and the back button
                // still appear.
                setupPager()
            }

        }

    }

    /**
     * The base context passes through LocaleHelper.onAttach before the activity attaches, so
     * resources of this screen resolve through whatever context it returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
