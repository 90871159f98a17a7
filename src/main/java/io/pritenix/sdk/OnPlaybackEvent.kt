package io.pritenix.sdk

import io.pritenix.sdk.utils.DzPlaybackEvent
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes each DzPlaybackEvent to DzAdapter.onPlaybackEvent; a non-DzAdapter receiver throws
 * ClassCastException.
 */
internal class OnPlaybackEvent(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, DzAdapter::class.java, "onPlaybackEvent", "onPlaybackEvent(Lio/pritenix/sdk/utils/DzPlaybackEvent;)V", 0),
    (DzPlaybackEvent) -> Unit {
    override fun invoke(p0: DzPlaybackEvent) {
        (receiver as DzAdapter).onPlaybackEvent(p0)
    }
}
