package com.almerix.toptoon.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the stack of live activities, oldest first, so that a swipe-back screen can find the one
 * beneath it.
 */
object SwipeBackActivityManager : Application.ActivityLifecycleCallbacks {
  private val activities = ArrayList<Activity>()

  fun init(application: Application) {
    application.registerActivityLifecycleCallbacks(this)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    activities.add(activity)
  }

  override fun onActivityDestroyed(activity: Activity) {
    activities.remove(activity)
  }

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
