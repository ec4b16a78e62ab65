/*
 * Runs at most one asynchronous job at a time. It delivers only the result for the most recently
 * wanted id and calls idle when nothing is wanted.
 */
package org.dravadex.android

class Latest<I, O>(
  private val start: (I, (O) -> Unit) -> Unit,
  private val idle: () -> Unit,
) {
  private var running: I? = null
  private var wanted: I? = null
  private var deliver: ((O) -> Unit)? = null

  fun update(id: I?, receive: ((O) -> Unit)? = null) {
    // Repeating the pending id keeps its first receiver.
    if (id == wanted) return
    wanted = id
    deliver = receive
    pump()
  }

  private fun pump() {
    if (running != null) return
    val id = wanted
    if (id == null) {
      idle()
      return
    }
    running = id
    start(id) { result ->
      running = null
      // A result for an id that is no longer wanted is dropped, and pump then starts the current
      // one.
      if (wanted == id) {
        val receive = deliver
        wanted = null
        deliver = null
        receive?.invoke(result)
      }
      pump()
    }
  }
}
