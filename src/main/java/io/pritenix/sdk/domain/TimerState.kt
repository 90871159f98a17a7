package io.pritenix.sdk.domain

import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.uniqueName

/** One tick of a context's timer. */
data class TimerState(val state: State) {
    enum class State { STARTED, PULSE, STOPPED }

    fun isRunning(): Boolean = state != State.STOPPED
}

/** When an event of a type ([Event.Type.uniqueName]) was sent. */
data class EventEntry(val type: String, val time: Long) {
    fun since(current: Long): Long = current - time
}

fun Event.toEntry(): EventEntry = EventEntry(type.uniqueName(), time)
