/*
 * Hosts a WebView that runs page JavaScript, exposes a bridge object to page scripts and sends
 * every navigation through one URL dispatcher. Both the bridge and the navigation hooks report
 * outward only through the NavigationCallback given to setmBridgeListener, so that callback must
 * be set before pages run scripts or navigate; the `!!` calls throw otherwise. startUrl is the
 * prefix for pages that start normally and the base for rewriting other pages when the start
 * host's cookie lacks "package". Main-frame load errors swap in a bundled error page, and
 * openErrorModal can parse that page's query string back. A history clear can be queued and runs
 * when the next page finishes.
 */
package com.almerix.toptoon.ui.main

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
import android.view.View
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
import common.debug.log.logDebug
import common.debug.log.logError
import common.debug.log.logValue
import com.almerix.toptoon.config.NavigationCallback
import com.almerix.toptoon.util.ExternalAppLauncher
import com.almerix.toptoon.util.NetworkUtils
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder

class CustomWebView(private val hostContext: Context, attrs: AttributeSet): WebView(hostContext, attrs) {

    /**
     * Once true, both shouldOverrideUrlLoading overloads return true without looking at the URL,
     * so no further link navigation loads. handleUrl sets it for popup and login URLs, and nothing
     * here resets it.
     */
    var stop = false
    /**
     * Compared in handleUrl as the text reserve_k=<versionName> to choose the dialog route.
     */
    var versionName = ""
    /**
     * Set by requestClearHistory and consumed by the next onPageFinished, so history is cleared
     * after the new page is in place rather than before it loads.
     */
    private var clearHistoryPending = false
    /**
     * "&redirect=" is appended to this value directly, so a usable start URL already carries a
     * query string.
     */
    private var startUrl = ""
    /**
     * Stays null until setmBridgeListener is called. Every bridge method and most URL routes
     * dereference it with `!!`.
     */
    private var bridgeListener: NavigationCallback? = null

    fun setStartUrl(url: String) {
        startUrl = url
    }

    fun setmBridgeListener(callback: NavigationCallback) {
        bridgeListener = callback
    }

    fun requestClearHistory() {
        clearHistoryPending = true
    }

    /**
     * Settings, clients and the bridge are installed during construction, so they apply before any
     * URL is loaded.
     */
    init {
        initSettings()
    }

    inner class JsBridge {

        @JavascriptInterface
        fun getDeviceId() : String? {
            // Returns whatever the listener's getRedirectUrl yields.
            return bridgeListener!!.getRedirectUrl()
        }

        @JavascriptInterface
        fun openErrorModal(url: String) {
            "errorCode$url".logDebug()
            try {
                val uri = Uri.parse(url)
                val errorCode = uri.getQueryParameter("errorCode")
                val description = uri.getQueryParameter("description")
                val failingUrl = URLDecoder.decode(uri.getQueryParameter("failingUrl"), "UTF-8")
                bridgeListener!!.onResultWithData(errorCode!!.toInt(), description, failingUrl)
            } catch (e: Exception) {
                e.localizedMessage.logError()
            }
        }

        @JavascriptInterface
        fun refresh(url: String) {
            // Passes the URL straight to onRedirect.
            bridgeListener!!.onRedirect(url)
        }

        @JavascriptInterface
        fun setBadgeCount(count: Int) {
            count.logValue()
            // Forwards the count unchanged through onResultCode.
            bridgeListener!!.onResultCode(count)
        }
    }

