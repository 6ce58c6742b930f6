/*
 * Dialog button listener that stops the current page load in the given WebView.
 */
package tr.com.dradavio

import android.content.DialogInterface
import android.webkit.WebView

internal class StopLoadingClickListener(private val view: WebView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        view.stopLoading()
    }
}
