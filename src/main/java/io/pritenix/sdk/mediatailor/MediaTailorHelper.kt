/*
 * Keeps one MediaTailor session shared across the whole process and forwards playhead, playback
 * and ad interaction calls to it. Before setMediaSession runs, or after removeMediaSession, every
 * forwarding call does nothing.
 */
package io.pritenix.sdk.mediatailor

import com.amazon.mediatailorsdk.PlaybackEvent
import com.amazon.mediatailorsdk.Session
import com.amazon.mediatailorsdk.SessionCommon

internal object MediaTailorHelper {

    private var session: Session? = null

    fun setMediaSession(session: Session) {
        this.session = session
    }

    fun removeMediaSession() {
        this.session = null
    }

    /**
     * Converts milliseconds to seconds, so 90500 becomes 90.5. With no live playhead it uses the
     * single-argument update through SessionCommon; otherwise it passes both values.
     */
    fun updateProgress(playHeadMs: Double, livePlayHeadMs: Double?) {
        when (livePlayHeadMs) {
            null -> {
                (this.session as? SessionCommon)?.onPlayheadUpdate(
                    playHeadMs.div(1000)
                )
            }

            else -> {
                session?.onPlayheadUpdate(
                    playHeadMs.div(1000),
                    livePlayHeadMs.div(1000)
                )
            }
        }
    }

    fun sendAdPlaybackEvents(event: PlaybackEvent) {
        session?.onPlaybackEvent(event)
    }

    fun onAdClickThrough() {
        session?.onAdClickthrough()
    }

    fun onAdSkip() {
        session?.onAdSkip()
    }

}
