/*
 * Drives PaymentActivity under Robolectric with the payment URL in the "url" extra, and starts a
 * purchase through the page's JavaScript interface. PostKeepingWebView replaces Robolectric's
 * WebView shadow in one test to catch the POST sent after a paid purchase. A test sets paidAnswer,
 * and unpaid() clears it after each test.
 */
package com.almerix.toptoon

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import com.almerix.toptoon.ui.payment.OnestorePaymentWebView
import com.almerix.toptoon.ui.payment.PaymentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's web view keeps no POST: this one keeps the last. */
@Implements(WebView::class)
class PostKeepingWebView : ShadowWebView() {
  /**
   * The last URL and form body passed to postUrl; null until then.
   */
  var post: Pair<String, String>? = null

  @Implementation
  fun postUrl(url: String, postData: ByteArray) {
    // Keeps the body as text so it can be compared with the expected form string.
    post = url to String(postData)
  }
}

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest : AppTest() {
  private val url = "https://comics.example/payment/onestore?item=P1"

  @After
  fun unpaid() {
    // Cleared after each test so no later test sees a paid purchase.
    c.e.a.a_2.paidAnswer = null
  }

  /** Started as MainActivity starts it. */
  private fun open(): ActivityController<PaymentActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java).putExtra("url", url)
    return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup()
  }

  private val ActivityController<PaymentActivity>.web get() = get().findViewById<OnestorePaymentWebView>(ViewIds.paymentWebView)

  private fun ActivityController<PaymentActivity>.pay(productCode: String, orderId: String) {
    (shadowOf(web).getJavascriptInterface("android") as OnestorePaymentWebView.OnestoreJsInterface)
      .callOneStorePaymentWindow(productCode, orderId)
    // Lets the purchase flow and its result run before the test checks.
    idle()
  }

  @Test
  fun loadsTheUrlExtraSecurelyAndAnUnpaidPurchaseClosesWithResultOk() {
    val payment = open()
    assertEquals(url, shadowOf(payment.web).lastLoadedUrl)
    assertTrue(payment.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, payment.web.settings.mixedContentMode)

    // With no paid answer set, the purchase ends the screen with RESULT_OK.
    payment.pay("P1", "A1")
    assertTrue(payment.get().isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(payment.get()).resultCode)
  }

  @Test
  @Config(shadows = [PostKeepingWebView::class])
  fun paidPurchasePostsOrderAndTransactionToTheResultPage() {
    // The answer set here makes the purchase of P1 come back paid, with transaction id "T 9".
    c.e.a.a_2.paidAnswer = c.e.a.o.a_2(c.e.a.o.b_2("0000", "T 9", "receipt", listOf(c.e.a.o.c_2("P1"))))
    val payment = open()
    payment.pay("P1", "A 1&2")
    // Both ids are form-encoded, so a space becomes + and & becomes %26. The POST goes to the
    // result path under the payment URL.
    assertEquals("https://comics.example/payment/onestore/result" to "orderNumber=A+1%262&transactionId=T+9",
      Shadow.extract<PostKeepingWebView>(payment.web).post)
    // A paid purchase keeps the screen open on the result page.
    assertFalse(payment.get().isFinishing)
  }

  @Test
  fun everyCloseEndsWithResultOkAndDestroyDisposesBilling() {
    // The close button, the back key and the one-store close deep link each end the screen with
    // RESULT_OK.
    val closes = listOf<(ActivityController<PaymentActivity>) -> Unit>(
      { it.get().findViewById<ImageButton>(ViewIds.paymentCloseButton).performClick() },
      { it.get().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) },
      { it.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("toptoononestore://close"))) })
    assertEachClosesWithResultOk(::open, closes)

    val payment = open()
    // The manager is held before destroy so its client can still be checked afterwards; destroy
    // leaves it null.
    val billing = payment.get().field("billingManager")!!
    payment.pause().stop().destroy()
    assertNull(billing.field("billingClient"))
  }

  @Test
  fun loadErrorOpensTheNotFoundPageAndJsAlertConfirms() {
    val payment = open()
    // An error on a subresource leaves the payment page; the same error on the main frame opens
    // the not-found page.
    payment.web.webViewClient.onReceivedError(payment.web, request("https://comics.example/p", mainFrame = false), loadError(-8))
    assertEquals(url, shadowOf(payment.web).lastLoadedUrl)
    payment.web.webViewClient.onReceivedError(payment.web, request("https://comics.example/p"), loadError(-8))
    assertEquals("file:///android_asset/www/page_not_found.html?failingUrl=https%3A%2F%2Fcomics.example%2Fp" +
      "&errorCode=-8&description=timeout", shadowOf(payment.web).lastLoadedUrl)

    assertJsAlertConfirms(payment.web)
  }

  @Test
  fun linksReachTheirIntents() {
    val payment = open()
    // The payment screen's client routes the same app links as the main and popup screens.
    assertLinksReachTheirIntents { payment.web.webViewClient.shouldOverrideUrlLoading(payment.web, request(it)) }
  }
}
