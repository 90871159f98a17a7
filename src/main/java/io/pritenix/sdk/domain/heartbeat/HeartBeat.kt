/*
 * Schedules heartbeat callbacks while content or an ad plays. Player-state and playhead updates
 * set a deadline one config interval ahead and mark activity. checkHeartbeat, which must be called
 * repeatedly, fires once the deadline passes. It sets a new deadline only if activity was reported
 * since the previous firing; otherwise it clears the deadline until the next update.
 */
package io.pritenix.sdk.domain.heartbeat

import io.pritenix.sdk.time.Time

class HeartBeat(
    private val fireHeartbeatEvent: () -> Unit,
    private val getConfigInterval: () -> Long,
    private val isContentSessionEnding: () -> Boolean,
    private val isContentOrAdPlaying: () -> Boolean,
) {
    private var heartbeatContinuation = false
    /**
     * Zero means no heartbeat is scheduled.
     */
    private var nextHeartbeatTime: Long = 0


    fun onPlayerStateChange() {
        if (isContentSessionEnding()) {
            nextHeartbeatTime = 0
        } else {
            if (isContentOrAdPlaying() && nextHeartbeatTime == 0L) {
                nextHeartbeatTime = Time.now() + getConfigInterval()
            }
            heartbeatContinuation = true
        }
    }

    fun onPlayHeadUpdate() {
        if (isContentOrAdPlaying()) {
            if (nextHeartbeatTime == 0L) {
                nextHeartbeatTime = Time.now() + getConfigInterval()
            }
            heartbeatContinuation = true
        }
    }

    fun checkHeartbeat() {
        if (nextHeartbeatTime > 0 && Time.now() >= nextHeartbeatTime) {
            if (heartbeatContinuation) {
                // Fire regular heartbeat event
                fireHeartbeatEvent()
                nextHeartbeatTime = Time.now() + getConfigInterval()
            } else {
                nextHeartbeatTime = 0
            }
            // Activity must be reported again before the next deadline to keep heartbeats firing.
            heartbeatContinuation = false
        }
    }


}
