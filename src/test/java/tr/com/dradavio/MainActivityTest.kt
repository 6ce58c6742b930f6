/*
 * Drives MainActivity through its views and through the WebView's two clients, which the tests
 * call by hand because Robolectric's WebView does not run them. The tests cover the category and
 * city menus, sharing, link routing, the page-load state, the JS bridge, permission prompts and
 * the back key. Each test starts a new activity in start. State the activity keeps, such as the
 * address, title and postID, is read back through the intent that the share button starts.
 * Permission answers go back through the activity that the request starts for a result.
 */
package tr.com.dradavio

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var home: String

    @Before
    fun start() {
        activity = launchApp()
        // Every menu path is appended to this, e.g. the sports item must load home + nav_spor.
        home = string(R.string.url_string)
    }

    private fun string(id: Int) = activity.getString(id)
    private fun loaded() = shadowOf(activity.page).lastLoadedUrl
    /**
     * A getter, so it re-reads whichever client the activity has installed on the page.
     */
    private val client get() = shadowOf(activity.page).webViewClient
    private val chromeClient get() = shadowOf(activity.page).webChromeClient

    /** The intent of the chooser that the app started last, whose caption is [title]. */
    private fun chosen(title: Int): Intent {
        // nextStartedActivity removes the intent it returns, so each call sees the next started
        // activity, and a second chooser needs a second start.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(string(title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Taps the share button and returns what the chooser shares. */
    private fun shared(): Intent {
        activity.findViewById<View>(R.id.floatingShare).performClick()
        val send = chosen(R.string.cpt_share)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        return send
    }

    /** The page is told to load [url] and finishes loading it. */
    private fun finishLoading(url: String) {
        activity.page.loadUrl(url)
        // loadUrl comes first, so the WebView already reports url as its address when the
        // activity's client handles the finish.
        client.onPageFinished(activity.page, url)
    }

    @Test
    fun categoryMenuLoadsEachCategoryAndReloads() {
        for ((item, path) in listOf(R.id.menu_yemeicme to R.string.nav_yemeicme, R.id.menu_spor to R.string.nav_spor,
                R.id.menu_tum_kategoriler to R.string.nav_tum_kategoriler)) {
            // performIdentifierAction returns true only when the item was handled.
            assertTrue(activity.optionsMenu.performIdentifierAction(item, 0))
            assertEquals(home + string(path), loaded())
        }
        activity.optionsMenu.performIdentifierAction(R.id.wvReload, 0)
        // Reload loads no new address, so it is counted rather than read from loaded(); the
        // category items only loaded URLs, so the count is exactly 1.
        assertEquals(1, shadowOf(activity.page).reloadInvocations)
    }

    @Test
    fun cityMenuOpensOnItsActionBarViewAndLoadsEachCity() {
        activity.optionsMenu.performIdentifierAction(R.id.menu_popUp, 0)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // mAnchor is PopupMenu's private anchor field, read by reflection to show the popup hangs
        // off the action-bar view of the menu_popUp item.
        assertSame(activity.findViewById(R.id.menu_popUp), ReflectionHelpers.getField(popup, "mAnchor"))
        val caption = popup.menu.findItem(R.id.pop_menu_caption).title as Spanned
        assertEquals(string(R.string.pop_menu_caption), caption.toString())
        // single requires exactly one span of each kind over the whole caption.
        assertEquals(Color.RED, caption.getSpans(0, caption.length, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals(Typeface.BOLD, caption.getSpans(0, caption.length, StyleSpan::class.java).single().style)
        for ((item, path) in listOf(R.id.pop_izmir to R.string.nav_izmir, R.id.pop_mugla to R.string.nav_mugla,
                R.id.pop_menu_caption to R.string.nav_tum_iller, R.id.pop_tum_iller to R.string.nav_tum_iller)) {
            // Resetting to home first means a pick that loads nothing leaves home, not the
            // previous city, so it cannot pass by accident.
            activity.page.loadUrl(home)
            popup.menu.performIdentifierAction(item, 0)
            assertEquals(home + string(path), loaded())
        }
    }

    @Test
    fun shareSendsThePageAddressAndItsTitleWhenThereIsOne() {
        // Before any page has finished there is no title, so no subject is sent.
        assertFalse(shared().hasExtra(Intent.EXTRA_SUBJECT))
        val url = home + string(R.string.nav_bursa)
        finishLoading(url)
        val send = shared()
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT))
        // Robolectric's WebView gives its address as the page title
        assertEquals(url, send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun tvOpensTheTvPage() {
        // The action bar's custom view is the TV caption; a tap must start ACTION_VIEW on url_tv.
        activity.supportActionBar!!.customView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(string(R.string.url_tv)), intent.data)
    }

    /** The WebView asks its client whether to leave [url] to the app. */
    private fun route(url: String, view: WebView = activity.page) = client.shouldOverrideUrlLoading(view, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun linksAreRoutedByTheirSchemeAndHost() {
        assertTrue(route("mailto:bilgi@dradavio.com.tr"))
        val sendTo = chosen(R.string.str_send_email)
        assertEquals(Intent.ACTION_SENDTO, sendTo.action)
        assertEquals("mailto:bilgi@dradavio.com.tr", sendTo.dataString)

        // An android: link is handled in the app and starts no activity.
        assertTrue(route("android:geri"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Links to the site's own host, with or without www, return false and so stay in the
        // WebView.
        assertFalse(route("https://" + string(R.string.url_host) + "/iller/"))
        assertFalse(route("https://" + string(R.string.url_host_www) + "/tv/"))

        // Any other host is held back behind a confirmation dialog; the positive button hands the
        // address to an outside viewer.
        assertTrue(route("https://example.org/yol"))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(string(R.string.str_dialog_title), shadowOf(ask).title)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://example.org/yol", outside.dataString)

        var stopped = false
        // Records stopLoading, to show the negative answer stops the WebView passed to the client,
        // not activity.page.
        val loading = object : WebView(activity) {
            override fun stopLoading() { stopped = true }
        }
        assertTrue(route("https://example.org/", loading))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMainLooper()
        assertTrue(stopped)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageLoadingShowsTheBarBlocksTouchesAndTakesTheAddress() {
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // A lambda, so the window flags are read at each call.
        val touchesBlocked = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0 }
        val url = home + string(R.string.nav_antalya)
        client.onPageStarted(activity.page, url, null)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(touchesBlocked())
        finishLoading(url)
        assertEquals(View.GONE, bar.visibility)
        assertFalse(touchesBlocked())
        // After the finish the client loads a further URL containing this text, so loaded() no
        // longer equals url.
        assertTrue(loaded()!!.contains("bottom-danger"))
        assertEquals(url, shared().getStringExtra(Intent.EXTRA_TEXT))
        // A fragment of the same page and about:blank finish loading but do not replace the
        // address that is shared.
        for (notTaken in listOf("$url#yorumlar", "about:blank")) {
            finishLoading(notTaken)
            assertEquals(notTaken, loaded())
            assertEquals(url, shared().getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun jsBridgeSetsTitleUrlAndPostId() {
        val bridge = shadowOf(activity.page).getJavascriptInterface("MyHandler") as JSHandler
        // The second argument picks what the first sets: title, url or postid.
        bridge.setResult("Antalya Rehberi", "title")
        bridge.setResult(home + "rehber/42/", "url")
        bridge.setResult("42", "postid")
        // a page without the meta tag gives an empty or null value, which leaves the last one
        bridge.setResult("", "title")
        bridge.setResult(null, "postid")
        assertEquals("42", activity.postID)
        val send = shared()
        assertEquals(home + "rehber/42/", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Antalya Rehberi", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    /**
     * Records whether the activity grants or denies; it asks for audio capture, and the test
     * expects the activity to treat that as RECORD_AUDIO.
     */
    private class PageRequest : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://www.dradavio.com.tr/")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    /** The system's permission screen, asked for [permission], answers with [result]. */
    private fun systemAnswers(permission: String, result: Int) {
        // Robolectric shows a permission request as an activity started for a result;
        // receiveResult returns the answer as that result, as the system does.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(permission), asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    @Test
    fun microphoneRequestAsksTheSystemUnlessTheAppHoldsThePermission() {
        val permission = Manifest.permission.RECORD_AUDIO
        val request = PageRequest()
        // Nothing is held and no rationale is due, so the system is asked at once.
        chromeClient.onPermissionRequest(request)
        systemAnswers(permission, PackageManager.PERMISSION_GRANTED)
        assertEquals("granted", request.answer)

        val refused = PageRequest()
        // With the rationale flag set, the microphone message comes first, and only its positive
        // button asks the system.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        chromeClient.onPermissionRequest(refused)
        val rationale = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(string(R.string.str_perm_microphone), shadowOf(rationale).message)
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        systemAnswers(permission, PackageManager.PERMISSION_DENIED)
        assertEquals("denied", refused.answer)

        // Once the permission is held, the request is granted at once and no system screen is
        // started.
        shadowOf(activity.application).grantPermissions(permission)
        val held = PageRequest()
        chromeClient.onPermissionRequest(held)
        assertEquals("granted", held.answer)
    }

    @Test
    fun geolocationPromptAsksTheSystemUnlessTheAppHoldsThePermission() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        val answers = mutableListOf<Boolean>()
        // Each answer is checked against the page's origin and appended, so the order of the
        // prompts is kept.
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> assertEquals(home, origin); answers += allow }
        chromeClient.onGeolocationPermissionsShowPrompt(home, callback)
        systemAnswers(permission, PackageManager.PERMISSION_DENIED)
        chromeClient.onGeolocationPermissionsShowPrompt(home, callback)
        systemAnswers(permission, PackageManager.PERMISSION_GRANTED)
        shadowOf(activity.application).grantPermissions(permission)
        chromeClient.onGeolocationPermissionsShowPrompt(home, callback)
        // Denied by the system, granted by the system, then granted because the permission is
        // held.
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun backGoesBackInThePageHistoryAlertsAreConfirmedLongPressDoesNothing() {
        // A whole press, key down then key up.
        val pressBack = {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        shadowOf(activity.page).setCanGoBack(true)
        pressBack()
        assertEquals(1, shadowOf(activity.page).goBackInvocations)
        shadowOf(activity.page).setCanGoBack(false)
        pressBack()
        // With no history, back neither goes back again nor finishes the activity.
        assertEquals(1, shadowOf(activity.page).goBackInvocations)
        assertFalse(activity.isFinishing)

        var confirmed: Boolean? = null
        // The JsResult receives confirm or cancel, and it.result is true only after a confirm.
        val result = JsResult { confirmed = it.result }
        assertTrue(chromeClient.onJsAlert(activity.page, home, "Merhaba", result))
        assertEquals(true, confirmed)

        // Robolectric's WebView has no Chromium to hand the long press to its listener
        assertTrue(shadowOf(activity.page).onLongClickListener.onLongClick(activity.page))
    }
}
