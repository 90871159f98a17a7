/*
 * One-argument callback that passes each DzPlaybackEvent to onPlaybackEvent on a receiver cast to
 * DzAdapter.
 */
package io.pritenix.sdk

import io.pritenix.sdk.utils.DzPlaybackEvent
internal class OnPlaybackEvent(private val receiver: Any?) : (DzPlaybackEvent) -> Unit {
    override fun invoke(event: DzPlaybackEvent) {
        (receiver as DzAdapter).onPlaybackEvent(event)
    }
}
