/*
 * Long-click listener that consumes every long press, so no further long-click handling runs.
 */
package tr.com.dradavio

import android.view.View

internal object IgnoreLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        return true
    }
}
