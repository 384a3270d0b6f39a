/*
 * Hosts the app's main web view and drives everything around it. On creation it blocks rooted
 * devices and unexpected signing certificates with an exit-only dialog. Otherwise it registers
 * bridge callbacks and starts a chain: push token, then advertising id, then a start URL loaded
 * into the web view. Bridge callbacks send the user to the external browser, Custom Tabs, the
 * inner web view or the payment screen. An OK result from the last two triggers a server lookup
 * keyed by the transaction id set in onFinish. The lookup's redirect is appended to startUrl, so
 * startUrl must already be set by loadInitUrl.
 */
package com.almerix.toptoon

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Browser
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent

import com.orhanobut.logger.Logger

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.almerix.toptoon.base.BaseActivity
import com.almerix.toptoon.config.GlobalConfig
import com.almerix.toptoon.config.NavigationCallback
import com.almerix.toptoon.config.PackageType
import com.almerix.toptoon.config.RequestCode
import com.almerix.toptoon.google.re.R
import com.almerix.toptoon.network.ApiConfig
import com.almerix.toptoon.network.model.ResTaskLookup
import com.almerix.toptoon.push.PushManager
import com.almerix.toptoon.ui.main.CustomWebView
import com.almerix.toptoon.ui.main.SplashScreenManager
import com.almerix.toptoon.ui.payment.PaymentActivity
import com.almerix.toptoon.ui.popup.InnerWebview
import com.almerix.toptoon.util.AdvertisingIdTask
import com.almerix.toptoon.util.ExternalAppLauncher
import com.almerix.toptoon.util.customtab.CustomTabHelper

import io.reactivex.disposables.CompositeDisposable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Acts as the CustomTabListener passed to CustomTabHelper.launch; its openFallback sends the URI
 * to the inner web view.
 */
class MainActivity : BaseActivity(), CustomTabHelper.CustomTabListener {
  /**
   * Assigned in onCreate only when isGoogleBuild is true; onRedirectFailed reads it only on that
   * branch.
   */
  private lateinit var mGoogleSignClient: GoogleSignInClient

  /**
   * Set from AppController.isGooglePackage at the start of onCreate. It selects splash handling,
   * the sign-in route and the language of the exit dialog.
   */
  private var isGoogleBuild = false

  private lateinit var firebaseAuth: FirebaseAuth

  /**
   * Origin for every page URL built in this class; isAppUrl compares launch URLs against its
   * scheme and host.
   */
  private val baseUrl = "https://comics.example"
  /**
   * Empty until loadInitUrl runs. reloadOrInit treats empty as not yet initialised, and
   * loadRedirectUrl appends to it with '&', relying on its existing query.
   */
  private var startUrl = ""
  private var initUrl = ""

  private val disposables = CompositeDisposable()

  /**
   * Resolved lazily on first access, which must come after setContentView in onCreate.
   */
  private val webView by lazy { findViewById<CustomWebView>(R.id.webView) }
  private val layout_indicator by lazy { findViewById<View>(R.id.layout_indicator) }

  /**
   * Stored by onShowDialog and later turned into the redirect parameter in onFinish.
   */
  private var sessionUrl: String = ""
  /**
   * Holds the id created in onFinish until lookupLoginTask sends it; both lookup callbacks reset
   * it to empty.
   */
  private var transactionId: String? = ""

  /**
   * reloadOrInit returns immediately when this is false; onPause sets it back to true.
   */
  private var shouldReload: Boolean = true

  /**
   * Masks each byte to 0..255 and writes its high nibble, then its low nibble, as uppercase hex.
   * For example, byte -1 becomes 255 and then "FF", so the output is twice the input length.
   */
  private fun bytesToHex(bytes: ByteArray): String {
    val hexArray = "0123456789ABCDEF".toCharArray()
    val hexChars = CharArray(bytes.size * 2)
    for (j in bytes.indices) {
      val value = bytes[j].toInt() and 0xFF
      hexChars[j * 2] = hexArray[value ushr 4]
      hexChars[j * 2 + 1] = hexArray[value and 0x0F]
    }
    return String(hexChars)
  }

