/*
 * Shows the logged-in employee's name, designation, email, phone and picture, fetched from the
 * "employeeprofile" endpoint with the stored userid, and offers two buttons. The language button
 * opens a dialog whose spinner writes its position into position_value; OK turns that position
 * into a language code, stores and applies it, and replaces the activity with a new
 * EmployeeActivity. The logout button shows a progress dialog and hands it to a LogoutUser thread,
 * which clears the login and moves on to Splash_screen.
 */
package cyvodor.webschool.New.Fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.New.Activity.EmployeeActivity
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.Volley_load

/**
 * The employee's profile tab: details from the server, language choice and logout.
 */
class EmployeeProfile : Fragment() {
    /**
     * Shared by the spinner listener and the OK button. It lives on the fragment rather than the
     * dialog, so it keeps the last reported position from one dialog to the next.
     */
    var position_value = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_employee_profile, container, false)
        val params = HashMap<String, String?>()
        // The stored userid goes as username, and "0" is sent when none is stored.
        params["username"] = Wschool.sharedPreferences.getString("userid", "0")
        Volley_load(activity, this, "employeeprofile", params) { result ->
            if (result.length() > 0) {
                val jo = result.getJSONObject(0)
                v.findViewById<TextView>(R.id.employeeName).text = jo.getString("name")
                v.findViewById<TextView>(R.id.designation).text = jo.getString("designation")
                v.findViewById<TextView>(R.id.email).text = jo.getString("email")
                v.findViewById<TextView>(R.id.phone).text = jo.getString("phone")
                // The picture is cut to a circle, and a failed load shows R.drawable.dummy
                // instead.
                Picasso.get().load(jo.getString("employee_image")).transform(CircleTransform())
                    .error(R.drawable.dummy).into(v.findViewById<ImageView>(R.id.employeePic))
            }
        }
        v.findViewById<Button>(R.id.languageButton).setOnClickListener { switchLanguage() }
        v.findViewById<Button>(R.id.logoutButton).setOnClickListener { logoutUser() }
        return v
    }

    fun logoutUser() {
        // A title-less dialog with a transparent window covers the screen while LogoutUser works.
        // LogoutUser dismisses it on the UI thread after the preferences are committed, so this
        // method does not close it itself.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        LogoutUser(dialog, this).start()
    }

    fun switchLanguage() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        val spinner = dialog.findViewById<Spinner>(R.id.spinner1)
        spinner.adapter = SpinnerAdapter(activity, resources.getStringArray(R.array.languages))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
                position_value = i
            }

            // With nothing selected the choice falls back to position 0, the first language.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                position_value = 0
            }
        }
        dialog.findViewById<Button>(R.id.buttonOk).setOnClickListener {
            // Positions follow R.array.languages: English, Arabic, French.
            val language = arrayOf("en", "ar", "fr")[position_value]
            // For example, position 1 stores and applies "ar", then the current activity is
            // finished and a fresh EmployeeActivity is started in its place.
            PreferenceUtils.setLanguage(context, language)
            LocaleHelper.setLocale(context, language)
            dialog.dismiss()
            activity?.finish()
            startActivity(Intent(activity, EmployeeActivity::class.java))
        }
        // Cancel only closes the dialog. position_value keeps whatever the spinner last reported.
        dialog.findViewById<Button>(R.id.buttonCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
