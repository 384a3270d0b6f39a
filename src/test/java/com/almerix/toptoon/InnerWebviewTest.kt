/*
 * Drives InnerWebview, the popup screen, under Robolectric with its page URL in the "url" extra.
 * Tests reach the PopupWebView through its view id and route links by calling its WebViewClient
 * directly, then read what was loaded or started. They cover the secure window, every way to
 * close, the Toss link, the JavaScript bridge and load errors.
 */
package com.almerix.toptoon

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebSettings
import android.widget.ImageButton
import com.almerix.toptoon.config.GlobalConfig
import com.almerix.toptoon.ui.popup.InnerWebview
import com.almerix.toptoon.ui.popup.PopupWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class InnerWebviewTest : AppTest() {
  /**
   * A back key press, down only, as the close and history checks send it.
   */
  private val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

  /** Started as MainActivity starts it. */
  private fun open(url: String? = "https://comics.example/popup/1"): ActivityController<InnerWebview> {
    val intent = Intent(RuntimeEnvironment.getApplication(), InnerWebview::class.java).putExtra("url", url)
    return Robolectric.buildActivity(InnerWebview::class.java, intent).setup()
  }

  private val ActivityController<InnerWebview>.web get() = get().findViewById<PopupWebView>(ViewIds.popupWebView)

  /**
   * True means the client took the link itself and the web view does not load it.
   */
  private fun ActivityController<InnerWebview>.route(url: String) =
    web.webViewClient.shouldOverrideUrlLoading(web, request(url))

  @Test
  fun loadsTheUrlExtraOnASecureScreenAndClosesWithoutOne() {
    val popup = open()
    assertEquals("https://comics.example/popup/1", shadowOf(popup.web).lastLoadedUrl)
    assertTrue(popup.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, popup.web.settings.mixedContentMode)
    // A null url extra makes the screen finish at once.
    assertTrue(open(null).get().isFinishing)
  }

  @Test
  fun everyCloseEndsWithResultOk() {
    // Each lambda closes a fresh screen one way: the button, the back key with no history, either
    // close deep link, or the page's close scheme.
    val closes = listOf<(ActivityController<InnerWebview>) -> Unit>(
      { it.get().findViewById<ImageButton>(ViewIds.popupCloseButton).performClick() },
      { it.get().onKeyDown(KeyEvent.KEYCODE_BACK, back) },
      { it.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("toptoon://close"))) },
      { it.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("toptoongoogle://close"))) },
      { it.route("webcomic://close") })
    assertEachClosesWithResultOk(::open, closes)

    val popup = open()
    // With two history entries the back key goes back one page and the screen stays open.
    shadowOf(popup.web).pushEntryToHistory("https://comics.example/popup/1")
    shadowOf(popup.web).pushEntryToHistory("https://comics.example/popup/2")
    assertTrue(popup.get().onKeyDown(KeyEvent.KEYCODE_BACK, back))
    assertEquals(1, shadowOf(popup.web).goBackInvocations)
    assertFalse(popup.get().isFinishing)
  }

  @Test
  fun tossLinkOpensTheTossAppElseItsStorePage() {
    val popup = open()
    // With no app answering for the Toss package, the link opens that package's store page.
    assertTrue(popup.route("supertoss://send?amount=1000"))
    assertEquals("market://details?id=viva.republica.toss", nextStarted()!!.dataString)

    // A launcher activity registered for the package makes the same link start the Toss app, with
    // the link as the intent's data.
    registerApp("viva.republica.toss", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    assertTrue(popup.route("supertoss://send?amount=1000"))
    val toss = nextStarted()!!
    assertEquals("viva.republica.toss", toss.component!!.packageName)
    assertEquals("supertoss://send?amount=1000", toss.dataString)
  }

  @Test
  fun bridgeGivesDeviceIdSetsBadgeAndLinksReachTheirIntents() {
    GlobalConfig.getInstance().putString("gaid", "gaid-2")
    val popup = open()
    // The bridge is the object the page sees under the name "android".
    val bridge = shadowOf(popup.web).getJavascriptInterface("android") as PopupWebView.JavascriptBridge
    assertEquals("gaid-2", bridge.deviceId)
    bridge.setBadgeCount(4)
    assertEquals(4, shadowOf(popup.get().application).broadcastIntents.last().getIntExtra("badge_count", -1))

    assertLinksReachTheirIntents { popup.route(it) }
    // Plain https links are left to the web view, so route returns false.
    assertFalse(popup.route("https://comics.example/next"))
  }

  @Test
  fun loadErrorOpensTheNotFoundPageAndJsAlertConfirms() {
    val popup = open()
    // Error -2 on the main frame and any error on a subresource leave the page as it was. Only -8
    // on the main frame opens the not-found page, which carries the encoded failing URL, the code
    // and the description.
    popup.web.webViewClient.onReceivedError(popup.web, request("https://comics.example/p"), loadError(-2))
    popup.web.webViewClient.onReceivedError(popup.web, request("https://comics.example/p", mainFrame = false), loadError(-8))
    assertEquals("https://comics.example/popup/1", shadowOf(popup.web).lastLoadedUrl)
    popup.web.webViewClient.onReceivedError(popup.web, request("https://comics.example/p"), loadError(-8))
    assertEquals("file:///android_asset/www/page_not_found.html?failingUrl=https%3A%2F%2Fcomics.example%2Fp" +
      "&errorCode=-8&description=timeout", shadowOf(popup.web).lastLoadedUrl)

    assertJsAlertConfirms(popup.web)
  }
}
