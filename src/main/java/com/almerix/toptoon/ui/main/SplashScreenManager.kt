/*
 * Shows a non-cancelable splash dialog over an activity and later dismisses it, keeping a single
 * shared dialog in this singleton. showSplash picks a theme and calls showSplashDialog.
 * showSplashDialog weakly remembers the activity, so dismissSplash can be called without one. Both
 * showing and dismissing run on the activity's UI thread.
 */
package com.almerix.toptoon.ui.main

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.widget.LinearLayout
import com.almerix.toptoon.google.re.R
import java.lang.ref.WeakReference
import java.util.Random

object SplashScreenManager {
    private var dialog: Dialog? = null
    /**
     * Weak, so the manager does not keep a finished activity alive; dismissSplash falls back to it
     * when passed null.
     */
    private var activityRef: WeakReference<Activity>? = null

    private fun dismissOnUiThread(activity: Activity?) {
        activity?.runOnUiThread {
            if (dialog != null && dialog!!.isShowing) {
                // isDestroyed exists only from API 17, so older devices check isFinishing alone.
                val destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed
                if (!activity.isFinishing && !destroyed) {
                    dialog!!.dismiss()
                }

                // Cleared whenever the dialog was showing, even if dismiss was skipped, so a later
                // dismiss call does nothing more for it.
                dialog = null
            }
        }
    }

    fun dismissSplash(activity: Activity?) {
        val act = activity ?: activityRef?.get() ?: return
        dismissOnUiThread(act)
    }

    fun showSplashDialog(activity: Activity?, theme: Int) {
        activity?.let { act ->
            activityRef = WeakReference(act)
            act.runOnUiThread {
                if (!activity.isFinishing) {
                    // Each call creates a new dialog and overwrites the stored one, so
                    // dismissSplash reaches only the most recent dialog.
                    dialog = Dialog(activity, theme)
                    dialog!!.setContentView(R.layout.launch_screen)
                    dialog!!.setCancelable(false)

                    val splash = dialog!!.findViewById<LinearLayout>(R.id.splash)
                    val splashBg = arrayOf(R.drawable.splash_1, R.drawable.splash_2, R.drawable.splash_3,
                        R.drawable.splash_4, R.drawable.splash_5)
                    val random = Random()

                    // nextInt(5) yields 0 to 4, matching the five backgrounds; for example, index
                    // 2 shows splash_3.
                    val index = random.nextInt(5)
                    splash.setBackgroundResource(splashBg[index])

                    if (!dialog!!.isShowing) {
                        dialog!!.show()
                    }
                }
            }
        }
    }

    fun showSplash(activity: Activity, fullscreen: Boolean = false) {
        val theme = if (fullscreen) {
            R.style.SplashScreen_Fullscreen
        } else {
            R.style.SplashScreen_SplashTheme
        }

        showSplashDialog(activity, theme)
    }
}
