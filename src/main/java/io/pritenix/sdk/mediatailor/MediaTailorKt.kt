/*
 * Connects a MediaTailor ad session to a DzAdapter in both directions. setupAdSession stores the
 * session in MediaTailorHelper and adds an AdObserver that turns tracking events and progress into
 * DzAdEvents for onAdEvent, optionally feeding Open Measurement. It also adds a playback listener
 * that pushes the adapter's playhead and playback events back into the session. sessionListeners
 * remembers that listener per adapter, so a repeated setup or removeSession can take it off again.
 * trackAdSkip and trackAdClick act on the most recently stored session and do nothing after
 * removeSession.
 */
@file:JvmName("MediaTailorKt")

package io.pritenix.sdk.mediatailor

import android.view.View
import com.amazon.mediatailorsdk.AdData
import com.amazon.mediatailorsdk.AdObserver
import com.amazon.mediatailorsdk.AdTrackingEvent
import com.amazon.mediatailorsdk.PlaybackEvent
import com.amazon.mediatailorsdk.Session
import io.pritenix.sdk.DzAdapter
import io.pritenix.sdk.ad.DzAd
import io.pritenix.sdk.ad.DzAdEvent
import io.pritenix.sdk.ad.DzAdEventType
import io.pritenix.sdk.openmeasurement.OMManager
import io.pritenix.sdk.utils.AdapterCallbackListener
import io.pritenix.sdk.utils.DzPlaybackEvent
import java.util.WeakHashMap

/**
 * Extension method that sets up AdSession with pritenix event listening
 *
 * @param session The Amazon MediaTailor Android SDK [Session] instance.
 * @param adView The [View] the ad is shown in.
 * @param contentUrl URL of the content being played.
 */
fun DzAdapter.setupAdSession(
    session: Session,
    adView: View,
    contentUrl: String,
    enableOm: Boolean = false,
) {
    // The session is shared process-wide, so a setup on one adapter replaces the session that any
    // other adapter set up.
    MediaTailorHelper.setMediaSession(session)
    session.addAdObserver(object : AdObserver() {
        override fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) {
            super.onAdTrackingEvent(adData, adTrackingEvent)
            val event = adTrackingEvent.toPritenixEvent(adData)
            this@setupAdSession.onAdEvent(event)
        }

        // Builds the ad from the adapter's own playhead in seconds; the callback's elapsed time
        // and playhead are not used.
        override fun onAdProgress(adData: AdData, adElapsedTime: Double, playhead: Double) {
            super.onAdProgress(adData, adElapsedTime, playhead)
            val event = DzAdEvent(DzAdEventType.AD_PROGRESS, adData.toDzAd(getPlayHeadSeconds()))
            this@setupAdSession.onAdEvent(event)
        }

        // Closes the Open Measurement session when the ad finishes.
        override fun onAdEnd(adData: AdData) {
            super.onAdEnd(adData)
            OMManager.onSessionEnd()
        }

        private fun AdTrackingEvent.toPritenixEvent(adData: AdData): DzAdEvent {
            val ad = adData.toDzAd(this@setupAdSession.getPlayHeadSeconds())
            // handleAdEvent receives a block that creates the Open Measurement session for this
            // ad, view and content URL. OMManager decides when that block runs.
            if (enableOm) {
                try {
                    OMManager.handleAdEvent(this.toOmEvent(adData, ad.position)) {
                        OMManager.initSession(adData, adView, contentUrl, "datazoomio")
                    }
                } catch (e: Exception) {
                    // Open Measurement failures must not break ad event reporting
                }

            }
            // The ad event is built whether or not the Open Measurement step succeeded.
            return DzAdEvent(type = this.toDzEventType(), ad = ad)
        }
    })

    // A new setup replaces the listener of the previous one, so positions are forwarded once.
    sessionListeners.remove(this)?.let(this::removePlaybackListener)
    // The adapter playhead is passed on in milliseconds; MediaTailorHelper converts it and the
    // live playhead to seconds.
    this.addPlaybackListener(object : AdapterCallbackListener {
        override fun onPlaybackUpdate(playHeadMs: Long, livePlayHeadMs: Double?) {
            MediaTailorHelper.updateProgress(playHeadMs.toDouble(), livePlayHeadMs)
        }

        override fun onAdPlaybackEvents(event: DzPlaybackEvent) {
            MediaTailorHelper.sendAdPlaybackEvents(event.toAdEvents())
        }
    }.also { sessionListeners[this] = it })
}

/**
 * The playback listener that each adapter's setupAdSession added, until a new setup or removeSession.
 * Weak keys, so an adapter dropped without removeSession isn't kept alive here.
 */
