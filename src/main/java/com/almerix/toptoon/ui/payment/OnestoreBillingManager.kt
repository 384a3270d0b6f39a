/*
 * Runs a purchase through a client object built from the activity and reports the outcome to a
 * PaymentCallback. requestPurchase builds a request from the store key, item code and order id,
 * then passes it to the client with an anonymous listener. dispose releases the client. After
 * that, any requestPurchase or dispose call throws on the null client.
 */
package com.almerix.toptoon.ui.payment

import androidx.appcompat.app.AppCompatActivity
import c.e.a.a_2
import c.e.a.l.d_2
import com.orhanobut.logger.Logger

class OnestoreBillingManager {
    private val activity: AppCompatActivity
    private var billingClient: a_2?
    private val storeKey: String = "ONESTORE_APP_ID"

    constructor(currentActivity: AppCompatActivity) {
        activity = currentActivity
        billingClient = a_2.e(currentActivity, "release")
    }


    fun requestPurchase(itemCode: String, orderId: String, callback: PaymentCallback) {
        Logger.d("p_id = $itemCode orderId = $orderId")
        val requestTuple = d_2.b_2(storeKey, itemCode).b(orderId).d()

        billingClient!!.f(object : a_2.b_2() {
            override fun a(requestTuple: String?, resultCode: String?, message: String?) {
                Logger.d("billing callback is Error requestid : $requestTuple message : $message($resultCode)")
                // This path always reports failure with an empty message; the request id, code and
                // message are only logged.
                callback.onFailure("")
            }

            override fun c(result: c.e.a.o.a_2?) {
                val callbackData = result!!.d
                if (callbackData == null) {
                    Logger.d("callback result is null!!")
                    callback.onFailure("response is null data!!")
                } else if (callbackData.b.equals("0000") && !callbackData.f.isEmpty()) {
                    Logger.d(callbackData)
                    val paymentId = callbackData.f[0].b
                    callback.onSuccess(paymentId, callbackData.c, callbackData.d)
                } else {
                    Logger.d("biling cancle")
                    callback.onFailure("")
                }
            }
        }, requestTuple)
    }

    fun dispose() {
        billingClient!!.d()
        billingClient = null
    }
}
