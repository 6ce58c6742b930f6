package tr.com.dradavio

import android.os.Looper
import android.view.Menu
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER intent, then its looper runs. */
fun launchApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // asSubclass throws ClassCastException if the manifest's launcher activity is not a
    // MainActivity.
    val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
    // setup() drives create, start and resume and makes the activity visible, as a real launch
    // would.
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    idleMainLooper()
    return activity
}

/** Runs what the main looper has due, and the next frames (the action bar's menu is built on one). */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

val MainActivity.page: WebView get() = findViewById(R.id.webView)

/** The options menu as the action bar shows it. */
val MainActivity.optionsMenu: Menu get() = findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
