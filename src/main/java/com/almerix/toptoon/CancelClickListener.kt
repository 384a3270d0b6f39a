/*
 * Dialog button click listener whose click handler performs no action at all.
 */
package com.almerix.toptoon

import android.content.DialogInterface

internal class CancelClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
    // No action
  }
}
