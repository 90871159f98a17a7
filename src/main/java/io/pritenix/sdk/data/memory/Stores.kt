package io.pritenix.sdk.data.memory

import io.pritenix.sdk.model.FluxData
import io.pritenix.sdk.model.PendingFlag
import io.pritenix.sdk.model.Preference
import kotlinx.coroutines.delay
import java.util.concurrent.ConcurrentHashMap

/** Flags and counters of one adapter (or, as the global store, of all). */
class PreferenceStore {
    private val store = ConcurrentHashMap<Preference.Type, Any>()

    fun put(preference: Preference) {
        store[preference.type] = preference.data
    }

    fun get(type: Preference.Type): Any? = store[type]

    fun clear() = store.clear()
}

/** Which config a ConfigStore entry is. */
enum class ConfigId(val value: String) { Main("main") }

/** Reasons that hold events in the pending queue. */
interface FlagsPersistence {
    suspend fun addFlag(flag: PendingFlag)
    fun removeFlag(flag: PendingFlag)
    fun clearAllFlags()
    fun getFlags(): List<PendingFlag>
    fun isFlagApplied(flag: PendingFlag): Boolean
    fun flagApplied(): Boolean
}

const val SOFT_FLAG_TIMEOUT_MS = 5_000L

/** Releases a soft [flag] after [SOFT_FLAG_TIMEOUT_MS]. */
suspend fun addFlagTimeout(flag: PendingFlag, persistence: FlagsPersistence) {
    delay(SOFT_FLAG_TIMEOUT_MS)
    persistence.removeFlag(flag)
}

/** Adds one to an Int counter, starting from 0. */
fun FluxDataStore.increaseCounter(type: FluxData.Type) {
    put(to(type, (get<Int>(type) ?: 0) + 1))
}

/** Stores in [target] the sum of the Int counters [types]. */
fun FluxDataStore.sumOf(target: FluxData.Type, types: List<FluxData.Type>) {
    put(to(target, types.sumOf { get<Int>(it) ?: 0 }))
}

/** Adds [elapsed] ms to a Long duration. */
fun FluxDataStore.updateDuration(type: FluxData.Type, elapsed: Long) {
    put(to(type, (get<Long>(type) ?: 0L) + elapsed))
}
