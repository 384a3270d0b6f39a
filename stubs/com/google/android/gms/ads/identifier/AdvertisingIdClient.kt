// Stand-in for the advertising id client, an ad service that is not served here: the id is made on
// the device.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {
  class Info(val id: String)

  companion object {
    fun getAdvertisingIdInfo(context: Context): Info {
      return Info(UUID.randomUUID().toString())
    }
  }
}
