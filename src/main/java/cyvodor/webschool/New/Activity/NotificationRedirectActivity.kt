/*
 * Opens the screen matching a tapped notification, then closes itself. A logged-in user is routed
 * by the "type" extra, and the "id" extra is passed to the targets that take one. A missing login,
 * a missing type or an unknown type opens the splash screen. A known type with a null id starts
 * nothing; the activity then just finishes.
 */
package cyvodor.webschool.New.Activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cyvodor.webschool.R
import cyvodor.webschool.Splash_screen
import cyvodor.webschool.Wschool

class NotificationRedirectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_redirect)

        // "logFLAG" defaults to false, so a missing flag counts as logged out.
        if(Wschool.sharedPreferences.getBoolean("logFLAG", false)) {
            if(intent.hasExtra("type")) {

              val type= intent.getStringExtra("type")
              val id= intent.getStringExtra("id")

                if(type!=null) {
                    when(type){
                        "circular" -> if(id!=null) circular(id)
                        "events" -> if(id!=null) events(id)
                        "email" -> if(id!=null) email(id)
                        "exams" -> if(id!=null) exams(id)
                        "newsfeeds" -> if(id!=null) newsfeeds(id)
                        "assignments" -> if(id!=null) assignment(id)
                        else -> splash()
                    }
                }else{
                    splash()
                }


            }else{
                // no notification type given
               splash()
            }
        }else{
            //user not logged in
            splash()
        }
        // Runs on every path, so this screen never stays in the back stack.
        finish()
    }

    fun circular(id:String){
        // The target reads the value under the "id" key.
        val intent = Intent(this, CircularDetails::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
    }

    fun assignment(id:String){
        // The id is not forwarded; the assignments screen opens without it, as do the events and
        // exams screens.
        val intent = Intent(this, Assignments::class.java)
        startActivity(intent)
    }

    fun newsfeeds(id:String){
        val intent = Intent(this, NewsFeedDetails::class.java)
        // Uses the "news_id" key that `NewsFeedDetails` reads in `onCreate`.
        intent.putExtra("news_id",id)
        startActivity(intent)
    }

    fun events(id:String){
        val intent = Intent(this, EventsActivity::class.java)
        startActivity(intent)
    }

    fun exams(id:String){
        val intent = Intent(this, ExamsActivity::class.java)
        startActivity(intent)
    }

    fun email(id:String){
        val intent = Intent(this, EmailDetails::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
    }

    fun splash(){
        val intent= Intent(this,Splash_screen::class.java)
        startActivity(intent)

    }
}
