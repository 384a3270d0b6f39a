/*
 * Carries one purchase outcome back: identifiers and receipt, or a failure message.
 */
package com.almerix.toptoon.ui.payment

interface PaymentCallback {
    fun onSuccess(paymentId: String, productId: String, receiptData: String)
    fun onFailure(message: String)
}
