package com.almerix.toptoon

import android.content.DialogInterface
import android.os.Looper
import com.almerix.toptoon.google.re.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launcherShowsEnvironmentErrorWhoseButtonClosesTheApp() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()

    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals(activity.getString(R.string.err_env_app), shadowOf(dialog).message)
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isFinishing)
  }
}
