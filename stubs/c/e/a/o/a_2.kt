// Stand-in for the one-store billing client's purchase answer (not served here).
package c.e.a.o

class a_2(val d: b_2?)

/**
 * b: result code ("0000" is paid), c: transaction id, d: receipt, f: the products bought.
 */
class b_2(val b: String, val c: String, val d: String, val f: List<c_2>)

/**
 * b: the product's id.
 */
class c_2(val b: String)