  /**
   * Reads the signing certificates: from API 28, apkContentsSigners when there are several
   * signers, otherwise the certificate history; below 28, the legacy signatures. Each certificate
   * is hashed with the SHA (SHA-1) digest and hex-encoded. The result is true as soon as any hash
   * equals one of the fixed values.
   */
  private fun verifySignature(context: Context): Boolean {
    try {
      val packageInfo: android.content.pm.PackageInfo?

      val signs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val packageInfo =
          context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signingInfo = packageInfo.signingInfo
        if (signingInfo.hasMultipleSigners()) {
          signingInfo.apkContentsSigners
        } else {
          signingInfo.signingCertificateHistory
        }
      } else {
        packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        packageInfo.signatures
      }
      // A SHA-1 digest is 20 bytes, so each entry is a 40-character hex string.
      val results = signs.map { signature ->
        val md = MessageDigest.getInstance("SHA")
        md.update(signature.toByteArray())
        bytesToHex(md.digest())
      }
      Logger.d(results)

      // forEach is inline, so the return inside the lambda exits verifySignature at the first
      // match.
      results.forEach { s ->
        if (s.toUpperCase() == "78820D7EC94BECB73E082AD33946254CABE5377E"
          || s.toUpperCase() == "D12D35CAAEA0CF8895FC9C2FBB0CEFA79065C34C"
          || s.toUpperCase() == "5FA3B83760A49BDCD45303E0B1A08F5A878B20AB"
          || s.toUpperCase() == "DEB241F1B59152578F3CEF8620225BCFFE1FFB42"
          || s.toUpperCase() == "7B96D8F952A0C8CD3B5951C5C6D646E9819061A1"
        ) {
          Logger.d("sign not changed")
          return true
        }
      }

      Logger.d("sign changed!!!")
    } catch (e: Exception) {
      e.printStackTrace()
      Logger.d("sign changed!!!")
    }
    return false
  }

  /**
   * Always returns true. It only loads the gateway login page when the intent's data string
   * contains one of the three login deep-link prefixes anywhere in it. The redirect is
   * URL-encoded, but accessToken is inserted as it stands.
   */
  private fun checkLoginIntent(i: Intent?): Boolean {
    Logger.d("MainActivity checkIntent ${i}")
    if (i != null) {
      if (i.data == null) {
        return true
      }

      val data = i.data.toString()
      Logger.d("MainActivity host: $data")
      if (data.contains("comics-google-app://task.login") || data.contains("comics-onestore-app://task.login") || data.contains("comics-origin-app://task.login")) {
        val accessToken = i.data?.getQueryParameter("accessToken")
        val redirect = i.data?.getQueryParameter("redirect")
        webView.loadUrl("${baseUrl}/download/gateway?action=login&accessToken=$accessToken&redirect=${Uri.encode(redirect)}")
      }
    }
    return true
  }

  /**
   * Posts to the UI thread a dialog that cannot be cancelled. Its only button dismisses the splash
   * and finishes the activity, so exiting is the user's only choice.
   */
  private fun showErrorDialog(message: String) {
    runOnUiThread {
      val builder = AlertDialog.Builder(this)
      builder.setCancelable(false)
      builder.setTitle(getString(R.string.app_name))
      builder.setMessage(message)
      builder.setNegativeButton(
        getString(R.string.close)
      ) { _, _ ->
        SplashScreenManager.dismissSplash(this@MainActivity)
        finish()
      }
      builder.show()
    }

  }

  /**
   * Shows the indicator and asks the server about the pending transactionId. The returned
   * redirect_url, when present, goes through loadRedirectUrl. Touching views in these callbacks
   * relies on Retrofit delivering them on the Android main thread.
   */
  private fun lookupLoginTask() {
    layout_indicator.visibility = View.VISIBLE

    ApiConfig.createContentService().fetchTaskLookup(transactionId!!).enqueue(object : Callback<ResTaskLookup> {
      override fun onResponse(call: Call<ResTaskLookup>, response: Response<ResTaskLookup>) {
        // Cleared before the body is read, so a non-success response whose body() is null still
        // resets the id.
        transactionId = ""
        layout_indicator.visibility = View.GONE
        val data = response.body()
        if (data != null) {
          val url = data.redirect_url
          if (!url.isNullOrEmpty()) {
            loadRedirectUrl(url)
          }
        }
      }

      override fun onFailure(call: Call<ResTaskLookup>, t: Throwable) {
        layout_indicator.visibility = View.GONE
        Logger.d("response data is null")
        transactionId = ""
      }
    })
  }

  /**
   * Copies the version name onto the web view, then makes sure a push token is cached before
   * startInit. Without a saved token it asks FirebaseInstanceId and calls startInit after either
   * success or failure, so initialisation continues without a token.
   */
  private fun fetchFcmToken() {
    val controller = application as AppController
    val token = PushManager.getToken()
    webView.versionName = GlobalConfig.getInstance().getString("version")

    if (token.isNullOrEmpty()) {
      FirebaseInstanceId.getInstance().instanceId
        .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
          override fun onSuccess(result: InstanceIdResult?) {
            result?.let {
              val token = it.token
              Logger.d("token : $token")
              // Saved before startInit so that loadInitUrl can read it back through
              // PushManager.getToken and append fcmToken.
              PushManager.saveToken(this@MainActivity, token)
            }
            startInit(controller)
          }
        })
        .addOnFailureListener(object : OnFailureListener {
          override fun onFailure(e: Exception) {
            Logger.e("get token fail")
            startInit(controller)
          }
        })
    } else {
      startInit(controller)
    }
  }

  /**
   * Registers the NavigationCallback whose methods the page in the web view triggers; it must be
   * in place before the first page loads.
   */
  private fun setupBridge() {
    // Sync CookieManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.createInstance(this)
    }

    webView.setmBridgeListener(object : NavigationCallback {
      // Answers with the gaid value held in GlobalConfig.
      override fun getRedirectUrl(): String {
        return GlobalConfig.getInstance().getString("gaid")
      }

      // Builds a nested URL. The inner app-login path carries store and an optional raw redirect,
      // and it is encoded once into the outer login URL's redirect. For store "s" and redirect "",
      // the outer redirect is the encoded "/download/dlAppLogin?store=s".
      override fun onLoadUrl(redirect: String) {
        val app = application as AppController
        val storeName = app.storeName
        var callUrl = "/download/dlAppLogin?store=${storeName}"
        if (redirect != "") callUrl += "&redirect=${redirect}"
        callUrl = "${baseUrl}/login/facebook?store=${storeName}&redirect=${Uri.encode(callUrl)}"
        Logger.d("callUrl $callUrl")

        openExternalUrl(callUrl)
      }

      // Pages for the ONESTORE package type open in PaymentActivity; all others open in
      // InnerWebview. Both return through onActivityResult.
      override fun onMessage(url: String) {
        val app = application as AppController
        if (app.packageType == PackageType.PACKAGE_TYPE_ONESTORE) {
          startOneStorePayment(url)
        } else {
          startInnerWebview(url)
        }
      }

      override fun onError(productCode: String, orderId: String) {
      }

      override fun onNavigate(url: String) {
        openCustomTabUrl(url)
      }

      override fun onCancelled() {
        handleLaunchUrl()
      }

      // Creates a transaction id from a random UUID and appends tid and the redirect built from
      // sessionUrl with '&'. Query "p?x=1" therefore becomes "p?x=1&tid=T&redirect=R", so query
      // must already contain '?'. An OK result later runs lookupLoginTask with this id.
      override fun onFinish(query: String) {
        runOnUiThread {

          layout_indicator.visibility = View.VISIBLE

          val uuid = UUID.randomUUID().toString()
          transactionId = ExternalAppLauncher.createTransactionId(uuid)

          val redirect = ExternalAppLauncher.buildRedirect(sessionUrl)

          var url = "${query}&tid=$transactionId"
          url += "&redirect=${redirect}"

          val app = application as AppController
          if (app.packageType == PackageType.PACKAGE_TYPE_ONESTORE) {
            startOneStorePayment(url)
          } else {
            startInnerWebview(url)
          }
        }
      }

      override fun onAuthorized() {
      }

      // Keeps the URL for the next onFinish, then loads the session-restore page.
      override fun onShowDialog(url: String) {
        sessionUrl = url

        webView.loadUrl("${baseUrl}/restore_session")
      }

      // Shows code, msg and failUrl in a cancellable dialog whose close button dismisses it.
      override fun onResultWithData(code: Int, msg: String, failUrl: String) {
        runOnUiThread {
          val builder = AlertDialog.Builder(this@MainActivity)
          builder.setCancelable(true)
          builder.setTitle(getString(R.string.error_detail_report))

          val message = String.format(
            "error code : %d\n\nmessage : %s\n\nfailUrl : %s", code, msg, failUrl
          )
          builder.setMessage(message)
          builder.setNegativeButton(
            getString(R.string.close),
            DismissClickListener()
          )
          builder.show()
        }
      }

      // On Google builds it signs out, then launches the sign-in screen with request code 9000
      // when sign-out succeeds or is cancelled; onActivityResult handles that code. Other builds
      // open the Google login page in the browser, with the same nested redirect as onLoadUrl.
      override fun onRedirectFailed(redirect: String) {
        if (isGoogleBuild) {
          mGoogleSignClient.signOut().addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(result: Void?) {
              val signInIntent = mGoogleSignClient.signInIntent
              startActivityForResult(signInIntent, 9000)
            }
          }).addOnCanceledListener(object : OnCanceledListener {
            override fun onCanceled() {
              val signInIntent = mGoogleSignClient.signInIntent
              startActivityForResult(signInIntent, 9000)
            }
          })
        } else {
          val controller = application as AppController

          val storeName = controller.storeName
          var callUrl = "/download/dlAppLogin?store=${storeName}"
          if (redirect != "") callUrl += "&redirect=${redirect}"
          callUrl = "${baseUrl}/login/google?store=${storeName}&redirect=${Uri.encode(callUrl)}"
          Logger.d("callUrl $callUrl")

          openExternalUrl(callUrl)
        }
      }

      // History is cleared first so the back key cannot return to pages from before the redirect.
      override fun onRedirect(url: String) {
        runOnUiThread {
          webView.requestClearHistory()
          webView.loadUrl(url)
        }
      }

      // The code is passed on unchanged as the badge count.
      override fun onResultCode(code: Int) {
        val app = application as AppController
        app.updateBadgeCount(code)
      }
    })
  }

  /**
   * Runs the checks in order and returns true at the first hit: test-keys build tags, su binaries,
   * a superuser APK, a su app data directory, an installed root-manager package, and finally
   * whether "su" can be executed.
   */
  private fun isRooted(): Boolean {
    val buildTags = Build.TAGS
    if (buildTags != null && buildTags.contains("test-keys")) {
      return true
    }

    var file = File("/system/bin/su")
    if (file.exists()) {
      return true
    }

    file = File("/system/xbin/su")
    if (file.exists()) {
      return true
    }

    file = File("/system/app/SuperUser.apk")
    if (file.exists()) {
      return true
    }

    file = File("/data/data/com.noshufou.android.su")
    if (file.exists()) {
      return true
    }

    try {
      packageManager.getApplicationInfo("com.topjohnwu.magisk", 0)
      return true
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
    }

    try {
      // Reaching the next line means a su process started; an exception such as IOException when
      // none exists counts as not rooted.
      Runtime.getRuntime().exec("su")
      return true
    } catch (e: Exception) {
      e.printStackTrace()
    }

    return false
  }

  /**
   * FLAG_SECURE is set and, on non-Google builds, the splash is shown before super.onCreate. A
   * failed root or signature check returns early with only the error dialog, so the bridge and the
   * start URL are never set up.
   */
  override fun onCreate(savedInstanceState: Bundle?) {

    //prevent screen shot
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

    val controller = application as AppController
    this.isGoogleBuild = controller.isGooglePackage()
    if (this.isGoogleBuild.not()) {
      SplashScreenManager.showSplash(this)
    }

    super.onCreate(savedInstanceState)
    // Must precede any use of the lazy webView and layout_indicator properties.
    setContentView(R.layout.activity_main)

    // root detection
    if (isRooted()) {
      val errorMessage = getString(R.string.err_env_app)
      showErrorDialog(errorMessage)
      return
    }

    //verify signature
    if (!verifySignature(this.applicationContext)) {
      val errorMessage = getString(R.string.err_env_app)
      showErrorDialog(errorMessage)
      return
    }

    if (intent != null && intent.extras != null) {
      // The extra is removed so later reads of this intent don't see it. Only the exact string
      // "true" enables debug; any other value stores false.
      val isDebug = intent.getStringExtra("isDebug")
      if (isDebug != null) {
        intent.removeExtra("isDebug")
        GlobalConfig.getInstance().putBoolean("is_debug", isDebug == "true")
      }
    }

    //google build
    if (this.isGoogleBuild) {
      // Configure Google Sign In
      val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(getString(R.string.google_web_login_client_id))
        .requestEmail()
        .build()

      // Build a GoogleSignInClient with the options specified by gso.
      mGoogleSignClient = GoogleSignIn.getClient(this, gso)

      // Initialize Firebase Auth
      this.firebaseAuth = FirebaseAuth.getInstance()
    }

    setupBridge()
    // Runs after setupBridge so the callbacks exist before the first page is loaded.
    reloadOrInit()

    if (this.isGoogleBuild.not()) {
      // Dismisses the splash roughly one second after start, through onFinish.
      splashTimer.start()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    disposables.dispose()
  }

  /**
   * Back moves through web history while there is any. At the first page it asks for confirmation
   * to exit instead, in English on Google builds. Other keys get the default handling.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      layout_indicator.visibility = View.GONE
      webView.goBack()
      return true
    }

    if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing) {
      val builder = AlertDialog.Builder(this)
      builder.setCancelable(true)

      val title: String
      val msg: String
      val ok: String
      val cancel: String

      if (this.isGoogleBuild) {
        title = getString(R.string.app_name_en)
        msg = getString(R.string.msg_exit_en)
        ok = getString(R.string.yes_en)
        cancel = getString(R.string.no_en)
      } else {
        title = getString(R.string.app_name)
        msg = getString(R.string.msg_exit)
        ok = getString(R.string.yes)
        cancel = getString(R.string.no)
      }

      builder.setTitle(title)
      builder.setMessage(msg)
      builder.setPositiveButton(
        ok,
        object : DialogInterface.OnClickListener {
          override fun onClick(dialog: DialogInterface?, which: Int) {
            finish()
          }
        }
      )
      builder.setNegativeButton(
        cancel,
        CancelClickListener()
      )
      builder.show()
      return true
    }

    return super.onKeyDown(keyCode, event)
  }

  /**
   * Picks the dev or production initialize endpoint from the is_debug flag. It appends package,
   * ver, gaid, a timestamp in seconds and, if present, fcmToken. The result becomes startUrl and
   * the web view's start URL before loading; 1234567890 ms becomes timestamp 1234567.
   */
  private fun loadInitUrl(packageName: String, version: String, gaid: String) {
    if (GlobalConfig.getInstance().getBoolean("is_debug")) {
      initUrl = "${baseUrl}/app/initialize_dev"
    } else {
      initUrl = "${baseUrl}/app/initialize"
    }

    val time = System.currentTimeMillis() / 1000
    val token = PushManager.getToken()
    startUrl = "${initUrl}?package=${packageName}&ver=${version}&gaid=${gaid}&timestamp=${time}"
    if (token.isNullOrEmpty().not()) {
      startUrl += "&fcmToken=${token}"
    }
    Logger.d("first call url : $startUrl")

    webView.setStartUrl(startUrl)
    webView.loadUrl(startUrl)
  }

  /**
   * An empty startUrl means initialisation hasn't happened, so the token, gaid and start URL chain
   * runs; otherwise only the current page reloads.
   */
  private fun reloadOrInit() {
    if (shouldReload.not()) return

    if (startUrl.isEmpty()) {
      // init app
      fetchFcmToken()
    } else {
      webView.reload()
    }
  }

  /**
   * Builds a Custom Tab with slide animations, a visible title and URL bar hiding. This activity
   * is passed as the listener whose openFallback opens the inner web view.
   */
  private fun openCustomTabUrl(url: String) {
    val builder = CustomTabsIntent.Builder()
    builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
    builder.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right)
    builder.setShowTitle(true)
    builder.enableUrlBarHiding()
    val customTabsIntent = builder.build()
    CustomTabHelper.launch(this, customTabsIntent, Uri.parse(url), this)
  }

  private fun startInnerWebview(url: String) {
    val intent = Intent(this, InnerWebview::class.java)
    intent.putExtra("url", url)
    // The request code sends the result to lookupLoginTask in onActivityResult when it is
    // RESULT_OK.
    startActivityForResult(intent, RequestCode.INTENT_INNER_WEBVIEW.code)
  }

  private fun startOneStorePayment(url: String) {
    val intent = Intent(this, PaymentActivity::class.java)
    intent.putExtra("url", url)
    startActivityForResult(intent, RequestCode.INTENT_ONESTORE_PAYMENT.code)
  }

  override fun openFallback(activity: Activity, uri: Uri) {
    startInnerWebview(uri.toString())
  }

  /**
   * Posts to the UI thread so bridge callbacks can call it. EXTRA_APPLICATION_ID lets the browser
   * reuse one window for this app. A requestCode of 0 or less starts the browser without waiting
   * for a result.
   */
  fun openExternalUrl(url: String, requestCode: Int = 0) {
    runOnUiThread {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      intent.putExtra(Browser.EXTRA_APPLICATION_ID, applicationContext.packageName)
      if (requestCode > 0) {
        startActivityForResult(intent, requestCode)
      } else {
        startActivity(intent)
      }
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // setIntent comes first so handleLaunchUrl reads the extras of this new intent rather than the
    // old one.
    setIntent(intent)
    handleLaunchUrl()
    checkLoginIntent(intent)
  }

  /**
   * Hides the indicator, clears the web view's stop flag and resumes it. resumeTimers resumes
   * JavaScript timers for every WebView in the process.
   */
  override fun onResume() {
    super.onResume()
    layout_indicator.visibility = View.GONE
    webView.stop = false

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().startSync()
    }
    webView.onResume()
    webView.resumeTimers()
  }

  override fun onPause() {
    super.onPause()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().stopSync()
    }
    shouldReload = true

    webView.onPause()
    // pauseTimers pauses JavaScript timers process-wide, matching resumeTimers in onResume.
    webView.pauseTimers()
  }

  /**
   * The url extra is removed before it is checked, so each launch URL is handled once. A non-empty
   * URL resets the badge to 0. It opens in the web view when isAppUrl matches, otherwise in a
   * Custom Tab.
   */
  private fun handleLaunchUrl() {
    val intent = intent ?: return
    if (intent.extras == null) return

    val url = intent.getStringExtra("url")
    intent.removeExtra("url")
    if (url.isNullOrEmpty()) return

    val app = application as AppController
    app.updateBadgeCount(0)

    if (isAppUrl(url)) {
      webView.loadUrl(url)
    } else {
      openCustomTabUrl(url)
    }
  }

  /**
   * Scheme and host are compared case-insensitively, and port and path are ignored. A relative URL
   * has a null scheme and returns false, as does the base host reached over http.
   */
  private fun isAppUrl(url: String): Boolean {
    val uri = Uri.parse(url)
    val base = Uri.parse(baseUrl)
    return uri.scheme.equals(base.scheme, ignoreCase = true) &&
      uri.host.equals(base.host, ignoreCase = true)
  }

  /**
   * Inner web view and payment results run lookupLoginTask only on RESULT_OK. Code 9000 carries
   * the Google sign-in result, whose id token is sent through loadRedirectUrl; failures show a
   * toast. Other codes are ignored here.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
      RequestCode.INTENT_INNER_WEBVIEW.code, RequestCode.INTENT_ONESTORE_PAYMENT.code -> {
        Logger.d("InnerWebview $requestCode")
        if (resultCode == Activity.RESULT_OK) {
          lookupLoginTask()
        }
        return
      }

      9000 -> {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)

        try {
          // getResult throws ApiException when sign-in failed or was cancelled, which the catch
          // below turns into the toast.
          val account = task.getResult(ApiException::class.java)

          Logger.d(account)
          loadRedirectUrl("https://comics.example/login/google_proc?id_token=${account!!.idToken}")
        } catch (e: ApiException) {
          // Google Sign In failed
          Toast.makeText(this, getString(R.string.msg_login_failure), Toast.LENGTH_SHORT).show()
          Logger.e(e.localizedMessage)
        }

        return
      }
    }
  }

  override fun onBackPressed() {
    // Not reached for the back key while onKeyDown consumes it, which it does whenever the
    // activity isn't finishing.
    super.onBackPressed()
  }

  /**
   * Appends the encoded redirect to startUrl, relying on the query that loadInitUrl already put
   * there. For a startUrl ending in "&timestamp=5", the result ends in "&timestamp=5&redirect="
   * followed by the encoded target.
   */
  private fun loadRedirectUrl(redirectUrl: String) {
    Logger.d("first call url : $startUrl")

    val url = "${startUrl}&redirect=${Uri.encode(redirectUrl)}"
    webView.loadUrl(url)
  }

  /**
   * Uses the cached gaid when there is one. Otherwise it fetches one with AdvertisingIdTask and
   * continues in onPostExecute. Either way it finishes in loadInitUrl with the current version
   * string.
   */
  private fun startInit(controller: AppController) {
    // GAID
    val gaid = GlobalConfig.getInstance().getString("gaid")
    // The package name sent to the server; a fixed name replaces it for Google packages.
    var packageName = controller.packageName
    if (controller.isGooglePackage()) {
      packageName = "com.almerix.toptoon.google"
    }
    if (gaid.isNullOrEmpty()) {
      val task = object : AdvertisingIdTask(applicationContext) {
        override fun onPostExecute(result: String?) {
          super.onPostExecute(result)
          Logger.d(result)
          val version = GlobalConfig.getInstance().getString("version")
          loadInitUrl(packageName, version, result!!)
        }
      }

      task.execute()
    } else {
      val version = GlobalConfig.getInstance().getString("version")
      loadInitUrl(packageName, version, gaid)
    }
  }

  /**
   * Total time is 1000 ms; onTick does nothing, and onFinish removes the splash that onCreate
   * showed on non-Google builds.
   */
  private val splashTimer = object : CountDownTimer(1000, 2000) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
      SplashScreenManager.dismissSplash(this@MainActivity)
    }
  }
}
