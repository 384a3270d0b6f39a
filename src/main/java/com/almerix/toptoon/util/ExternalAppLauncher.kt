package com.almerix.toptoon.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Checks and values shared by the web views when a page hands a link to another app.
 */
object ExternalAppLauncher {
  private val appLinks = listOf("tauthlink", "liivbank://", "supertoss://", "ktauthexternalcall", "upluscorporation")

  fun createTransactionId(uuid: String): String {
    return uuid.replace("-", "")
  }

  fun buildRedirect(url: String): String {
    return Uri.encode(url)
  }

  /**
   * True for the bank and identity-check apps' links, which are started as intents.
   */
  fun isExternalUrl(url: String): Boolean {
    return appLinks.any { url.contains(it) }
  }

  fun canHandle(context: Context, intent: Intent): Boolean {
    return context.packageManager.resolveActivity(intent, 0) != null
  }
}
