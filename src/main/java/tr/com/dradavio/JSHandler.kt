package tr.com.dradavio

import android.webkit.JavascriptInterface

/**
 * Page JavaScript calls setResult on a WebView background thread, not the UI thread.
 */
class JSHandler(internal var parentActivity: MainActivity) {

    /**
     * Method Javascriptden Android uygulamaya gelen mesaj(kodu) isler ve istenen gorevi yerine getriri.
     */
    @JavascriptInterface
    fun setResult(strVal: String?, strID: String) {
        /**
         * Method javascriptCallFinished MainActivity icerisinde yer alir.
         */
        parentActivity.javascriptCallFinished(strVal, strID)
    }
}
