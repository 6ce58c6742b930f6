/*
 * Dialog button listener that hands a fixed URI to whichever app can view it.
 */
package tr.com.dradavio

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

internal class OpenUriClickListener(private val client: MainActivity.MyWebViewClient, private val uri: Uri) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // The client's activity starts the viewer, and an unhandled URI throws
        // ActivityNotFoundException.
        client.mainActivity.startActivity(intent)
    }
}
