/*
 * Dialog button listener that dismisses the clicked dialog, requiring a non-null dialog.
 */
package com.almerix.toptoon

import android.content.DialogInterface

internal class DismissClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
    dialog!!.dismiss()
  }
}
