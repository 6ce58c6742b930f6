package tr.com.dradavio

import android.content.DialogInterface

internal object MainActivityOnCreateClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
