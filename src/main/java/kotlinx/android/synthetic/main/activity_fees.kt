// Stands in for the Kotlin Android Extensions' generated accessors of activity_fees.
package kotlinx.android.synthetic.main.activity_fees

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import cyvodor.webschool.R

/**
 * Each property repeats the lookup by id on every read, so it finds its view only after
 * setContentView has inflated a layout containing that id.
 */
val Activity.app_bar: AppBarLayout get() = findViewById(R.id.app_bar)
val Activity.toolbar_tittle: TextView get() = findViewById(R.id.toolbar_tittle)
val Activity.payNow: Button get() = findViewById(R.id.payNow)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.progress: ProgressBar get() = findViewById(R.id.progress)
/**
 * Typed as the androidx ViewPager and material TabLayout, so the layout must declare those classes
 * under viewPagerS and tabs.
 */
val Activity.viewPagerS: ViewPager get() = findViewById(R.id.viewPagerS)
val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Activity.amount: TextView get() = findViewById(R.id.amount)
val Activity.selectedAmount: TextView get() = findViewById(R.id.selectedAmount)
