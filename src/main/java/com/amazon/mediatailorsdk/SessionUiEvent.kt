package com.amazon.mediatailorsdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

enum class SessionUiEvent {
    /** An avail starts within the incoming ad countdown interval. */
    AD_INCOMING
}

/**
 * @property ttlInSecs seconds until the avail starts
 */
data class SessionUiEventData(val ttlInSecs: Double)

/**
 * Keeps the UI event listeners of a session and calls them on the main thread.
 */
class SessionUiEventManager : AdObserver() {
    private val listeners = CopyOnWriteArrayList<Pair<SessionUiEvent, (SessionUiEvent, SessionUiEventData) -> Unit>>()

    fun addEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        listeners.add(event to listener)
    }

    fun removeEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        listeners.remove(event to listener)
    }

    fun dispatchEvent(event: SessionUiEvent, data: SessionUiEventData) {
        threading.coroutineScope.launch(Dispatchers.Main) {
            listeners.filter { it.first == event }.forEach { it.second(event, data) }
        }
    }
}

internal fun createSessionUiEventManager() = SessionUiEventManager()
