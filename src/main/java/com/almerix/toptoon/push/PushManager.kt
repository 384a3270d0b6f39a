package com.almerix.toptoon.push

import android.content.Context
import com.almerix.toptoon.config.GlobalConfig

/**
 * Keeps the push token in GlobalConfig, so that later starts send it without asking again.
 */
object PushManager {
  private const val KEY_TOKEN = "push_token"

  fun getToken(): String? {
    return GlobalConfig.getInstance().getString(KEY_TOKEN)
  }

  fun saveToken(context: Context, token: String) {
    GlobalConfig.getInstance().putString(KEY_TOKEN, token)
  }
}
