/*
 * Gives a context the language PreferenceUtils stored: setLocale makes it the process default
 * locale and returns a new context built from a configuration copy carrying it.
 */
package cyvodor.webschool.utils

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object LocaleHelper {
    /** The context with the stored language applied. */
    @JvmStatic
    fun onAttach(context: Context?): Context? = setLocale(context, PreferenceUtils.getLanguage(context))

    @JvmStatic
    fun setLocale(context: Context?, language: String): Context? {
        // Null gives null and leaves the default locale unchanged.
        if (context == null) return null
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }
}
