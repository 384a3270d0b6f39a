package common.debug.log

/**
 * Logging helpers of the web views; they hand on to the logger set up in AppController.
 */
object Logger {
  fun debug(message: String?) {
    com.orhanobut.logger.Logger.d(message)
  }

  fun error(message: String?) {
    com.orhanobut.logger.Logger.e("$message")
  }
}

fun String?.logDebug() = Logger.debug(this)

fun String?.logError() = Logger.error(this)

fun Any?.logValue() = com.orhanobut.logger.Logger.d(this)
