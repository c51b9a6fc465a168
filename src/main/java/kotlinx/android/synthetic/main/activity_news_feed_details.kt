// Stands in for the Kotlin Android Extensions' generated accessors of this layout.
package kotlinx.android.synthetic.main.activity_news_feed_details

/**
 * Typed as the app's Montserrat_SemiBold, so the layout must declare that class under titleText,
 * not a plain TextView; nf_date likewise needs Montserrat_Medium.
 */
val android.app.Activity.titleText: cyvodor.webschool.utils.Montserrat_SemiBold get() = findViewById(cyvodor.webschool.R.id.titleText)
val android.app.Activity.backButton: androidx.appcompat.widget.AppCompatImageView get() = findViewById(cyvodor.webschool.R.id.backButton)
val android.app.Activity.nf_date: cyvodor.webschool.utils.Montserrat_Medium get() = findViewById(cyvodor.webschool.R.id.nf_date)
/**
 * Each read repeats the lookup by id on this activity, so reads inside a loop search the view
 * hierarchy every time.
 */
val android.app.Activity.webDescrp: android.webkit.WebView get() = findViewById(cyvodor.webschool.R.id.webDescrp)
val android.app.Activity.imageLayout: android.widget.LinearLayout get() = findViewById(cyvodor.webschool.R.id.imageLayout)
val android.app.Activity.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(cyvodor.webschool.R.id.viewPager)
val android.app.Activity.indicator: android.widget.LinearLayout get() = findViewById(cyvodor.webschool.R.id.indicator)