    inner class UrlWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            "onPageFinished : $url".logDebug()
            // The flag is reset before clearing, so only one page finish clears history per
            // request. Clearing after the load keeps the page just shown and removes what came
            // before it.
            if (clearHistoryPending) {
                clearHistoryPending = false
                if (view != null) {
                    clearHistory()
                }
            }
            // Only the exact root of the start host, with its trailing slash, fires onCancelled.
            // Any path or query makes the comparison fail.
            if (url == "https://comics.example/") {
                bridgeListener!!.onCancelled()
            }
            // Cookies are pushed to persistent storage after every page. Before Lollipop this
            // needs CookieSyncManager; later versions use CookieManager.flush.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                @Suppress("DEPRECATION")
                CookieSyncManager.getInstance().sync()
            } else {
                CookieManager.getInstance().flush()
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            "onPageStarted : $url".logDebug()
            if (url!!.startsWith(startUrl)) {
                super.onPageStarted(view, url, favicon)
            } else {
                val cookie = CookieManager.getInstance().getCookie("comics.example")
                // getCookie returns null when the host has no cookies, and `!= true` treats that
                // the same as a cookie without "package".
                val mUrl = if (cookie?.contains("package") != true) {
                    startUrl + "&redirect=" + Uri.encode(url)
                } else {
                    url
                }
                super.onPageStarted(view, mUrl, favicon)
            }
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // This older callback reports main-frame failures only. After logging the failure with
            // device IP details, it always replaces the page with the bundled error page, passing
            // the failure as encoded query parameters.
            super.onReceivedError(view, errorCode, description, failingUrl)

            var errorDetail = ""
            errorDetail += "failingUrl url: $failingUrl\n"
            errorDetail += "description: $description\n"
            errorDetail += "error code: $errorCode\n"

            errorDetail += "ip: ${NetworkUtils.getIpAddress(context)}\n"
            errorDetail += "wifi ip: ${NetworkUtils.getWifiIpAddress(context)}"
            errorDetail.logError()

            // URLEncoder.encode throws on a null failingUrl or description. The catch then drops
            // the whole query string, and the bare error page loads.
            val path: String = try {
                String.format("?failingUrl=%s&errorCode=%d&description=%s", URLEncoder.encode(failingUrl, "UTF-8"), errorCode, URLEncoder.encode(description, "UTF-8"))
            } catch(e: Exception) {
                e.localizedMessage.logError()
                ""
            }

            view!!.loadUrl("file:///android_asset/www/page_not_found.html$path")
        }

        /**
         * Responses with an error status, including subresources, are only logged. The page stays
         * as loaded.
         */
        override fun onReceivedHttpError( view: WebView?, request: WebResourceRequest?, error: WebResourceResponse?) {
            var errorDetail = ""
            errorDetail += "error url : ${request!!.url}\n"
            errorDetail += "error request info : ${request.requestHeaders.toString()}\n"
            errorDetail += "error response info : status: ${error!!.statusCode} header: ${error.responseHeaders} ${error.reasonPhrase}"
            errorDetail.logError()
            super.onReceivedHttpError(view, request, error)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            "shouldOverrideUrlLoading url: $url".logDebug()
            // This is the pre-N overload. The default handling for about:blank returns false, so
            // it loads in place. Other URLs go to handleUrl with an empty method, so the GET-only
            // rewrite in handleUrl never fires from here.
            return if (stop) {
                true
            } else if (url == "about:blank") {
                super.shouldOverrideUrlLoading(view, url)
            } else {
                handleUrl(view!!, url!!, "")
            }
        }

        /**
         * From API 24 this overload receives the request, so handleUrl gets the real HTTP method,
         * such as GET.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return if (stop) {
                true
            } else {
                val url = request!!.url!!.toString()
                "shouldOverrideUrlLoading url: $url".logDebug()
                if (url == "about:blank") {
                    super.shouldOverrideUrlLoading(view, request)
                } else {
                    handleUrl(view!!, request.url.toString(), request.method)
                }
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            var errorDetail = ""
            errorDetail += "request url: ${request!!.url}\n"
            errorDetail += "request header: ${request.requestHeaders.toString()}\n"
            errorDetail += "error code: ${error!!.errorCode} error description: ${error.description}\n"
            errorDetail += "ip: ${NetworkUtils.getIpAddress(context)}\n"
            errorDetail += "wifi ip: ${NetworkUtils.getWifiIpAddress(context)}"
            errorDetail.logError()
            // Every failing request is logged, but only main-frame failures go on. A failed image
            // or script leaves the page alone.
            if (!request.isForMainFrame) return
            when (error.errorCode) {
                // Unknown, connection and host-lookup failures get no further handling. Any other
                // code switches to the bundled error page, using the same query layout as the
                // older overload.
                ERROR_UNKNOWN, ERROR_CONNECT, ERROR_HOST_LOOKUP -> {}

                else -> {
                    val path: String = try {
                        String.format(
                            "?failingUrl=%s&errorCode=%d&description=%s",
                            URLEncoder.encode(request.url.toString(), "UTF-8"),
                            error.errorCode,
                            URLEncoder.encode(error.description.toString(), "UTF-8")
                        )
                    } catch (e: Exception) {
                        e.localizedMessage.logError()
                        ""
                    }

                    view!!.loadUrl("file:///android_asset/www/page_not_found.html$path")
                }
            }
        }

        // URL 종류에 따라 앱 내부 처리 또는 외부 앱 실행
        private fun handleUrl(webView: WebView, url: String, method: String): Boolean {
            if (url.contains("comics://close")) {
                return true
            }
            if (url.contains("reserve_k=iwb")) {
                bridgeListener!!.onNavigate(url)
                return true
            }
            if (url.contains("reserve_k=iwv")) {
                bridgeListener!!.onMessage(url)
                return true
            }
            // The dialog, popup and login routes return false, so the WebView still loads the URL
            // after the listener is told. The three routes that set stop also block every
            // navigation after this one.
            if (url.contains("reserve_k=$versionName") || url.contains("reserve_k=all")) {
                bridgeListener!!.onShowDialog(url)
                return false
            } else if (url.contains("/popup?jobid")) {
                stop = true
                bridgeListener!!.onFinish(url)
                return false
            } else if (url.contains("https://comics.example/login/google/")) {
                stop = true
                // Defaults to empty when the parameter is absent. Uri.getQueryParameter returns
                // the value already decoded.
                val redirect = Uri.parse(url).getQueryParameter("redirect") ?: ""
                "redirect: $redirect".logDebug()
                bridgeListener!!.onRedirectFailed(redirect)
                return false
            } else if (url.contains("https://comics.example/login/facebook/")) {
                stop = true
                val redirect = Uri.parse(url).getQueryParameter("redirect") ?: ""
                "redirect: $redirect".logDebug()
                bridgeListener!!.onLoadUrl(redirect)
                return false
            }else if (ExternalAppLauncher.isExternalUrl(url)) {
                val intent = try {
                    // 인텐트 Parsing
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                } catch (e: URISyntaxException) {
                    return false
                }
                try {
                    if (url.startsWith("intent")) {
                        val existPackage = hostContext.packageManager.resolveActivity(intent, 0)
                        // When no activity resolves for an intent: URL, the store page for its
                        // package opens. If the intent names no package, the URL goes back to the
                        // WebView.
                        if (existPackage == null) {
                            // 앱이 미설치 되었을경우 마켓 실행
                            val packageName = intent.getPackage() ?: return false
                            val marketIntent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName))
                            return try {
                                hostContext.startActivity(marketIntent) // 마켓 이동
                                true
                            } catch (e: ActivityNotFoundException) {
                                false
                            }
                        }
                        // Adding CATEGORY_BROWSABLE and clearing component and selector make the
                        // launch resolve by action, data and category instead of by a class named
                        // in the URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        // Requires hostContext to be an AppCompatActivity. startActivityIfNeeded
                        // returns false when the current activity would be the handler, and the
                        // WebView then loads the URL.
                        return try {
                            (hostContext as AppCompatActivity).startActivityIfNeeded(intent, -1)
                        } catch (e: ActivityNotFoundException) {
                            false
                        }
                    } else {
                        // 자체 package Scheme 을 이용하는 경우
                        val schemeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        return try {
                            hostContext.startActivity(schemeIntent)
                            true
                        } catch (e: ActivityNotFoundException) {
                            false
                        }
                    }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return false
            } else if (url.startsWith("tel:")) {
                // Dial links open the dialer with the number filled in, without placing a call.
                val telIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                return try {
                    hostContext.startActivity(telIntent)
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            } else if (url.startsWith("mailto:")) {
                return try {
                    hostContext.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // Only GET navigations are rewritten, and only while the start host's cookie lacks
                // "package". The replacement goes through loadUrl, which does not pass back
                // through shouldOverrideUrlLoading, so the rewritten URL is not rewritten again.
                // Non-GET requests and all other cases load in place.
                if (method == "GET") {
                    val cookie = CookieManager.getInstance().getCookie("comics.example")
                    if (cookie?.contains("package") != true) {
                        webView.loadUrl(startUrl + "&redirect=" + Uri.encode(url))
                        return true
                    }
                }
                return false
            } else if (url.startsWith("market:")) {
                return try {
                    hostContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            } else if (url.startsWith("intent:")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    hostContext.startActivity(intent)
                    return true
                } catch (ex: ActivityNotFoundException) {
                    val parsedUrl = url.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (part in parsedUrl) {
                        val keyValue = part.split("=".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (keyValue[0].equals("package", ignoreCase = true)) {
                            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + keyValue[1]))
                            hostContext.startActivity(marketIntent)
                            return true
                        }
                    }
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
                return false
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                // Any other scheme is launched only if ExternalAppLauncher.canHandle accepts the
                // VIEW intent. Otherwise the WebView tries to load the URL itself.
                if (!ExternalAppLauncher.canHandle(hostContext, intent)) {
                    Log.d("WEB", "unable to start activity: $url")
                    return false
                } else {
                    hostContext.startActivity(intent)
                    return true
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initSettings() {
        settings.run {
            builtInZoomControls = false
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            allowFileAccess = true
            setAppCacheEnabled(true)
            // LOAD_NO_CACHE fetches every resource from the network and ignores cached copies.
            // From Lollipop on, mixed content is refused, so http subresources on https pages do
            // not load.
            cacheMode = WebSettings.LOAD_NO_CACHE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            "UserAgent : $userAgentString".logDebug()
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Requires hostContext to be an Activity. The dialog cannot be cancelled, so OK is
                // the only way to call confirm and let the page's script continue.
                if (!(hostContext as Activity).isFinishing()) {
                    val alert: AlertDialog = AlertDialog.Builder(hostContext)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    result!!.confirm()
                                }
                            })
                        .setCancelable(false)
                        .create()
                    alert.show()
                }
                // Returning true tells the WebView the alert is handled here, so its default
                // dialog is not shown.
                return true
            }
        }
        webViewClient = UrlWebViewClient()
        // Page scripts reach JsBridge as window.android, and its unannotated members stay hidden
        // from them.
        addJavascriptInterface(JsBridge(), "android")
    }

}
