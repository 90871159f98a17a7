/*
 * Passes each session id to the adapter to start a new content session.
 */
package io.pritenix.sdk

internal class ContentSessionStarter(private val receiver: DzAdapter) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        receiver.startNewContentSession(sessionId)
    }
}
