package com.almerix.toptoon

import com.almerix.toptoon.google.re.R

/**
 * Ids of the views that the payment and popup screens look up in their layouts.
 */
object ViewIds {
  const val paymentWebView = R.id.paymentWebView
  const val paymentCloseButton = R.id.paymentCloseButton
  const val popupWebView = R.id.popupWebView
  const val popupCloseButton = R.id.popupCloseButton
}
