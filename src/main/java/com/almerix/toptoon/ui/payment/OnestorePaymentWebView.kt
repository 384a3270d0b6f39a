/*
 * Hosts a payment web page in a WebView and routes each navigation either into this view or out to
 * other apps. initWebView configures the settings and installs a chrome client for JavaScript
 * alerts, a PaymentWebViewClient and a script bridge named "android". The client sends every
 * navigation except about:blank through handleUrl unless the view is stopped. It also flushes
 * cookies after each page and swaps failed main-frame loads for a bundled error page. The bridge
 * forwards page calls to the listener given to setmBridgeListener, so that listener must be set
 * before the page calls it.
 */
package com.almerix.toptoon.ui.payment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.almerix.toptoon.config.NavigationCallback
import com.almerix.toptoon.util.ExternalAppLauncher
import com.orhanobut.logger.Logger
import java.net.URISyntaxException
import java.net.URLEncoder

class OnestorePaymentWebView : WebView {
    private val context: Context
    /**
     * When true, the client consumes every navigation, so the page cannot leave its current URL.
     */
    private var stopped = false
    private var bridgeListener: NavigationCallback? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        initWebView()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun initWebView() {
        val settings = this.settings
        settings.builtInZoomControls = false
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.allowFileAccess = true
        settings.setAppCacheEnabled(true)
        // Cached content is used whenever present, even if stale; the network is hit only on a
        // cache miss.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTPS pages may not load HTTP sub-resources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        var userAgentString = settings.userAgentString.replace("wv\\",  "\\")
        Logger.d("UserAgent : $userAgentString")
        settings.userAgentString = userAgentString

        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                if (context != null) {
                    // The cast requires the view to be created with an Activity context. The alert
                    // is skipped while that activity is finishing.
                    if (!(context as Activity).isFinishing) {
                        AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok) { _, _ -> result!!.confirm() }
                            .setCancelable(false)
                            .create()
                            .show()
                    }
                }

