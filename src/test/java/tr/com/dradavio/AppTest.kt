/*
 * Checks app start under Robolectric: the application object sets its push options, the launched
 * activity loads the home address into its WebView with JavaScript and the MyHandler bridge, and
 * with no active network it shows a dialog and loads nothing. Every activity test goes through
 * launchApp, which idles the main looper, so dialogs and menus exist before the asserts run.
 */
package tr.com.dradavio

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startInitialisesPushNotifications() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ApplicationClass)
        // initialized is set only by Builder.init, so a non-null value shows the application ran
        // init during startup; the !! fails the test otherwise.
        val options = OneSignal.initialized!!
        assertSame(app, options.context)
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, options.inFocusDisplayOption)
        assertTrue(options.unsubscribeWhenNotificationsAreDisabled)
    }

    @Test
    fun onlineTheHomePageLoads() {
        val activity = launchApp()
        assertEquals(activity.getString(R.string.url_string), shadowOf(activity.page).lastLoadedUrl)
        assertTrue(activity.page.settings.javaScriptEnabled)
        assertTrue(shadowOf(activity.page).getJavascriptInterface("MyHandler") is JSHandler)
        // no Play services on this device: checkPlayServices shows its dialog in onCreate and onResume
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun offlineANoNetworkDialogShowsAndNothingLoads() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Set before launchApp so that the launch itself already sees no network.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launchApp()
        assertNull(shadowOf(activity.page).lastLoadedUrl)
        // single fails if no alert dialog, or more than one, has the no-network title; any other
        // dialogs in the list are ignored.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { shadowOf(it).title == activity.getString(R.string.str_no_network) }
        assertEquals(activity.getString(R.string.str_no_net_msg), shadowOf(dialog).message)
        // The button captioned str_tamam sits in the negative slot, and the next assert checks its
        // text.
        val ok = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(activity.getString(R.string.str_tamam), ok.text)
        ok.performClick()
        // The dialog closes through the main looper, so the looper has to run before isShowing
        // turns false.
        idleMainLooper()
        assertFalse(dialog.isShowing)
    }
}
