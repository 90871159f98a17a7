/*
 * Keeps one lazily created session, stamped with the current time and a random id. endSession
 * drops it, so the next currentSession call creates a new one; restartSession does both steps.
 */
package io.pritenix.sdk.domain

import io.pritenix.sdk.randomUUID
import io.pritenix.sdk.time.Time

internal class SessionManager {
    private var session: Session? = null

    fun currentSession(): Session {
        if (session == null) {
            session = Session()
        }
        return session!!
    }

    fun restartSession(): Session {
        endSession()
        return currentSession()
    }

    fun endSession() {
        session = null
    }

    fun isAlive() = session != null


    data class Session(
        val time: Long = Time.now(),
        val id: String = randomUUID()
    )
}
