package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.network.NetworkClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's own coroutine scope. One thread at a time, so calls launched in order (playhead
 * updates, playback events) are handled in that order.
 */
internal object threading {
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
}

/**
 * The HTTP client the SDK sends all its requests with.
 */
internal val network = NetworkClient()
