/*
 * Tracks pending flags in a set that starts with CONFIG, so flagApplied is true until CONFIG is
 * removed. Adding a soft flag launches a coroutine on Dispatchers.Default that runs addFlagTimeout
 * with this store. clearAllFlags cancels the job held in timeoutJob and then empties the set.
 */
package io.pritenix.sdk.data.memory

import io.pritenix.sdk.model.PendingFlag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FlagsPersistenceImp : FlagsPersistence {
    private var timeoutJob: Job? = null
    private val flagsApplied = mutableSetOf<PendingFlag>(PendingFlag.CONFIG)

    override suspend fun addFlag(flag: PendingFlag) {
        // The set ignores duplicates, but a duplicate soft flag still launches another timeout.
        flagsApplied.add(flag)
        // Soft flags are released again by a background timeout
        if (flag.isSoftFlag())
            // Only the most recent launch is kept in timeoutJob, so that job is the only one
            // clearAllFlags cancels.
            timeoutJob = CoroutineScope(Dispatchers.Default).launch { addFlagTimeout(flag, this@FlagsPersistenceImp) }
    }

    override fun removeFlag(flag: PendingFlag) {
        if (flagsApplied.contains(flag))
            flagsApplied.remove(flag)
    }

    override fun clearAllFlags() {
        timeoutJob?.cancel()
        flagsApplied.clear()
    }

    override fun getFlags(): List<PendingFlag> {
        return flagsApplied.toList()
    }

    override fun isFlagApplied(flag: PendingFlag): Boolean {
        return flagsApplied.contains(flag)
    }

    override fun flagApplied(): Boolean {
        return flagsApplied.isNotEmpty()
    }
}
