/*
 * Runs a secured payment web page and connects it to OnestoreBillingManager. onCreate creates the
 * billing manager and registers the bridge callbacks on the web view. It reads the "url" extra and
 * loads it only after that, so the page can't call back before a listener exists. A bridge onError
 * call starts a purchase, and a successful purchase is form-posted back into the same web view.
 * The activity closes from the close button, a failed purchase, Back with no web history, or a
 * matching close deep link.
 */
package com.almerix.toptoon.ui.payment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import common.util.log.Logger
import com.almerix.toptoon.ViewIds
import com.almerix.toptoon.config.GlobalConfig
import com.almerix.toptoon.config.NavigationCallback
import com.almerix.toptoon.google.re.R
import java.net.URLEncoder

/**
 * Hosts the payment page in OnestorePaymentWebView. The page's onError callback starts a purchase
 * through billingManager, and a successful purchase is POSTed back to resultUrl. Every exit path
 * reports RESULT_OK.
 */
class PaymentActivity : AppCompatActivity() {
    /**
     * Page to load, taken from the "url" extra; stays empty when the extra is missing.
     */
    private var url: String = ""
    /**
     * Receives the form POST with orderNumber and transactionId after billingManager reports success.
     */
    private val resultUrl: String = "https://comics.example/payment/onestore/result"
    /**
     * Created in onCreate and released in onDestroy.
     */
    private var billingManager: OnestoreBillingManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE: keeps the payment screen out of screenshots
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        billingManager = OnestoreBillingManager(this)

        setupListeners()
        readUrlExtra()
        loadPaymentUrl()
    }

    private fun readUrlExtra() {
        url = intent.getStringExtra("url") ?: ""
    }

    private fun setupListeners() {
        // CookieSyncManager is needed only below API 21; later versions sync cookies through
        // CookieManager on their own.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.createInstance(this)
        }

        val webView = findViewById<OnestorePaymentWebView>(ViewIds.paymentWebView)
        webView.setmBridgeListener(object : NavigationCallback {
            override fun onRedirectFailed(redirect: String) {
                super.onRedirectFailed(redirect)
            }

            override fun getRedirectUrl(): String {
                // Hands the page the GlobalConfig string stored under "gaid".
                return GlobalConfig.getInstance().getString("gaid")
            }

            override fun onLoadUrl(redirect: String) {
            }

            override fun onResultWithData(code: Int, message: String, failUrl: String) {
                // Dialogs must be built and shown on the UI thread, so the work is posted there.
                runOnUiThread {
                    val builder = AlertDialog.Builder(this@PaymentActivity)
                    builder.setCancelable(true)
                    builder.setTitle(getString(R.string.error_detail_report))
                    // For code 402, message "denied" and failUrl "/pay", the text reads "error
                    // code : 402", "message : denied" and "failUrl : /pay", separated by blank
                    // lines.
                    builder.setMessage(String.format("error code : %d\n\nmessage : %s\n\nfailUrl : %s", code, message, failUrl))
                    builder.setNegativeButton(getString(R.string.close), DismissClickListener)
                    builder.show()
                }
            }

            // Starts a purchase of productCode for orderId; the same orderId is later sent back as
            // orderNumber.
            override fun onError(productCode: String, orderId: String) {
                // billingManager is assigned in onCreate before the page can call back, so it is
                // non-null here.
                billingManager!!.requestPurchase(productCode, orderId, object : PaymentCallback {

                    override fun onSuccess(signature: String, purchaseData: String, phoneNumber: String) {
                        runOnUiThread {
                            // Both values are URL-encoded as UTF-8 so characters like & or = can't
                            // split the pairs; an orderId of "A 1&2" becomes "A+1%262".
                            val parms = "orderNumber=" + URLEncoder.encode(orderId, "UTF-8") +
                                    "&transactionId=" + URLEncoder.encode(purchaseData, "UTF-8")

                            webView.postUrl(resultUrl, parms.toByteArray())
                        }
                    }

                    // A failed purchase closes the activity; the failure message is neither shown
                    // nor returned.
                    override fun onFailure(message: String) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            }

            // The remaining bridge callbacks do nothing on this screen.
            override fun onResultCode(code: Int) {}

            override fun onAuthorized() {}

            override fun onRedirect(url: String) {}

            override fun onCancelled() {}

            override fun onFinish(query: String) {}

            override fun onMessage(url: String) { }

            override fun onShowDialog(url: String) { }
            override fun onNavigate(url: String) { }
        })

        val closeButton = findViewById<ImageButton>(ViewIds.paymentCloseButton)
        closeButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun loadPaymentUrl() {
        val webView = findViewById<OnestorePaymentWebView>(ViewIds.paymentWebView)
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // billingManager!! relies on onCreate having run.
        billingManager!!.dispose()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first walks the web history. With two pages visited, the first press returns to
        // page one and returns true, and the next press finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            val webView = findViewById<OnestorePaymentWebView>(ViewIds.paymentWebView)
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        if((keyCode == KeyEvent.KEYCODE_BACK)){
            setResult(Activity.RESULT_OK)
            finish()
        }
        // Back reaches this line only when there is no web history, so the default handling also
        // runs after finish.
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val webView = findViewById<OnestorePaymentWebView>(ViewIds.paymentWebView)
        // Clears the web view's stop flag whenever a new intent arrives, before the deep link is
        // checked.
        webView?.setStop(false)

        if (intent?.data != null) {
            val uri: Uri = intent.data!!
            val urlString = uri.toString()
            Logger.logObject(uri)

            // Exact string match: a close link with a path, query or trailing slash keeps the
            // activity open.
            if (urlString == "toptoononestore://close") {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.getInstance().stopSync()
        }

        val webView = findViewById<OnestorePaymentWebView>(ViewIds.paymentWebView)
        webView.onPause()
        // pauseTimers is process-wide and halts JavaScript timers in every WebView, so it is
        // paired with resumeTimers in onResume.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.getInstance().startSync()
        }

        val webView = findViewById<OnestorePaymentWebView>(ViewIds.paymentWebView)
        webView.onResume()
        webView.resumeTimers()
    }
}
