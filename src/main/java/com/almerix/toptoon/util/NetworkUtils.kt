/*
 * Gives the device's IPv4 address as text for error reports. It reads the active network's link
 * addresses or the Wi-Fi connection, and returns "" when the manager has no link properties or no
 * connection info.
 */
package com.almerix.toptoon.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.Inet4Address

/**
 * Addresses for the error reports of the web views; "" when there is none.
 */
object NetworkUtils {
  fun getIpAddress(context: Context): String {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val addresses = manager.getLinkProperties(manager.activeNetwork)?.linkAddresses ?: return ""
    // IPv6 addresses are skipped; the first IPv4 one wins.
    return addresses.map { it.address }.firstOrNull { it is Inet4Address }?.hostAddress ?: ""
  }

  @Suppress("DEPRECATION")
  fun getWifiIpAddress(context: Context): String {
    val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ip = manager.connectionInfo?.ipAddress ?: return ""
    // The int holds the address low byte first, so 0x0100A8C0 prints as 192.168.0.1.
    return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
  }
}
