/*
 * Checks MainActivity's main web view under Robolectric. It covers the first load, the JavaScript
 * bridge, how shouldOverrideUrlLoading routes site, popup, login and app links, the popup's
 * result, deep links, the launch URL, the back key and load errors. Tests route a link by calling
 * the WebViewClient directly, then read the last loaded URL, the next started intent or a dialog.
 */
package com.almerix.toptoon

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Browser
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import com.almerix.toptoon.config.GlobalConfig
import com.almerix.toptoon.google.re.R
import com.almerix.toptoon.network.ApiConfig
import com.almerix.toptoon.push.PushManager
import com.almerix.toptoon.ui.main.CustomWebView
import com.almerix.toptoon.ui.popup.InnerWebview
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The root and signature checks stop MainActivity.onCreate under Robolectric; each test begins
 * behind them, with the bridge and the first load set going by MainActivity's own methods.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
  /**
   * Replaced when a test calls start() again, so later reads go to the newest activity.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  private val web get() = activity.findViewById<CustomWebView>(R.id.webView)
  private val lastUrl get() = shadowOf(web).lastLoadedUrl
  private val startUrl get() = activity.field("startUrl") as String
  private val bridge get() = shadowOf(web).getJavascriptInterface("android") as CustomWebView.JsBridge

  @Before
  fun startBehindChecks() {
    // Every AsyncTask runs at once on the calling thread, so work such as saving the advertising
    // id is done before the test reads it.
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    controller = start()
  }

  private fun start(): ActivityController<MainActivity> {
    val started = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Both are called by name, with the bridge set before the first load.
    started.get().call("setupBridge")
    started.get().call("reloadOrInit")
    // Lets posted work run before the test reads the web view.
    idle()
    return started
  }

  /**
   * True means the client handled the link and the web view does not load it.
   */
  private fun route(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, request(url))

  @Test
  fun firstLoadSavesTokenAndAdvertisingIdAndLoadsStartUrl() {
    val gaid = GlobalConfig.getInstance().getString("gaid")
    val token = PushManager.getToken()!!
    assertTrue(gaid.isNotEmpty() && token.isNotEmpty())
    assertEquals(startUrl, lastUrl)
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    // The start URL carries the package, the version, the advertising id, a numeric timestamp and
    // the push token, in that order.
    assertTrue(startUrl, startUrl.matches(Regex(
      "https://comics\\.example/app/initialize\\?package=com\\.almerix\\.toptoon\\.google&ver=1\\.0\\.1" +
        "&gaid=$gaid&timestamp=\\d+&fcmToken=$token")))

    // What onCreate does with the extra isDebug=true; the next start takes both ids from GlobalConfig.
    GlobalConfig.getInstance().putBoolean("is_debug", true)
    // A second start after is_debug is set loads initialize_dev with the same ids.
    controller = start()
    assertTrue(lastUrl.startsWith("https://comics.example/app/initialize_dev?package=com.almerix.toptoon.google&ver="))
    assertTrue(lastUrl.contains("&gaid=$gaid&") && lastUrl.endsWith("&fcmToken=$token"))
  }

  @Test
  fun jsBridgeGivesDeviceIdShowsErrorRefreshesAndSetsBadge() {
    assertEquals(GlobalConfig.getInstance().getString("gaid"), bridge.getDeviceId())

    // The failing URL, the code and the description are read from this URL's query and shown
    // decoded in the report dialog.
    bridge.openErrorModal("file:///x?failingUrl=https%3A%2F%2Fcomics.example%2Fa&errorCode=-8&description=timeout")
    idle()
    val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    assertEquals(activity.getString(R.string.error_detail_report), dialog.title)
    assertEquals("error code : -8\n\nmessage : timeout\n\nfailUrl : https://comics.example/a", dialog.message)

    bridge.refresh("https://comics.example/new")
    assertEquals("https://comics.example/new", lastUrl)
    // Finishing the refreshed page clears the history, so back no longer reaches pages from before
    // the refresh.
    web.webViewClient.onPageFinished(web, "https://comics.example/new")
    assertTrue(shadowOf(web).wasClearHistoryCalled())

    bridge.setBadgeCount(7)
    assertEquals(7, shadowOf(activity.application).broadcastIntents.last().getIntExtra("badge_count", -1))
  }

  @Test
  fun siteRoutesOpenPopupsRestoreSessionAndReloadWithoutPackageCookie() {
    // A reserve_k of iwb or iwv opens the link in InnerWebview, with the link as its url extra.
    for (url in listOf("https://comics.example/event?reserve_k=iwb", "https://comics.example/coin?reserve_k=iwv")) {
      assertTrue(route(url))
      val popup = nextStarted()!!
      assertEquals(InnerWebview::class.java.name, popup.component!!.className)
      assertEquals(url, popup.getStringExtra("url"))
    }

    // A reserve_k equal to the app version makes the view load restore_session. The link is also
    // kept as the redirect of the next popup.
    val session = "https://comics.example/viewer/7?reserve_k=1.0.1"
    assertFalse(route(session))
    assertEquals("https://comics.example/restore_session", lastUrl)
    // A jobid link opens a popup. Its URL adds the 32-hex transaction id and the encoded session
    // link kept above.
    assertFalse(route("https://comics.example/popup?jobid=42"))
    val tid = activity.field("transactionId") as String
    assertTrue(tid.matches(Regex("[0-9a-f]{32}")))
    assertEquals("https://comics.example/popup?jobid=42&tid=$tid&redirect=${Uri.encode(session)}",
      nextStarted()!!.getStringExtra("url"))
    // While the popup is open the web view's stop flag is set and any link returns true, so the
    // test clears it.
    assertTrue(route("https://comics.example/anything"))
    web.stop = false

    // Without a package cookie the mypage link reloads the start URL with the link as an encoded
    // redirect. Once the cookie holds package=google, the link loads as it is.
    CookieManager.getInstance().setCookie("https://comics.example", "session=1")
    assertTrue(route("https://comics.example/mypage?tab=2&page=3"))
    assertEquals("$startUrl&redirect=${Uri.encode("https://comics.example/mypage?tab=2&page=3")}", lastUrl)
    CookieManager.getInstance().setCookie("https://comics.example", "package=google")
    assertFalse(route("https://comics.example/mypage"))
  }

  @Test
  fun facebookLoginOpensBrowserLogin() {
    // The facebook login link becomes a browser intent to the same path with store=google and a
    // dlAppLogin redirect that wraps the original redirect. The application id extra lets the
    // browser reuse one tab for this app.
    assertFalse(route("https://comics.example/login/facebook/?redirect=/mypage"))
    val login = nextStarted()!!
    assertEquals(Intent.ACTION_VIEW, login.action)
    assertEquals("https://comics.example/login/facebook?store=google&redirect=" +
      Uri.encode("/download/dlAppLogin?store=google&redirect=/mypage"), login.dataString)
    assertEquals(activity.packageName, login.getStringExtra(Browser.EXTRA_APPLICATION_ID))

    web.stop = false
    // Without a redirect parameter, the inner redirect ends at store=google.
    route("https://comics.example/login/facebook/")
    assertEquals("https://comics.example/login/facebook?store=google&redirect=" +
      Uri.encode("/download/dlAppLogin?store=google"), nextStarted()!!.dataString)
  }

  @Test
  fun appLinksAndOtherSchemesReachTheirIntents() {
    assertLinksReachTheirIntents(this::route)
  }

  @Test
  fun popupResultLooksUpTheTaskAndLoadsItsRedirect() {
    // Retrofit answers on the main thread on Android, which it tells by the VM's name.
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    Class.forName("retrofit2.Platform", true, ApiConfig::class.java.classLoader)
    System.setProperty("java.vm.name", vm)
    // The static baseUrl is swapped for the mock server's URL and restored in finally, so other
    // tests keep the site URL.
    val baseUrl = ApiConfig::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }
    val siteUrl = baseUrl.get(null)
    try {
      MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"redirect_url":"https://comics.example/done?a=1&b=2"}"""))
        server.start()
        baseUrl.set(null, server.url("/").toString())
        route("https://comics.example/popup?jobid=42")
        val tid = activity.field("transactionId") as String

        // RESULT_OK from the popup makes the activity POST the saved tid to api/taskLookup.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, null)
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/taskLookup", request.path)
        assertEquals("tid=$tid", request.body.readUtf8())
        val expected = "$startUrl&redirect=${Uri.encode("https://comics.example/done?a=1&b=2")}"
        // The answer comes back on another thread, so the loop idles and polls for up to about
        // five seconds until the redirect is loaded.
        for (i in 1..50) {
          idle()
          if (lastUrl == expected) break
          Thread.sleep(100)
        }
        assertEquals(expected, lastUrl)
      }
    } finally {
      baseUrl.set(null, siteUrl)
    }
  }

  @Test
  fun loginDeepLinkLoadsTheGateway() {
    // The login deep link becomes a gateway URL with the access token, and with the redirect
    // decoded and then encoded again.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("comics-google-app://task.login?accessToken=abc&redirect=%2Fmy%20page")))
    assertEquals("https://comics.example/download/gateway?action=login&accessToken=abc&redirect=${Uri.encode("/my page")}", lastUrl)
  }

  @Test
  fun launchUrlResetsBadgeAndOpensSiteInWebViewElseCustomTab() {
    // A url extra on a new intent loads in the web view and broadcasts a badge count of 0.
    controller.newIntent(Intent().putExtra("url", "https://comics.example/episode/1"))
    assertEquals("https://comics.example/episode/1", lastUrl)
    assertEquals(0, shadowOf(activity.application).broadcastIntents.last().getIntExtra("badge_count", -1))

    // A browser that serves custom tabs is registered so CustomTabsClient finds a package for
    // links off the site.
    val browser = registerApp("com.example.browser", IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
    })
    shadowOf(activity.packageManager).addServiceIfNotPresent(browser)
    shadowOf(activity.packageManager).addIntentFilterForService(browser, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    // The launch URL waits while another page loads, until the home page has finished.
    activity.intent = Intent().putExtra("url", "https://news.example/1")
    // Finishing the home page makes the activity act on the waiting url extra.
    web.webViewClient.onPageFinished(web, "https://comics.example/")
    val tab = nextStarted()!!
    assertEquals("com.example.browser", tab.`package`)
    assertEquals("https://news.example/1", tab.dataString)
  }

  @Test
  fun googleLoginSignsInAndLoadsTheTokenElseToastsFailure() {
    // What onCreate makes on the Google build.
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
    // The client is set by reflection, because onCreate stopped before it could make it.
    activity.setField("mGoogleSignClient", GoogleSignIn.getClient(activity, options))

    // Two rounds run: a signed-in account, then a result with no account. The stop flag is cleared
    // each round so the link is routed.
    for (account in listOf(GoogleSignInAccount("token-1"), null)) {
      web.stop = false
      assertFalse(route("https://comics.example/login/google/?redirect=/mypage"))
      idle()
      val signIn = shadowOf(activity).nextStartedActivityForResult
      // The sign-in screen is started for a result with request code 9000.
      assertEquals(9000, signIn.requestCode)
      shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
        account?.let { Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, it) })
    }
    // First the account, then none.
    assertTrue(lastUrl.endsWith("&redirect=${Uri.encode("https://comics.example/login/google_proc?id_token=token-1")}"))
    assertEquals(activity.getString(R.string.msg_login_failure), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun backGoesBackInHistoryElseAsksToExit() {
    // Two history entries let the back key go back instead of asking to exit.
    shadowOf(web).pushEntryToHistory(startUrl)
    shadowOf(web).pushEntryToHistory("https://comics.example/second")
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
    assertEquals(1, shadowOf(web).goBackInvocations)

    // A whole key press, down and up, only asks.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals(activity.getString(R.string.msg_exit_en), shadowOf(dialog).message)
    assertFalse(activity.isFinishing)
    // Confirming the exit dialog finishes the activity.
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun loadErrorsOpenTheNotFoundPageAndHttpErrorsAreLogged() {
    // Unknown, host lookup and connection errors, and any error of a page's own requests, keep the page.
    val failing = "https://comics.example/slow?a=1"
    for (code in listOf(-1, -2, -6)) web.webViewClient.onReceivedError(web, request(failing), loadError(code))
    web.webViewClient.onReceivedError(web, request(failing, mainFrame = false), loadError(-8))
    assertEquals(startUrl, lastUrl)
    web.webViewClient.onReceivedError(web, request(failing), loadError(-8))
    assertEquals("file:///android_asset/www/page_not_found.html?failingUrl=${URLEncoder.encode(failing, "UTF-8")}" +
      "&errorCode=-8&description=timeout", lastUrl)
    assertTrue(activity.assets.open("www/page_not_found.html").reader().readText().contains("failingUrl"))

    // An HTTP error response is only logged with its status; the page stays.
    web.webViewClient.onReceivedHttpError(web, request(failing), WebResourceResponse("text/html", "UTF-8", 500, "Server Error", mapOf(), null))
    assertTrue(ShadowLog.getLogs().any { it.msg.contains("status: 500") })
  }

  @Test
  fun jsAlertShowsDialogWhoseOkConfirms() {
    assertJsAlertConfirms(web)
  }
}
