/*
 * Shows a popup web page with JavaScript, DOM storage and cache-first loading, and turns page
 * alerts into native dialogs. Navigations from either shouldOverrideUrlLoading overload go into
 * handleUrlLoading. That method keeps http(s) pages in the view and hands close, dial, mail,
 * store, intent and other scheme links to the platform or to the NavigationCallback. That callback
 * also serves the page bridge and completion of the start page, so setmBridgeListener must run
 * before the page uses either. Main-frame load failures are replaced by a bundled error page, and
 * setting isStop blocks all further link handling.
 */
package com.almerix.toptoon.ui.popup

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import common.debug.log.Logger
import com.almerix.toptoon.config.NavigationCallback
import com.almerix.toptoon.util.ExternalAppLauncher
import java.net.URISyntaxException
import java.net.URLEncoder

class PopupWebView(
  private val context: Context,
  attrs: AttributeSet
) : WebView(context, attrs) {
  /**
   * When true, both override overloads return true before logging, so every navigation the page
   * starts is consumed and nothing loads or launches.
   */
  var isStop = false
  /**
   * Receives bridge calls, the close link and completion of the start page; each use dereferences
   * it with !!, so it must be set before any of these happen.
   */
  private var mBridgeListener: NavigationCallback? = null

  init {
    // Runs during construction, so settings, clients and the bridge are in place before any load.
    initWebView()
  }

  fun setmBridgeListener(callback: NavigationCallback) {
    mBridgeListener = callback
  }

  @SuppressLint("NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface")
  private fun initWebView() {
    settings.apply {
      builtInZoomControls = false
      javaScriptEnabled = true
      domStorageEnabled = true
      loadWithOverviewMode = true
      allowFileAccess = true
      setAppCacheEnabled(true)
      // Cached content is used whenever present, even if stale; the network is used only on a
      // miss.
      cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On Lollipop and later, HTTP subresources are blocked on HTTPS pages; older versions keep
        // their default.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      }
      Logger.debug("UserAgent : $userAgentString")
    }
    setLayerType(LAYER_TYPE_HARDWARE, null)
    webChromeClient = object : WebChromeClient() {
      // Returning true tells WebView the alert is handled here; the page script waits until
      // result.confirm() runs from the OK button, and the dialog cannot be cancelled, so that
      // button is the only way out.
      override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        context?.run {
          // Skips the dialog while the activity is finishing; the cast assumes the view's context
          // is an Activity.
          if (!(context as Activity).isFinishing) {
            AlertDialog.Builder(context)
              .setMessage(message)
              .setPositiveButton(
                android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which -> result!!.confirm() })
              .setCancelable(false)
              .create()
              .show()
          }
        }
        return true
      }
    }
    webViewClient = PopupWebViewClient()
    // Exposes the bridge to page script under the name "android", so android.setBadgeCount(3)
    // reaches onResultCode(3) on the callback.
    addJavascriptInterface(JavascriptBridge(), "android")
  }

  inner class JavascriptBridge {
    /**
     * The getter annotation lets page script call getDeviceId(), which returns the callback's
     * redirect URL.
     */
    @get:JavascriptInterface
    val deviceId: String
      get() = mBridgeListener!!.getRedirectUrl()

    @JavascriptInterface
    fun setBadgeCount(count: Int) {
      mBridgeListener!!.onResultCode(count)
    }
  }

  inner class PopupWebViewClient : WebViewClient() {
    /**
     * Pre-N overload taking a plain string; about:blank gets default handling, and every other URL
     * goes to handleUrlLoading.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
      if (isStop) return true
      Logger.debug("shouldOverrideUrlLoading url: $url")
      return if (url == "about:blank") super.shouldOverrideUrlLoading(view, url)
      else handleUrlLoading(view!!, url!!)
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
      if (isStop) return true
      val url = request!!.url!!.toString()
      Logger.debug("shouldOverrideUrlLoading url: $url")
      return if (url == "about:blank") {
        super.shouldOverrideUrlLoading(view, request)
      } else {
        handleUrlLoading(
          view!!,
          url
        )
      }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
      Logger.debug("onPageFinished : $url")
      // Reaching the exact start page of the site is reported to the callback as cancellation.
      if (url == "https://webcomic.example/") mBridgeListener!!.onCancelled()
      // Cookies are persisted after each page, through the sync manager before Lollipop and
      // CookieManager.flush afterwards.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        CookieSyncManager.getInstance().sync()
      } else {
        CookieManager.getInstance().flush()
      }
      super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      Logger.debug("onPageStarted : $url")
      super.onPageStarted(view, url, favicon)
    }

    /**
     * Legacy error callback; unlike the request overload below, it swaps in the error page for
     * every error, with no main-frame or error-code filter.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
      val error = StringBuilder()
        .append("failingUrl url: ")
        .append(failingUrl)
        .append('\n')
        .append("description: ")
        .append(description)
        .append('\n')
        .append("error code: ")
        .append(errorCode)
        .toString()
      Logger.error(error)
      // Values are URL-encoded so that spaces or & in the description cannot break the query; if
      // encoding throws, the error page loads without parameters.
      val param = try {
        String.format(
          "?failingUrl=%s&errorCode=%d&description=%s",
          URLEncoder.encode(failingUrl, "UTF-8"),
          errorCode,
          URLEncoder.encode(description, "UTF-8")
        )
      } catch (e: Exception) {
        Logger.error(e.localizedMessage)
        ""
      }
      view!!.loadUrl("file:///android_asset/www/page_not_found.html$param")
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
      val error = StringBuilder()
        .append("error url : ")
        .append(request!!.url)
        .append('\n')
        .append("error request info : ")
        .append(request.requestHeaders.toString())
        .append('\n')
        .append("error response info : ")
        .append("status: ")
        .append(errorResponse!!.statusCode)
        .append(" header: ")
        .append(errorResponse.responseHeaders)
        .append(' ')
        .append(errorResponse.reasonPhrase)
        .toString()
      Logger.error(error)
      super.onReceivedHttpError(view, request, errorResponse)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError?) {
      val error = StringBuilder()
        .append("request url: ")
        .append(request!!.url)
        .append('\n')
        .append("request header: ")
        .append(request.requestHeaders.toString())
        .append('\n')
        .append("error code: ")
        .append(e!!.errorCode)
        .append(" error description: ")
        .append(e.description)
        .toString()
      Logger.error(error)

      // A page's own requests, and unknown, host lookup and connection errors keep the current page
      if (!request.isForMainFrame) return
      // Every other main-frame error builds the same encoded query as the legacy overload.
      val param = when (e.errorCode) {
        WebViewClient.ERROR_UNKNOWN,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_HOST_LOOKUP -> return
        else -> try {
          String.format(
            "?failingUrl=%s&errorCode=%d&description=%s",
            URLEncoder.encode(request.url.toString(), "UTF-8"),
            e.errorCode,
            URLEncoder.encode(e.description.toString(), "UTF-8")
          )
        } catch (e1: Exception) {
          Logger.error(e1.localizedMessage)
          ""
        }
      }
      view!!.loadUrl("file:///android_asset/www/page_not_found.html$param")
    }

    /**
     * Returns true when the URL was consumed here, by being handled or launched, and false to let
     * the WebView load it; branches are tested in order, so the first match wins.
     */
    private fun handleUrlLoading(
      view: WebView,
      url: String
    ): Boolean {

      // The close link reports authorization to the callback, and nothing loads.
      if (url.startsWith("webcomic://close")) {
        mBridgeListener!!.onAuthorized()
        return true
      }

      // Matched with contains, so the scheme can appear anywhere in the URL; the URL becomes the
      // data of the hard-coded app's launch intent, or that app's store page opens when it is not
      // installed.
      if (url.contains("supertoss://")) {
        if (context.packageManager.getLaunchIntentForPackage("viva.republica.toss") != null) {
          val supertoss = context.packageManager.getLaunchIntentForPackage("viva.republica.toss")
          val uri = Uri.parse(url)
          supertoss!!.data = uri
          context.startActivity(supertoss)
        } else {
          val marketIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=viva.republica.toss"))
          context.startActivity(marketIntent)
        }
        return true
      } else if (ExternalAppLauncher.isExternalUrl(url)) {
        var intent: Intent? = null

        try {
          intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
          return false
        }

        // When no activity resolves an intent URL, the store page of the intent's package opens;
        // with no package it returns false.
        if (url.startsWith("intent")) {
          if (context.packageManager.resolveActivity(intent!!, 0) == null) {
            val packageName = intent!!.getPackage() ?: return false
            val installerIntent = Intent(
              Intent.ACTION_VIEW,
              Uri.parse("market://details?id=$packageName")
            )
            try {
              context.startActivity(installerIntent)
              return true
            } catch (e: ActivityNotFoundException) {
              return false
            }
          }
          // Adding the browsable category and clearing the component and selector limit the launch
          // to activities that accept browser links, rather than a component named by the page.
          intent!!.addCategory(Intent.CATEGORY_BROWSABLE)
          intent!!.component = null
          intent!!.selector = null
          try {
            // The -1 request code asks for no result; when nothing is started, control falls
            // through to return false.
            if ((context as AppCompatActivity).startActivityIfNeeded(intent!!, -1)) {
              return true
            }
          } catch (e: ActivityNotFoundException) {
            return false
          }
        } else {
          // Non-intent external URLs open with a plain VIEW intent; if startActivity finds no
          // activity, the method returns false.
          try {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            return false
          }
          try {
            context.startActivity(intent)
            return true
          } catch (e: ActivityNotFoundException) {
            return false
          }
        }
        return false
      } else if (url.startsWith("tel:")) {
        val callToIntent = Intent(
          Intent.ACTION_DIAL,
          Uri.parse(url)
        )
        try {
          context.startActivity(callToIntent)
          return true
        } catch (e: ActivityNotFoundException) {
          return false
        }
      } else if (url.startsWith("mailto:")) {
        val mailIntent = Intent(
          Intent.ACTION_SENDTO,
          Uri.parse(url)
        )
        try {
          context.startActivity(mailIntent)
          return true
        } catch (e: ActivityNotFoundException) {
          return false
        }
      } else if (url.startsWith("http:") || url.startsWith("https:")) {
        return false
      } else if (url.startsWith("market:")) {
        val marketIntent = Intent(
          Intent.ACTION_VIEW,
          Uri.parse(url)
        )
        try {
          context.startActivity(marketIntent)
          return true
        } catch (e: ActivityNotFoundException) {
          return false
        }
      } else if (url.startsWith("intent:")) {
        try {
          val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
          intent.addCategory(Intent.CATEGORY_BROWSABLE)
          intent.component = null
          intent.selector = null
          context.startActivity(intent)
          return true
        } catch (e: ActivityNotFoundException) {
          // Not installed: open the store page of the package named in the intent URI
          val dataList = url.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
          for (n in dataList) {
            val dataArr = n.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (dataArr[0].equals("package", ignoreCase = true)) {
              val packageUrl = "market://details?id=" + dataArr[1]
              val intent = Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl))
              context.startActivity(intent)
              return true
            }
          }
        } catch (e: URISyntaxException) {
          e.printStackTrace()
        }
        return false
      } else{
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (ExternalAppLauncher.canHandle(context, intent)) {
          context.startActivity(intent)
          return true
        } else {
          Log.d("WEB", "unable to start activity: $url")
        }
      }
      return false
    }
  }
}
