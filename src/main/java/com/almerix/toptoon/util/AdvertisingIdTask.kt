package com.almerix.toptoon.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.almerix.toptoon.config.GlobalConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the advertising id off the main thread and saves it under "gaid" for every later reader.
 */
@Suppress("DEPRECATION")
open class AdvertisingIdTask(@SuppressLint("StaticFieldLeak") private val context: Context) :
  AsyncTask<Void, Void, String>() {
  override fun doInBackground(vararg params: Void?): String {
    val gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).id
    GlobalConfig.getInstance().putString("gaid", gaid)
    return gaid
  }
}
