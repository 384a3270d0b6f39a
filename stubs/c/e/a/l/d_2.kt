// Stand-in for the one-store billing client's purchase request (not served here).
package c.e.a.l

class d_2(val appId: String, val productId: String, val payload: String) {
  class b_2(private val appId: String, private val productId: String) {
    private var payload = ""

    fun b(payload: String): b_2 {
      this.payload = payload
      return this
    }

    fun d(): d_2 {
      return d_2(appId, productId, payload)
    }
  }
}
