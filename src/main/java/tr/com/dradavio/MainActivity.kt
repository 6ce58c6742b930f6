/*
 * Hosts the web site named by a string resource in a portrait-only WebView, with JavaScript on, a
 * bridge object exposed to pages, a custom action bar and a share button. MyWebViewClient filters
 * each navigation: mail links open a chooser, the own scheme is swallowed, listed hosts load in
 * place, and any other link waits on a confirmation dialog. MyWebChromeClient turns page requests
 * for microphone or location into Android runtime permission requests. It parks the pending
 * request or callback in fields that onRequestPermissionsResult later resolves by request code.
 * Finished pages and values sent back through the bridge fill the shared fields postTitle, urlGUI
 * and postID.
 */
package tr.com.dradavio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import kotlinx.android.synthetic.main.activity_main.*

import java.net.MalformedURLException

class MainActivity : BaseActivity() {
    /**
     * Gives inner classes and dialog builders a handle to this activity, so they can use it as a
     * Context and as the target of permission requests.
     */
    internal val thisActivity: Activity = this
    /**
     * Request codes that onRequestPermissionsResult compares against to route each result; the two
     * values must differ.
     */
    internal val LBI_REQUEST_LOCATION = 1
    internal val LBI_REQUEST_MICROPHONE = 2
    /**
     * Holds the page's microphone request from onPermissionRequest until the runtime permission
     * result arrives; it is reset to null at the start of each new request.
     */
    internal var mMicrophoneRequest: PermissionRequest? = null
    /**
     * The origin and callback of a pending geolocation prompt, kept until
     * onRequestPermissionsResult answers it.
     */
    internal var mGeoLocationRequestOrigin: String? = null
    internal var mGeoLocationCallback: GeolocationPermissions.Callback? = null

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        // The Boolean result is ignored here; the check shows Play Services' own dialog when the
        // problem can be resolved by the user.
        checkPlayServices()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main)

        val URL_String = resources.getString(R.string.url_string)

        createHostsArray()
        createAssocArray()

        floatingShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shareURL()
            }
        })

        val mWebSettings = webView.settings
        mWebSettings.javaScriptEnabled = true
        mWebSettings.domStorageEnabled = true
        // File access is turned off, but JavaScript, DOM storage, database and app cache storage
        // are on for the site.
        mWebSettings.allowFileAccess = false
        mWebSettings.loadsImagesAutomatically = true
        mWebSettings.setGeolocationEnabled(true)
        mWebSettings.databaseEnabled = true
        mWebSettings.setAppCacheEnabled(true)
        // Safe Browsing can only be set from API 26 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebSettings.setSafeBrowsingEnabled(true)
        }

        webView.fitsSystemWindows = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.isScrollbarFadingEnabled = true
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()
        // Pages reach JSHandler as window.MyHandler; callDocumentGetMetaValue relies on this name
        // when it calls setResult.
        webView.addJavascriptInterface(JSHandler(this),"MyHandler")
        // Above API 19 the WebView draws on a hardware layer; API 19 and below fall back to
        // software.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        showActionBar()

        // When offline, no page is loaded, and a dialog that cannot be cancelled is shown instead.
        if(isOnline()) {
            try {
                webView.loadUrl(URL_String)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
        } else {
            val noNetworkTitle = resources.getString(R.string.str_no_network)
            val noNetworkMessage = resources.getString(R.string.str_no_net_msg)
            val okText = resources.getString(R.string.str_tamam)

            val builder= AlertDialog.Builder(thisActivity)
            builder
                .setTitle(noNetworkTitle)
                .setMessage(noNetworkMessage)
                .setCancelable(false)
                .setIcon(android.R.drawable.stat_notify_error)
                .setNegativeButton(okText, DismissClickListener)
            val alertDialog = builder.create()
            alertDialog.show()
        }

        webView.setOnLongClickListener(IgnoreLongClickListener)
    }

    /**
     * Only the first entry of grantResults is checked, and an empty array (request cancelled) is
     * treated as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == LBI_REQUEST_LOCATION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("alert", "ACCEPT !!!!!!!")
                // Arguments are origin, allow and retain, so a grant also lets the WebView
                // remember the decision for that origin.
                if (mGeoLocationCallback != null) mGeoLocationCallback!!.invoke(mGeoLocationRequestOrigin,true,true)
            }else{
                Log.d("alert", "DENIED !!!!!!!")
                if (mGeoLocationCallback != null) mGeoLocationCallback!!.invoke(mGeoLocationRequestOrigin,false,false)
            }
        } else if(requestCode == LBI_REQUEST_MICROPHONE){
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Log.d("AUDIO_CAPTURE", "ACCEPT !!!!!!!")
                // Grants every resource the page asked for in that request, not only audio.
                if (mMicrophoneRequest != null){mMicrophoneRequest!!.grant(mMicrophoneRequest!!.resources)}
            }else{
                Log.d("AUDIO_CAPTURE", "DENIED !!!!!!!")
                if (mMicrophoneRequest != null) {mMicrophoneRequest!!.deny()}
            }
        }
    }

    /**
     * Reads a meta tag's content in the page and hands it back asynchronously through
     * window.MyHandler.setResult, tagged with theMeta. For example, if assoc maps a key to "p",
     * the script reads document.querySelector('meta[property="p"]')['content'].
     */
    private fun callDocumentGetMetaValue(theMeta: String) {
        val strJscall =  "document.querySelector('meta[property=\"" + assoc.get(theMeta) + "\"]')['content']"
        webView.loadUrl("javascript:window.MyHandler.setResult("+strJscall+",'"+theMeta+"')")
    }

    /**
     * Hides a page element: by id when is_id is true, otherwise only the first element carrying
     * that class name.
     */
    private fun hideElement(view: WebView, theSelector: String, is_id: Boolean){
        if (is_id){
            view.loadUrl("javascript:(function() {document.getElementById(\"" + theSelector+ "\").style.display = \"none\";})();")
        }else{
            view.loadUrl("javascript:(function() {document.getElementsByClassName(\"" + theSelector+ "\")[0].style.display = \"none\";})();")
        }
    }

    /**
     * Receives a value read from the page and stores it by strID: title into postTitle, postid
     * into postID, url into urlGUI.
     */
    fun javascriptCallFinished(strVal: String?, strID: String) {
        var strValue = strVal
        // An empty string is turned into null, so empty and missing values both take the early
        // return below.
        if (strValue == null || strValue.length == 0) {
            strValue = null
        }
        // an empty or missing value leaves the value as it was
        strValue ?: return
        when(divID.valueOf(strID)) {
            divID.title -> postTitle = strValue
            divID.postid -> {
                postID = strValue
                Log.d("postid---->", strValue)
            }
            divID.url -> {
                urlGUI = strValue
                Log.d("url/urlGUI---->", strValue)
            }
        }
    }

    fun relodWebView(){
        webView.reload()
    }

    /**
     * Replaces the action bar's title and home icon with the actionbar_left layout; when there is
     * no support action bar, each call is skipped.
     */
    private fun showActionBar() {
        val inflater = LayoutInflater.from(thisActivity)
        val v = inflater.inflate(R.layout.actionbar_left, null, false)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
        actionBar?.setDisplayShowCustomEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.customView = v
    }

    /**
     * Back only steps through the WebView history; super is not called, so with no history the
     * press does nothing and the activity stays open.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    /**
     * Returns true only on SUCCESS. Otherwise it returns false, showing Google's error dialog with
     * request code 9000 when the error is user-resolvable.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show()
            }

            return false
        }

        return true
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Checked again on each resume, so the status is shown again when the user comes back from
        // elsewhere.
        checkPlayServices()
    }

    @SuppressLint("RestrictedApi")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    inner class MyWebChromeClient : WebChromeClient() {
        /**
         * Logs the alert and confirms it at once; returning true means no alert dialog appears.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            Log.d("alert", message)
            result.confirm()
            return true
        }

        /**
         * Only the first listed resource is examined, and only a request whose first resource is
         * audio capture is acted on.
         */
        override fun onPermissionRequest(request: PermissionRequest?) {
            mMicrophoneRequest = null
            Log.d("alert", "mMicrophoneRequest !!!!!!!")
            val resourceList = request!!.resources
            if(resourceList.size > 0){
                val value = resourceList[0]
                Log.d("value !!!", value.toString())
                when (value.toString()) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->{

                        mMicrophoneRequest = request
                        // Without RECORD_AUDIO, the app either explains first in a dialog whose OK
                        // asks for permission, or asks directly; either way the answer comes back
                        // under LBI_REQUEST_MICROPHONE.
                        if(ContextCompat.checkSelfPermission(thisActivity,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,Manifest.permission.RECORD_AUDIO)) {
                                Log.d("AUDIO_CAPTURE", "ALERT DIALOG !!!!!!!")

                                AlertDialog.Builder(thisActivity,R.style.MyDialogTheme)
                                    .setMessage(R.string.str_perm_microphone)
                                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                                        ActivityCompat.requestPermissions(
                                            thisActivity,
                                            arrayOf<String>(
                                                Manifest.permission.RECORD_AUDIO
                                            ),
                                            LBI_REQUEST_MICROPHONE
                                        )
                                    }
                                    .show()

                            } else {
                                Log.d("AUDIO_CAPTURE", "ASK ALLOW !!!!!!!")
                                ActivityCompat.requestPermissions(thisActivity, arrayOf<String>(Manifest.permission.RECORD_AUDIO), LBI_REQUEST_MICROPHONE)

                            }
                        }else{
                            // Permission already held, so the page's request is granted right
                            // away.
                            request.grant(request.resources)
                            Log.d("AUDIO_CAPTURE", "GRANTED !!!!!!!")
                        }
                    }
                }
            }

        }

        /**
         * Follows the same pattern as the microphone: stale state is cleared, and origin and
         * callback are stored before the permission is requested, so the result handler can answer
         * them.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            mGeoLocationRequestOrigin = null
            mGeoLocationCallback = null
            if (ContextCompat.checkSelfPermission(thisActivity,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("alert", "İZİN AL !!!!!!!")
                if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,Manifest.permission.ACCESS_FINE_LOCATION)) {
                    mGeoLocationRequestOrigin = origin
                    mGeoLocationCallback = callback
                    Log.d("alert", "ALERT DIALOG !!!!!!!")
                    AlertDialog.Builder(thisActivity,R.style.MyDialogTheme)
                        .setMessage(R.string.str_perm_location)
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            ActivityCompat.requestPermissions(
                                thisActivity,
                                arrayOf<String>(
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ),
                                LBI_REQUEST_LOCATION
                            )
                        }
                        .show()

                } else {
                    mGeoLocationRequestOrigin = origin
                    mGeoLocationCallback = callback
                    ActivityCompat.requestPermissions(thisActivity, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION), LBI_REQUEST_LOCATION)

                }
            }else{
                Log.d("alert", "OK !!!!!!!")
                // Location permission is already held, so the origin is allowed and the choice
                // retained.
                callback!!.invoke(origin, true, true)
            }
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        internal val mainActivity: MainActivity = this@MainActivity
        /**
         * Looked up when the client is constructed, so the client must be created after
         * setContentView has inflated the layout.
         */
        private val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            thisActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // block touches while the page is loading
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            // Kept visible until onPageFinished hides it and lifts the touch block.
            progressBar.visibility = View.VISIBLE
        }
        override fun onPageFinished(view: WebView, url: String) {
            progressBar.visibility = View.GONE
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            val uri = Uri.parse(url)
            webviewURL = url
            if (uri.fragment == null && url != "about:blank") {
                urlGUI = view.url.toString()
                postTitle = view.title
                // Lifts the element with id s_top to 80px above the bottom of the page.
                view.loadUrl("javascript:(function() {document.getElementById(\"s_top\").style.bottom = \"80px\";})();")
                hideElement(view, "video_container", false)
                hideElement(view, "bottom-danger", false)
            }
            thisActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        /**
         * The String overload serves older API levels and the WebResourceRequest overload newer
         * ones; both go through handleUri.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url:String): Boolean {
            val uri = Uri.parse(url)
            return handleUri(view, uri)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            return handleUri(view, uri)
        }

        /**
         * Returning true keeps the WebView from loading the URI, and false lets it load. The
         * checks run in order: mail prefix, own scheme, allowed host, and finally a dialog.
         */
        private fun handleUri(view: WebView, theURI: Uri): Boolean {
            val host = theURI.host
            val uriStr = theURI.toString()

            if (uriStr.startsWith(mailProtocol)) {
                val intent = Intent(Intent.ACTION_SENDTO, theURI)
                startActivity(Intent.createChooser(intent, resources.getString(R.string.str_send_email)))
                return true
            }

            val scheme = theURI.scheme
            // Links in the app's own scheme are consumed with no action.
            if (scheme == ownProtocol){
                return true
            }

            // Host matching is exact, so a subdomain not in theHosts falls through to the dialog.
            if (host != null && theHosts.contains(host)) {
                return false
            }

            val dialogTitle = resources.getString(R.string.str_dialog_title)
            val dialogText = resources.getString(R.string.str_dialog_text)
            AlertDialog.Builder(thisActivity,R.style.MyDialogTheme)
                .setTitle(dialogTitle)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.yes, OpenUriClickListener(this, theURI))
                .setNegativeButton(android.R.string.no,  StopLoadingClickListener(view))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
            // Loading is held back while the dialog is open; what happens next is left to the
            // listener of the button the user taps.
            return true
        }
    }
}
