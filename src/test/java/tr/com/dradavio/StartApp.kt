package tr.com.dradavio

import android.app.AlertDialog
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app the way Android does, with Robolectric as the device, and prints what a person
 * would see. Not part of the test run: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("application: " + RuntimeEnvironment.getApplication().javaClass.name)
        val activity = launchApp()
        println("web page: " + shadowOf(activity.page).lastLoadedUrl)
        for (dialog in ShadowDialog.getShownDialogs()) {
            // Empty titles or messages are dropped so a line never starts or ends with a colon.
            if (dialog is AlertDialog) println("dialog: " + listOf(shadowOf(dialog).title, shadowOf(dialog).message).filter { !it.isNullOrEmpty() }.joinToString(": "))
        }
        // The cast throws ClassCastException if the action bar's custom view is not a TextView.
        println("action bar: " + (activity.supportActionBar!!.customView as TextView).text)
        val menu = activity.optionsMenu
        // Items are listed in menu order, including ones shown as action-bar icons.
        println("menu: " + (0 until menu.size()).joinToString(", ") { menu.getItem(it).title })
    }
}
