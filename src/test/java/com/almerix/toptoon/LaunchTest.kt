/*
 * Checks what MainActivity shows at launch under Robolectric. On the default build its checks end
 * in an environment error dialog. On the other store's build a splash dialog appears with one of
 * several backgrounds, and the splash timer dismisses it.
 */
package com.almerix.toptoon

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.CountDownTimer
import android.widget.LinearLayout
import com.almerix.toptoon.google.re.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {
  @Test
  fun launcherShowsEnvironmentErrorWhoseButtonClosesTheApp() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()

    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals(activity.getString(R.string.err_env_app), shadowOf(dialog).message)
    // The negative button of the error dialog closes the app.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    idle()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun otherStoreBuildShowsSplashThatTheTimerDismisses() {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    // The application is swapped before setup, so onCreate sees the other store's package.
    controller.get().setField("mApplication", appUnder("com.toptooncomics.topviewer.tstore"))
    val activity = controller.setup().get()
    idle()
    // The splash is the only shown dialog that is not an AlertDialog.
    val splash = ShadowDialog.getShownDialogs().single { it !is AlertDialog }
    assertTrue(splash.isShowing)
    val background = shadowOf(splash.findViewById<LinearLayout>(R.id.splash).background).createdFromResId
    // The background is one of five drawables, so the check accepts any of them.
    assertTrue(background in listOf(R.drawable.splash_1, R.drawable.splash_2, R.drawable.splash_3, R.drawable.splash_4, R.drawable.splash_5))

    // The checks stopped onCreate before the timer; start it as onCreate does behind them.
    val timer = activity.field("splashTimer") as CountDownTimer
    timer.start()
    // invokeFinish runs onFinish at once instead of waiting out the countdown.
    shadowOf(timer).invokeFinish()
    idle()
    assertFalse(splash.isShowing)
  }
}
