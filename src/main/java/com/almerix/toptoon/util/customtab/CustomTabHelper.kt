package com.almerix.toptoon.util.customtab

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a link in a custom tab of a browser that serves them, else hands it to the listener.
 */
object CustomTabHelper {
  interface CustomTabListener {
    fun openFallback(activity: Activity, uri: Uri)
  }

  fun launch(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, listener: CustomTabListener) {
    val packageName = CustomTabsClient.getPackageName(activity, null)
    if (packageName == null) {
      listener.openFallback(activity, uri)
    } else {
      customTabsIntent.intent.setPackage(packageName)
      customTabsIntent.launchUrl(activity, uri)
    }
  }
}
