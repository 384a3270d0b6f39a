package common.util.log

/**
 * Logging helpers of the popup and payment screens; they hand on to the logger set up in
 * AppController.
 */
object Logger {
  fun logMessage(message: String) {
    com.orhanobut.logger.Logger.d(message)
  }

  fun logObject(value: Any?) {
    com.orhanobut.logger.Logger.d(value)
  }
}
