/*
 * Keeps a single current ad session together with the `AdEvents` and `MediaEvents` objects created
 * from it. `setSession` builds both event objects from the new session and then registers the ad
 * view. Each media-event method first recreates `MediaEvents` if it is null, then forwards the
 * call. Session and ad-event calls use safe calls, so they do nothing while no session or ad
 * events exist. `finishSession` clears only the session; the two event objects keep their values
 * until the next `setSession`.
 */
package io.pritenix.sdk.openmeasurement

import android.view.View

import com.iab.omid.library.datazoomio.adsession.AdEvents
import com.iab.omid.library.datazoomio.adsession.AdSession
import com.iab.omid.library.datazoomio.adsession.media.InteractionType
import com.iab.omid.library.datazoomio.adsession.media.MediaEvents

object OMSessionManager {
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null
    private var session: AdSession? = null

    /**
     * Both event objects are built from the new session before the view is registered and before
     * `startSession` is called.
     */
    fun setSession(adSession: AdSession, view: View) {
        this.session = adSession
        initMediaEvents()
        initAdEvents()
        session?.registerAdView(view)
    }

    private fun initAdEvents() {
        adEvents =
            AdEvents.createAdEvents(session)
    }

    fun startSession() {
        session?.start()
    }

    fun fireImpression() {
        adEvents?.impressionOccurred()
    }

    fun fireLoaded(vastProperties: OMVastProperties) {
        adEvents?.loaded(vastProperties.toVastProperties())
    }

    fun firstQuartile() {
        // Lazily creates `MediaEvents` from the current session if none exists; the same guard
        // repeats in every media-event method below.
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.firstQuartile()
    }

    fun midpoint() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.midpoint()
    }

    fun adStart(duration: Float, volume: Float) {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.start(duration, volume)
    }

    fun thirdQuartile() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.thirdQuartile()
    }

    fun complete() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.complete()
    }

    fun pause() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.pause()
    }

    fun resume() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.resume()
    }

    fun clickThrough() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.adUserInteraction(InteractionType.CLICK)
    }

    fun bufferStart() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.bufferStart()
    }

    fun bufferFinish() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.bufferFinish()
    }

    fun skipped() {
        if (mediaEvents == null) {
            initMediaEvents()
        }
        mediaEvents?.skipped()
    }

    /**
     * Finishes the current session and drops it, so later `startSession` and `finishSession` calls
     * do nothing until `setSession` runs again.
     */
    fun finishSession() {
        session?.finish()
        session = null
    }

    private fun initMediaEvents() {
        // Always built from whatever session is current at the time of the call.
        mediaEvents = MediaEvents.createMediaEvents(session)
    }
}
