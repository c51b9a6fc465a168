/*
 * Stores and reads the chosen language under one key in the app's shared preferences file; with a
 * null context the write is skipped and the read gives "en".
 */
package cyvodor.webschool.utils

import android.content.Context

import cyvodor.webschool.Wschool

object PreferenceUtils {
    private const val LANGUAGE = "language"

    @JvmStatic
    fun setLanguage(context: Context?, language: String) {
        context?.getSharedPreferences(Wschool.PREFS, Context.MODE_PRIVATE)?.edit()?.putString(LANGUAGE, language)?.apply()
    }

    @JvmStatic
    fun getLanguage(context: Context?): String =
        context?.getSharedPreferences(Wschool.PREFS, Context.MODE_PRIVATE)?.getString(LANGUAGE, "en") ?: "en"
}
