/*
 * Maps numeric player states onto the four-value DzPlayerState enum and gives a one-line check for
 * each value. The mapping is total, so an unlisted code such as 0 or 7 becomes Idle.
 */
package io.pritenix.sdk.player

// Numeric player states: 2 = buffering, 3 = ready, 4 = ended, anything else = idle.
internal fun wrapperStateFrom(state: Int): DzPlayerState = when (state) {
    2 -> DzPlayerState.Buffering
    3 -> DzPlayerState.Ready
    4 -> DzPlayerState.Ended
    else -> DzPlayerState.Idle
}

val DzPlayerState.isIdle: Boolean
    get() = this == DzPlayerState.Idle

internal val DzPlayerState.isBuffering: Boolean
    get() = this == DzPlayerState.Buffering

internal val DzPlayerState.isReady: Boolean
    get() = this == DzPlayerState.Ready

internal val DzPlayerState.isEnded: Boolean
    get() = this == DzPlayerState.Ended

enum class DzPlayerState { Idle, Buffering, Ready, Ended }
