package cyvodor.webschool

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import school.SchoolServer

import java.io.File
import java.io.FileOutputStream
import java.net.Socket
import java.net.URL

/**
 * The app's start: launches the manifest's launcher activity under Robolectric, follows it to the
 * first screen it opens, prints what that screen shows and writes a screenshot to target/app.png.
 * The school server's stand-in is started in-process unless one answers at the base URL.
 * Run: mvn test -Dtest=AppLauncher (not picked up by `mvn test`: its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Wschool.onCreate has already read base_url from resources.
        val base = URL(Wschool.base_URL)
        val server = try {
            // If something already accepts connections there, it is used; otherwise the test
            // server starts on that port.
            Socket(base.host, base.port).close()
            null
        } catch (e: Exception) {
            SchoolServer.start(base.port)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The manifest's launcher activity.
        var activity: Activity = start(intent)
        println("Launched ${activity.javaClass.name}")
        val next = shadowOf(activity).nextStartedActivity
        // Follows one hop only.
        if (next != null) activity = start(next)
        // Runs pending main-thread work so the screen is complete before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("First screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        // Needs a laid-out decor view; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory; target/ must exist.
        val png = File("target/app.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot ${png.absolutePath}")
        // Only a server started here is stopped.
        server?.stop()
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views are skipped along with their children.
        view.visibility != View.VISIBLE -> emptyList()
        // An empty field shows its hint in brackets instead, e.g. "[Password]".
        view is TextView -> listOf(view.text.toString().ifEmpty { "[${view.hint ?: ""}]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
