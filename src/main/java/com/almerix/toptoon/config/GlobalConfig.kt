/*
 * Process-wide singleton that wraps one SharedPreferences file named after the package name given
 * to initialize. initialize builds the instance once under a class lock and returns it.
 * getInstance throws until that has happened. The getters return false or an empty string for
 * missing keys, and the puts commit through apply.
 */
package com.almerix.toptoon.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class GlobalConfig {
  private var context: Context? = null
  /**
   * Assigned only when initPreferences receives a non-null context.
   */
  private lateinit var sharedPreferences: SharedPreferences

  private fun initPreferences(context: Context?, packageName: String) {
    this.context = context
    context?.let {
      this.sharedPreferences = it.getSharedPreferences(packageName, Context.MODE_PRIVATE)
    }
  }

  fun getBoolean(keyName: String): Boolean {
    return this.sharedPreferences.getBoolean(keyName, false)
  }

  fun getString(keyName: String): String {
    return this.sharedPreferences.getString(keyName, "") ?: ""
  }

  fun putBoolean(keyName: String, value: Boolean) {
    val editor: SharedPreferences.Editor = sharedPreferences.edit()
    editor.putBoolean(keyName, value)
    // apply updates the in-memory values at once and writes to disk in the background, so a
    // following get already sees the new value.
    editor.apply()
  }

  fun putString(keyName: String, value: String) {
    val editor: SharedPreferences.Editor = sharedPreferences.edit()
    editor.putString(keyName, value)
    editor.apply()
  }

  companion object {
    @SuppressLint("StaticFieldLeak")
    private var instance: GlobalConfig? = null

    fun getInstance(): GlobalConfig {
      // Callers must make sure initialize has run first, as AppController.onCreate does.
      return instance ?: throw IllegalStateException("Must Initialize GlobalConfig before using appConfig")
    }

    private fun assignInstance(globalConfig: GlobalConfig) {
      instance = globalConfig
    }

    /**
     * Once an instance exists, later calls return it and ignore their context and packageName.
     */
    fun initialize(context: Context, packageName: String): GlobalConfig {
      if (instance == null) {
        synchronized(GlobalConfig::class.java) {
          if (instance == null) {
            val globalConfig = GlobalConfig().also {
              it.initPreferences(context, packageName)
            }
            assignInstance(globalConfig)
          }
        }
      }
      return instance!!
    }
  }
}
