package tr.com.dradavio

import android.content.DialogInterface
import android.webkit.WebView

internal class MainActivityMyWebViewClientHandleUriClosure2 constructor(private val view: WebView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        view.stopLoading()
    }
}
