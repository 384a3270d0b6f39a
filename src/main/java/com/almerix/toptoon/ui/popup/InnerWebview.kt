/*
 * Shows a popup web page from the "url" extra in PopupWebView. It finishes with RESULT_OK when the
 * page reports authorization, the close button is pressed, Back finds no web history, or a close
 * deep link arrives. onCreate wires the close button before loading, and loadPopupUrl attaches the
 * bridge callbacks right before loadUrl. Result codes from the bridge become the app's badge count
 * through AppController.
 */
package com.almerix.toptoon.ui.popup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import common.util.log.Logger
import com.almerix.toptoon.AppController
import com.almerix.toptoon.ViewIds
import com.almerix.toptoon.config.GlobalConfig
import com.almerix.toptoon.config.NavigationCallback
import com.almerix.toptoon.google.re.R

class InnerWebview : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE: keeps the screen out of screenshots
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inner_webview)

        // finish() doesn't return, so a missing or empty url still reaches loadPopupUrl, whose own
        // check then skips loading.
        val url     = intent.getStringExtra("url")
        if (url == null || url.isEmpty()) {
            Logger.logMessage("url is null")
            finish()
        }

        val closeButton = findViewById<ImageButton>(ViewIds.popupCloseButton)
        closeButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Applies only below API 21; on newer versions, CookieManager handles cookie syncing.
            CookieSyncManager.createInstance(this)
        }

        Logger.logMessage("InnerWebview call " + url)
        loadPopupUrl(url)
    }

    /**
     * Public and can be called again: each call replaces the bridge listener before loading, and
     * null or empty urls are ignored.
     */
    fun loadPopupUrl(url: String?) {
        if (url == null || url.isEmpty()) {
            return
        }

        val webView = findViewById<PopupWebView>(ViewIds.popupWebView)
        webView.setmBridgeListener(object : NavigationCallback {
            override fun onRedirectFailed(redirect: String) {
                super.onRedirectFailed(redirect)
            }

            override fun getRedirectUrl(): String {
                return GlobalConfig.getInstance().getString("gaid")
            }

            // When the page signals authorization, the popup closes with RESULT_OK.
            override fun onAuthorized() {
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onResultCode(code: Int) {
                // The cast assumes the application class is AppController; the code is passed
                // straight through as the badge count.
                val app = application as AppController
                app.updateBadgeCount(code)
            }

            override fun onLoadUrl(redirect: String) {
            }

            // Every other bridge callback is left empty here.
            override fun onCancelled() { }

            override fun onError(productCode: String, orderId: String) {}

            override fun onResultWithData(code: Int, message: String, failUrl: String) {}

            override fun onRedirect(url: String) {}

            override fun onFinish(query: String) {}

            override fun onMessage(url: String) { }

            override fun onShowDialog(url: String) { }
            override fun onNavigate(url: String) { }
        })

        webView.loadUrl(url)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the web history first; with none left, it finishes and falls through
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            val webView = findViewById<PopupWebView>(ViewIds.popupWebView)
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        if((keyCode == KeyEvent.KEYCODE_BACK)){
            setResult(Activity.RESULT_OK)
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val webView = findViewById<PopupWebView>(ViewIds.popupWebView)
        // Resets the web view's stop flag for each new intent.
        webView?.isStop = false

        if (intent?.data != null) {
            val uri: Uri = intent.data!!
            val urlString = uri.toString()
            Logger.logObject(uri)

            // Either close scheme ends the popup; the match is on the whole string, so extra path
            // or query text prevents it.
            if (urlString == "toptoon://close" || urlString == "toptoongoogle://close") {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.getInstance().stopSync()
        }
        val webView = findViewById<PopupWebView>(ViewIds.popupWebView)
        webView.onPause()
        // pauseTimers affects all WebViews in the process and is undone by resumeTimers in
        // onResume.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.getInstance().startSync()
        }
        val webView = findViewById<PopupWebView>(ViewIds.popupWebView)
        webView.onResume()
        webView.resumeTimers()
    }
}
