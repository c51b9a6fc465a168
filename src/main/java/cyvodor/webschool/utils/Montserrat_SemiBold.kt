/*
 * Layout inflation and code both reach init through the @JvmOverloads constructors, and init sets
 * the SemiBold font asset as this view's typeface.
 */
package cyvodor.webschool.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/** A TextView in Montserrat SemiBold. */
class Montserrat_SemiBold @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    init {
        typeface = Typeface.createFromAsset(context.assets, "fonts/Montserrat-SemiBold.ttf")
    }
}
