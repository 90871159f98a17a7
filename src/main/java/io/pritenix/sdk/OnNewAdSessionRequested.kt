/*
 * One-argument callback that passes the session id to onNewAdSessionRequested on a receiver cast
 * to DzAdapter.
 */
package io.pritenix.sdk

internal class OnNewAdSessionRequested(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        (receiver as DzAdapter).onNewAdSessionRequested(sessionId)
    }
}
