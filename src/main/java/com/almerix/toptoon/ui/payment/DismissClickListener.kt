/*
 * Dialog button listener that dismisses the dialog it was pressed in; a null dialog throws.
 */
package com.almerix.toptoon.ui.payment

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
