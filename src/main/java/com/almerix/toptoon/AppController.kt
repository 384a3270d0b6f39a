/*
 * Sets up process-wide state when the app starts. It initializes GlobalConfig first, then stores a
 * version string in it, sorts the install into a PackageType by its package name, sets up logging
 * and SwipeBackActivityManager, and resets the service_stop flag. An inner lifecycle observer
 * keeps isForeground current through setForeground. updateBadgeCount uses getLauncherActivityName
 * to build its broadcast.
 */
package com.almerix.toptoon

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.core.content.pm.PackageInfoCompat
import com.almerix.toptoon.config.PackageType
import com.almerix.toptoon.manager.SwipeBackActivityManager
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

class AppController : Application() {
  /**
   * Only detectPackageType writes this, during onCreate, so it reads PACKAGE_TYPE_ORIGIN until
   * then.
   */
  var packageType: PackageType = PackageType.PACKAGE_TYPE_ORIGIN
    private set

  /**
   * Starts true, and the observer rewrites it on each process ON_START and ON_STOP.
   */
  private var isForeground = true

  private fun detectPackageType() {
    // The match must be exact, and any package name other than the two listed falls through to
    // PACKAGE_TYPE_ORIGIN.
    packageType = if (packageName == "com.almerix.toptoon.google.re") {
      PackageType.PACKAGE_TYPE_GOOGLE
    } else if (packageName == "com.toptooncomics.topviewer.tstore") {
      PackageType.PACKAGE_TYPE_ONESTORE
    } else {
      PackageType.PACKAGE_TYPE_ORIGIN
    }
  }

  /**
   * Asks the package manager for this package's MAIN/LAUNCHER activities and returns the first
   * one's class name, or an empty string when the query finds none.
   */
  fun getLauncherActivityName(): String {
    val filter = Intent(Intent.ACTION_MAIN)
    filter.addCategory(Intent.CATEGORY_LAUNCHER)
    filter.setPackage(packageName)
    val info = packageManager.queryIntentActivities(filter, 0)
    var cls = ""
    if (info.size > 0) {
      cls = info[0].activityInfo.name
    }
    return cls
  }

  /**
   * Maps the same two package names as detectPackageType to short labels, but it is computed again
   * on each read and does not look at packageType.
   */
  val storeName: String
    get() = if (packageName == "com.toptooncomics.topviewer.tstore") {
      "onestore"
    } else if (packageName == "com.almerix.toptoon.google.re") {
      "google"
    } else {
      "origin"
    }

  fun isGooglePackage(): Boolean {
    return packageName == "com.almerix.toptoon.google.re"
  }

  // Broadcasts the launcher badge count
  fun updateBadgeCount(count: Int) {
    val intent: Intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
      .apply {
        this.putExtra("badge_count_package_name", packageName)
        // This calls getLauncherActivityName, so every badge update runs a new package manager
        // query.
        this.putExtra("badge_count_class_name", getLauncherActivityName())
        this.putExtra("badge_count", count)
      }
    sendBroadcast(intent)
  }

  fun setForeground(foreground: Boolean) {
    isForeground = foreground
  }

  override fun onCreate() {
    super.onCreate()
    val packageName = applicationContext.packageName
    // This has to come before any GlobalConfig.getInstance call, both later in this method and in
    // BaseActivity.onResume, since getInstance throws IllegalStateException until initialize has
    // run.
    com.almerix.toptoon.config.GlobalConfig.initialize(this.applicationContext, packageName)
    val owner = ProcessLifecycleOwner.get()
    owner.lifecycle.addObserver(ApplicationObserver())

    try {
      val info = packageManager.getPackageInfo(packageName, 0)
      var version = ""
      // From API 28 the long version code is appended, so versionName "1.2" with code 15 gives
      // "1.2.15".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        version = info.versionName + "." + PackageInfoCompat.getLongVersionCode(info)
      } else {
        version = info.versionName.toString() + "." + info.versionCode.toString()
      }
      val config = com.almerix.toptoon.config.GlobalConfig.getInstance()
      config.putString("version", version)
    } catch (ex: PackageManager.NameNotFoundException) {
      ex.printStackTrace()
    }

    // 패키지 이름에 따라서 패키지 타입 설정
    detectPackageType()

    // Initialize log format strategy
    val formatStrategy = PrettyFormatStrategy.newBuilder()
      .showThreadInfo(true)
      .methodCount(1)
      .tag("APP_LOG")
      .build()
    SwipeBackActivityManager.init(this)
    Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
    val config = com.almerix.toptoon.config.GlobalConfig.getInstance()
    // This is cleared on every process start, so any earlier true value does not survive a
    // restart.
    config.putBoolean("service_stop", false)
  }

  // Lifecycle Observer
  inner class ApplicationObserver() :
    LifecycleObserver {
    /**
     * ProcessLifecycleOwner sends ON_STOP only once no activity of the process is started any
     * more.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
      Logger.d("APP IS BACKGROUND")
      setForeground(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
      Logger.d("APP IS FORGROUND")
      setForeground(true)
    }
  }
}