                // Returning true suppresses WebView's own alert; the page waits until the user
                // taps OK and the result is confirmed.
                return true
            }
        }

        webViewClient = PaymentWebViewClient()
        // Exposed to page scripts as window.android, so they can call callOneStorePaymentWindow.
        addJavascriptInterface(OnestoreJsInterface(), "android")
    }

    fun isStopped() = stopped
    fun setStop(stopped: Boolean) {
        this.stopped = stopped
    }

    /**
     * Returns true when the URL was handled here, either launched elsewhere or loaded into this
     * view, so WebView skips its own load. Returns false to let WebView proceed. Branches are
     * tested in order, so a URL accepted by the ExternalAppLauncher check never reaches the tel:,
     * mailto:, http, market: or intent: branches below.
     */
    private fun handleUrl(view: WebView, url: String) : Boolean {
        if (ExternalAppLauncher.isExternalUrl(url)) {
            val intent: Intent
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (ex: URISyntaxException) {
                // An external URL that cannot be parsed as an intent is left to WebView.
                return false
            }

            try {
                if (url.startsWith("intent")) {
                    // If no installed app matches the intent, the user is sent to the store page
                    // of the intent's package. Without a package there is nowhere to go, so false
                    // is returned.
                    return if (context.packageManager.resolveActivity(intent, 0) == null) {
                        val packageName = intent.`package` ?: return false
                        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                        try {
                            context.startActivity(marketIntent)
                            true
                        } catch (e: ActivityNotFoundException) {
                            false
                        }
                    } else {
                        // Adding BROWSABLE and clearing the component and selector limit the
                        // launch to apps that accept browser links, rather than a component named
                        // by the page.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        try {
                            // Request code -1 means no result is expected. False comes back when
                            // the current activity is already the best match and nothing is
                            // started.
                            if ((context as AppCompatActivity).startActivityIfNeeded(intent, -1)) {
                                true
                            } else false
                        } catch (ex: ActivityNotFoundException) {
                            false
                        }
                    }
                } else {
                    val extraIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    return try {
                        context.startActivity(extraIntent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        false
                    }
                }
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                return false
            }
        } else if (url.startsWith("tel:")) {
            // 전화
            if (context != null) {
                val i = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                try {
                    context.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    return false
                }
            }
            return true
        } else if (url.startsWith("mailto:")) {
            // email
            if (context != null) {
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                try {
                    context.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    return false
                }
            }
            return true
        } else if (url.startsWith("http:")
            || url.startsWith("https:")
        ) {
            // Web links stay inside this view. Returning true stops WebView from loading the same
            // URL a second time.
            view.loadUrl(url)
            return true

        } else if (url.startsWith("market:")) {
            if (context != null) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    context.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    return false
                }
            }
            return true
        } else if (url.startsWith("intent:")) {
            if (context != null) {
                try {
                    val i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    i.addCategory(Intent.CATEGORY_BROWSABLE)
                    i.component = null
                    i.selector = null
                    context.startActivity(i)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // 설치가 되어있지 않은 경우, 인텐트의 패키지 정보 파싱
                    val arrUrl = url.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (j in arrUrl.indices) {
                        val arrPackage = arrUrl[j].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // 마켓으로 이동
                        if (arrPackage[0].equals("package", ignoreCase = true)) {
                            val str = "market://details?id=" + arrPackage[1]
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(str))
                            context.startActivity(i)
                            return true
                        }
                    }
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
                return false
            }
        } else {
            val extraIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Other schemes open only when some app can handle them; otherwise the URL is logged
            // and false is returned.
            if (ExternalAppLauncher.canHandle(context, extraIntent)) {
                context.startActivity(extraIntent)
                return true
            }
            Logger.d("unable to start activity: $url")
        }

        return false
    }

    fun setmBridgeListener(callback: NavigationCallback) {
        this.bridgeListener = callback
    }

    inner class PaymentWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            Logger.d("onPageFinished : $url")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync()
            } else {
                // Writes cookies to persistent storage after each page. CookieSyncManager does the
                // same job before API 21.
                CookieManager.getInstance().flush()
            }

            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Logger.d("onPageStarted : $url")
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // While stopped, every navigation is consumed, so neither handleUrl nor WebView acts
            // on it.
            if (isStopped()) {
                return true
            }

            return if (url == "about:blank") {
                // about:blank gets default handling, so WebView loads it itself.
                super.shouldOverrideUrlLoading(view, url)
            } else handleUrl(view!!, url!!)

        }

        /**
         * Used on API 24 and above; the string overload above serves older devices, and both
         * follow the same stop and about:blank rules.
         */
        @RequiresApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (isStopped()) {
                return true
            }

            val url = request!!.url!!.toString()
            return if (url == "about:blank") {
                super.shouldOverrideUrlLoading(view, request)
            } else {
                handleUrl(view!!, url)
            }
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Logger.e(description!!)

            var query: String
            try {
                query = String.format("?failingUrl=%s&errorCode=%d&description=%s",
                    URLEncoder.encode(failingUrl, "UTF-8"), errorCode, URLEncoder.encode(description, "UTF-8"))
            } catch (e: Exception) {
                Logger.e(e.localizedMessage)
                query = ""
            }

            // Replaces the failed page with the bundled asset page and passes the failure details
            // as its query.
            view!!.loadUrl("file:///android_asset/www/page_not_found.html$query")
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Logger.e(error!!.description.toString())
            // Only main-frame failures replace the page; a failed image or script is only logged.
            if (!request!!.isForMainFrame) return

            var query: String
            try {
                query = String.format("?failingUrl=%s&errorCode=%d&description=%s",
                    URLEncoder.encode(request.url.toString(), "UTF-8"), error.errorCode,
                    URLEncoder.encode(error.description.toString(), "UTF-8"))
            } catch (e: Exception) {
                Logger.e(e.localizedMessage)
                query = ""
            }

            view!!.loadUrl("file:///android_asset/www/page_not_found.html$query")
        }
    }

    inner class OnestoreJsInterface {
        @JavascriptInterface
        fun callOneStorePaymentWindow(productCode: String, orderId: String) {
            // Throws if no listener was set. Otherwise the product code and order id go to onError
            // unchanged.
            bridgeListener!!.onError(productCode, orderId)
        }
    }
}
