/*
 * Keeps an in-memory, insertion-ordered log of typed events and answers queries on it: the latest
 * entry of a type or its time, the time since it, every entry of a type, and the summed gaps
 * between them.
 */
package io.pritenix.sdk.domain

import io.pritenix.sdk.time.Time

class TimeStampsStore {
    private val events = mutableListOf<EventEntry>()

    fun addEvent(entry: EventEntry) {
        events.add(entry)
    }

    fun lastEventTimeBy(id: String): Long? = lastEventBy(id)?.time

    fun lastEventBy(id: String): EventEntry? {
        // Matches on the entry's type field; the most recently added match wins, and null means
        // none.
        return events.lastOrNull { it.type == id }
    }

    fun timeSince(id: String, current: Long = Time.now()): Long? {
        return lastEventBy(id)?.run { since(current) }
    }

    fun getEventsBy(id: String): List<EventEntry> {
        return events.filter {
            it.type == id
        }
    }

    fun totalEventTime(id: String): Long {
        val filter = getEventsBy(id)
        var total = 0L

        // Sums the intervals between consecutive events of this type; fewer than two give zero.
        if (filter.size > 1) {
            for (no in 1..<filter.size) {
                // For times 10, 25 and 40 this adds 15 + 15 = 30.
                total += filter[no].time - filter[no - 1].time
            }
        }
        return total
    }

    fun clear() {
        events.clear()
    }
}
