package com.almerix.toptoon.config

/**
 * Only onRedirect and onRedirectFailed have default empty bodies; implementers must provide every
 * other method.
 */
interface NavigationCallback {
  /**
   * Called when the url matches the navigation base url
   */
  fun onAuthorized()

  /**
   * Called when the navigation process is cancelled
   */
  fun onCancelled()

  /**
   * Called when the url redirects. Does nothing by default.
   *
   * @param redirect
   */
  fun onRedirect(redirect: String) {
  }

  /**
   * Called when a redirect fails. Does nothing by default.
   *
   * @param redirect
   */
  fun onRedirectFailed(redirect: String) {
  }

  /**
   * Called when there is an error.
   */
  fun onError(title: String, message: String)

  /**
   * Called when there is a special message.
   */
  fun onMessage(message: String)

  /**
   * Returns a URL from the calling activity to process.
   *
   * @return URL
   */
  fun getRedirectUrl(): String

  /**
   * Called with a result code.
   */
  fun onResultCode(code: Int)

  /**
   * Called when there is a result Code with data.
   */
  fun onResultWithData(code: Int, title: String, message: String)

  /**
   * Called when we received a navigation url.
   * We have to navigate this path from the caller.
   */
  fun onNavigate(url: String)

  /**
   * Called when we received a message to show a dialog.
   */
  fun onShowDialog(message: String)

  /**
   * Called when we received a message and have to load a url in InnerWebView.
   */
  fun onLoadUrl(url: String)

  /**
   * Has no default body, so every implementer must handle it.
   */
  fun onFinish(message: String)
}
