package io.pritenix.sdk.threading

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The coroutine scope the SDK's background work runs in. */
interface ThreadingScope {
    val coroutineScope: CoroutineScope
}

/** Background work on the IO dispatcher; one failing job does not cancel the others. */
class ThreadingScopeImp : ThreadingScope {
    override val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
