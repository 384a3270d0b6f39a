package com.almerix.toptoon

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.almerix.toptoon.google.re.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Not a test: the README's start command. Robolectric creates the Application that the manifest
 * names; this starts the launcher activity that the manifest names, as a tap on its icon does, and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(screen, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()

    println("application: ${app.javaClass.name}, screen: ${screen.name}")
    ShadowAlertDialog.getLatestAlertDialog()?.let {
      println("dialog: ${shadowOf(it).title}: ${shadowOf(it).message}")
    }
    println("main web view loaded: ${activity.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl }}")
  }
}