private val sessionListeners = WeakHashMap<DzAdapter, AdapterCallbackListener>()

fun DzAdapter.trackAdSkip() {
    MediaTailorHelper.onAdSkip()
}

fun DzAdapter.trackAdClick() {
    MediaTailorHelper.onAdClickThrough()
}

/**
 * Clears the shared session first, then drops this adapter's playback listener so that position
 * updates stop reaching MediaTailor.
 */
fun DzAdapter.removeSession() {
    MediaTailorHelper.removeMediaSession()
    sessionListeners.remove(this)?.let(this::removePlaybackListener)
}

/**
 * playHead is whole seconds, so currentPlayHeadMs is 1000 times its distance from the ad's start:
 * playhead 125 and start 120 give 5000. Missing text fields become empty strings and the index
 * becomes 1-based. Missing avail values become 0, which adPosition reads as a pre-roll.
 */
private fun AdData.toDzAd(playHead: Long): DzAd {
    return DzAd(
        id = this.adId ?: "",
        duration = this.duration.toLong(),
        title = this.adTitle ?: "",
        system = this.adSystem ?: "",
        creativeId = this.creativeId ?: "",
        skipOffset = this.skipOffset.toLong(),
        clickThroughUrls = emptyList(),
        impressionUrls = emptyList(),
        trackingUrls = emptyList(),
        clickUrl = this.videoClickThrough,
        currentPlayHeadMs = 1000 * (playHead - this.start.toLong()),
        position = adPosition(
            this.availStart?.toLong() ?: 0,
            this.availDuration?.toLong() ?: 0,
            playHead
        ),
        index = this.availAdIndex + 1,
        totalAds = this.availAdCount
    )

}

/**
 * An avail starting at 0 is a pre-roll. One whose end equals the playhead exactly is a post-roll,
 * for example start 300 and duration 30 at playhead 330. Anything else, such as playhead 310 for
 * that avail, is a mid-roll.
 */
private fun adPosition(availStart: Long, duration: Long, playHead: Long): DzAd.Position {
    return when {
        availStart == 0L -> DzAd.Position.PreRoll
        availStart + duration == playHead -> DzAd.Position.PostRoll
        else -> DzAd.Position.MidRoll
    }
}

/**
 * Exhaustive over AdTrackingEvent with no else branch, so a new constant stops compilation until
 * it is mapped here.
 */
private fun AdTrackingEvent.toDzEventType(): DzAdEventType {
    return when (this) {
        AdTrackingEvent.LOADED -> DzAdEventType.LOADED
        AdTrackingEvent.CLICK_THROUGH -> DzAdEventType.CLICKED
        AdTrackingEvent.START -> DzAdEventType.STARTED
        AdTrackingEvent.FIRST_QUARTILE -> DzAdEventType.FIRST_QUARTILE
        AdTrackingEvent.MID_POINT -> DzAdEventType.MIDPOINT
        AdTrackingEvent.THIRD_QUARTILE -> DzAdEventType.THIRD_QUARTILE
        AdTrackingEvent.COMPLETE -> DzAdEventType.COMPLETED
        AdTrackingEvent.SKIP -> DzAdEventType.SKIPPED
        AdTrackingEvent.PAUSE -> DzAdEventType.PAUSED
        AdTrackingEvent.RESUME -> DzAdEventType.RESUMED
        AdTrackingEvent.IMPRESSION -> DzAdEventType.IMPRESSION
        AdTrackingEvent.MUTE -> DzAdEventType.MUTED
        AdTrackingEvent.UNMUTE -> DzAdEventType.UNMUTED
        AdTrackingEvent.FULLSCREEN -> DzAdEventType.FULLSCREEN
        AdTrackingEvent.EXIT_FULLSCREEN -> DzAdEventType.EXIT_FULLSCREEN
    }
}

/**
 * PLAYING maps to the session's START event; the other three keep their names.
 */
private fun DzPlaybackEvent.toAdEvents(): PlaybackEvent {
    return when (this) {
        DzPlaybackEvent.PLAYING -> PlaybackEvent.START
        DzPlaybackEvent.RESUME -> PlaybackEvent.RESUME
        DzPlaybackEvent.PAUSE -> PlaybackEvent.PAUSE
        DzPlaybackEvent.END -> PlaybackEvent.END
    }
}

/**
 * Divides the adapter playhead by 1000 and truncates, so 12999 gives 12.
 */
private fun DzAdapter.getPlayHeadSeconds(): Long {
    return (playHead.toDouble() / 1000).toLong()
}
