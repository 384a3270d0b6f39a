// Stand-in for the one-store billing client, which is not served here. It takes purchase requests
// and answers unpaid through the error callback, unless a test's own call sets a paid answer.
package c.e.a

import android.app.Activity
import android.os.Handler
import android.os.Looper
import c.e.a.l.d_2

class a_2 private constructor() {
  /**
   * Purchase callback: a(request, code, message) on an error or an unpaid purchase, c(result)
   * with a purchase's answer.
   */
  abstract class b_2 {
    abstract fun a(requestTuple: String?, resultCode: String?, message: String?)

    abstract fun c(result: c.e.a.o.a_2?)
  }

  private var disposed = false

  /**
   * Sends the purchase request; the answer comes on the main thread, none once disposed.
   */
  fun f(callback: b_2, request: d_2) {
    val answer = paidAnswer
    Handler(Looper.getMainLooper()).post {
      if (disposed) return@post
      if (answer != null) {
        callback.c(answer)
      } else {
        callback.a(request.payload, "1001", "unpaid: ${request.productId}")
      }
    }
  }

  fun d() {
    disposed = true
  }

  companion object {
    /**
     * The answer to a paid purchase; nothing but a test's own call sets it.
     */
    var paidAnswer: c.e.a.o.a_2? = null

    fun e(activity: Activity, mode: String): a_2 {
      return a_2()
    }
  }
}
