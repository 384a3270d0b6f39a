package com.almerix.toptoon

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.almerix.toptoon.config.GlobalConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * GlobalConfig keeps its first preferences for the whole process, and Robolectric makes a new
 * application for each test: clearing it lets the next test's AppController set up its own.
 */
abstract class AppTest {
  @After
  fun clearGlobalConfig() {
    GlobalConfig::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  }
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
  override fun getUrl() = Uri.parse(url)
  override fun isForMainFrame() = mainFrame
  override fun isRedirect() = false
  override fun hasGesture() = true
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = mapOf<String, String>()
}

fun loadError(code: Int) = object : WebResourceError() {
  override fun getErrorCode() = code
  override fun getDescription() = "timeout"
}

fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Installs an app of another package whose activity takes the filter's intents. */
fun registerApp(name: String, filter: IntentFilter): ComponentName {
  val component = ComponentName(name, "$name.Main")
  shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(component)
  shadowOf(RuntimeEnvironment.getApplication().packageManager).addIntentFilterForActivity(component, filter)
  return component
}

/** An AppController under another package name, as another store build has. */
fun appUnder(packageName: String): AppController {
  val base = object : ContextWrapper(RuntimeEnvironment.getApplication().baseContext) {
    override fun getPackageName() = packageName
  }
  return AppController().apply { call("attachBaseContext", base as Context) }
}

fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

/**
 * Calls a private method: the tests begin behind the launcher checks, as the app's own calls.
 */
fun Any.call(name: String, vararg args: Any?): Any? {
  val method = generateSequence<Class<*>>(javaClass) { it.superclass }
    .flatMap { it.declaredMethods.asSequence() }
    .first { it.name == name && it.parameterCount == args.size }
  return method.apply { isAccessible = true }.invoke(this, *args)
}

private fun Any.declaredField(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
  .mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }.first().apply { isAccessible = true }

fun Any.field(name: String): Any? = declaredField(name).get(this)

fun Any.setField(name: String, value: Any?) = declaredField(name).set(this, value)

/** The app, bank and other scheme links of a page, as its web view routes them. */
fun assertLinksReachTheirIntents(route: (String) -> Boolean) {
  registerApp("com.example.store", IntentFilter(Intent.ACTION_VIEW).apply {
    addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market"); addDataScheme("ext")
  })
  val routes = listOf(
    "liivbank://pay?id=1" to (Intent.ACTION_VIEW to "liivbank://pay?id=1"),
    "intent://auth#Intent;scheme=tauthlink;package=com.kt.auth;end" to (Intent.ACTION_VIEW to "market://details?id=com.kt.auth"),
    "tel:0212345678" to (Intent.ACTION_DIAL to "tel:0212345678"),
    "mailto:help@comics.example" to (Intent.ACTION_SENDTO to "mailto:help@comics.example"),
    "market://details?id=com.example" to (Intent.ACTION_VIEW to "market://details?id=com.example"),
    "intent://scan#Intent;scheme=zxing;package=com.example.scan;end" to (Intent.ACTION_VIEW to "zxing://scan"),
    "ext://open" to (Intent.ACTION_VIEW to "ext://open"))
  for ((url, expected) in routes) {
    assertTrue(url, route(url))
    val intent = nextStarted()!!
    assertEquals(url, expected, intent.action to intent.dataString)
  }
  assertFalse(route("none://open"))
  assertNull(nextStarted())

  // An intent: link to an app that is not installed falls back to its store page.
  shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
  assertTrue(route("intent://scan#Intent;scheme=zxing;package=com.example.scan;end"))
  assertEquals("market://details?id=com.example.scan", nextStarted()!!.dataString)
  // With no phone or mail app, such a link is left unhandled and nothing crashes.
  for (url in listOf("tel:0212345678", "mailto:help@comics.example")) assertFalse(url, route(url))
}

fun <A : Activity> assertEachClosesWithResultOk(open: () -> ActivityController<A>, closes: List<(ActivityController<A>) -> Unit>) {
  for (close in closes) {
    val screen = open()
    close(screen)
    assertTrue(screen.get().isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).resultCode)
  }
}

fun assertJsAlertConfirms(web: WebView) {
  var confirmed = false
  assertTrue(shadowOf(web).webChromeClient.onJsAlert(web, "", "hello", JsResult { confirmed = it.result }))
  val dialog = ShadowAlertDialog.getLatestAlertDialog()
  assertEquals("hello", shadowOf(dialog).message)
  dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
  idle()
  assertTrue(confirmed)
}
