/*
 * Checks under Robolectric what AppController does at start and while in the foreground, and which
 * window flags BaseActivity sets. The start test builds the app once per package name and reads
 * back the type and store it picks. The foreground test resets ProcessLifecycleOwner's counters
 * before it starts an activity. The other tests read the badge broadcast and GlobalConfig values
 * directly. GlobalConfig is one shared instance, so a value written in one step is seen by the
 * next.
 */
package com.almerix.toptoon

import android.view.WindowManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.almerix.toptoon.base.BaseActivity
import com.almerix.toptoon.config.GlobalConfig
import com.almerix.toptoon.config.PackageType
import com.almerix.toptoon.manager.SwipeBackActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppControllerTest : AppTest() {
  /**
   * The cast throws ClassCastException if Robolectric's application is not an AppController.
   */
  private val app get() = RuntimeEnvironment.getApplication() as AppController

  @Test
  fun startSavesVersionResetsServiceStopAndSetsPackageType() {
    val config = GlobalConfig.getInstance()
    // Read before any onCreate of the loop runs, so the value comes from the application's own
    // start.
    assertEquals("1.0.1", config.getString("version"))
    config.putBoolean("service_stop", true)

    // Each triple holds a package name, the type it should map to and the store name. A package
    // outside the two known ones falls to the origin type.
    val builds = listOf(
      Triple("com.almerix.toptoon.google.re", PackageType.PACKAGE_TYPE_GOOGLE, "google"),
      Triple("com.toptooncomics.topviewer.tstore", PackageType.PACKAGE_TYPE_ONESTORE, "onestore"),
      Triple("com.example.other", PackageType.PACKAGE_TYPE_ORIGIN, "origin"))
    for ((packageName, type, store) in builds) {
      val build = appUnder(packageName).apply { onCreate() }
      assertEquals(type, build.packageType)
      assertEquals(store, build.storeName)
      // Only the Google type answers true.
      assertEquals(type == PackageType.PACKAGE_TYPE_GOOGLE, build.isGooglePackage())
    }
    // The flag was set to true above, so false here means an onCreate of the loop reset it.
    assertFalse(config.getBoolean("service_stop"))

    // The same list is read before and after the activity's life, so it shows the manager's live
    // stack.
    val stack = SwipeBackActivityManager.field("activities") as List<*>
    val controller = Robolectric.buildActivity(BaseActivity::class.java).create()
    assertTrue(stack.contains(controller.get()))
    controller.destroy()
    assertFalse(stack.contains(controller.get()))
  }

  @Test
  fun processStopAndStartFlipTheForegroundFlag() {
    // A device creates the manifest's providers at process start, Robolectric on first use. And
    // activities of earlier tests in this process were never stopped: count from none started.
    app.contentResolver.acquireContentProviderClient("${app.packageName}.lifecycle-process")
    // Zeroed counters, with pause and stop marked as sent, make the owner treat the next activity
    // start as the process's first, so it sends ON_START.
    ProcessLifecycleOwner.get().apply {
      setField("mStartedCounter", 0); setField("mResumedCounter", 0)
      setField("mPauseSent", true); setField("mStopSent", true)
    }
    val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
    assertEquals(true, app.field("isForeground"))

    controller.pause().stop()
    // The owner sends ON_STOP only after a delay following the last stop, so the clock moves a
    // second ahead before the flag is read.
    idle(Duration.ofSeconds(1))
    assertEquals(false, app.field("isForeground"))

    controller.start()
    idle()
    assertEquals(true, app.field("isForeground"))
  }

  @Test
  fun badgeCarriesPackageLauncherClassAndCount() {
    app.updateBadgeCount(3)

    // The last broadcast is the one updateBadgeCount just sent.
    val intent = shadowOf(app).broadcastIntents.last()
    assertEquals("android.intent.action.BADGE_COUNT_UPDATE", intent.action)
    assertEquals(app.packageName, intent.getStringExtra("badge_count_package_name"))
    assertEquals(MainActivity::class.java.name, intent.getStringExtra("badge_count_class_name"))
    assertEquals(3, intent.getIntExtra("badge_count", -1))
  }

  @Test
  fun baseActivityIsSecureAndKeepsScreenOnOnlyWhenAsked() {
    // Reads the window's flag bits; each check masks out one flag.
    val flags = { activity: BaseActivity -> activity.window.attributes.flags }
    val plain = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    assertTrue(flags(plain) and WindowManager.LayoutParams.FLAG_SECURE != 0)
    assertEquals(0, flags(plain) and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Only the activity built after this line sees the setting, so the first one stays without
    // FLAG_KEEP_SCREEN_ON.
    GlobalConfig.getInstance().putBoolean("screen_off_block", true)
    val kept = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    assertTrue(flags(kept) and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
  }

  @Test
  fun globalConfigReadsBackAtOnceAndMissingKeysAreEmpty() {
    val config = GlobalConfig.getInstance()
    // Missing keys read as false and as a string, not as null.
    assertFalse(config.getBoolean("missing"))
    assertEquals("", config.getString("missing"))

    config.putString("gaid", "id-1")
    config.putBoolean("is_debug", true)
    assertEquals("id-1", config.getString("gaid"))
    assertTrue(config.getBoolean("is_debug"))
  }
}
