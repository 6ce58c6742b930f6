package tr.com.dradavio

import android.view.View

internal object MainActivityOnCreateClosure3 : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        return true
    }
}
