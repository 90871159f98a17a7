package com.amazon.mediatailorsdk

import kotlinx.coroutines.launch

/**
 * Every playback and tracking call is launched on the shared coroutine scope and returns at once,
 * so the caller never waits for the tracker.
 */
open class SessionCommon constructor(
    val playbackUrl: String?,
    val trackingUrl: String,
    val palNonce: String?,
    private val tracker: SessionTracker
) {
    /**
     *  Requests ad tracking information from Mediatailor
     */
    fun updateAdTrackingInfo() {
        // Errors thrown by the tracker surface in the coroutine, not to the caller.
        threading.coroutineScope.launch { tracker.updateAdTrackingInfo() }
    }

    /**
     * Starts automatic requests for ad tracking information from Mediatailor.
     *
     * @param requestInterval interval between requests
     */
    fun startUpdatingAdTrackingInfo(requestInterval: Double) {
        threading.coroutineScope.launch {
            tracker.startUpdatingAdTrackingInfo(
                requestInterval
            )
        }
    }

    /**
     * Stops automatic requests for ad tracking information from Mediatailor
     */
    fun stopUpdatingAdTrackingInfo() {
        threading.coroutineScope.launch { tracker.stopUpdatingAdTrackingInfo() }
    }

    /**
     * Informs the SDK about the current playhead value.
     *
     * @param playhead current playhead
     * @param programDateTime  media time for known timepoint on media time line.
     */
    fun onPlayheadUpdate(playhead: Double, programDateTime: Double? = null) {
        // Leaving programDateTime null reports only the playhead; both values are passed to the
        // tracker unchanged.
        threading.coroutineScope.launch { tracker.onPlayheadUpdate(playhead, programDateTime) }
    }

    /**
     * Informs SDK about changes in playback rate
     *
     * @param rate new playback rate
     */
    fun onPlaybackRateUpdate(rate: Double) {
        threading.coroutineScope.launch { tracker.onPlaybackRateUpdate(rate) }
    }

    /**
     * Informs SDK about changes in Playback state
     *
     * @param playbackEvent new playback state
     */
    fun onPlaybackEvent(playbackEvent: PlaybackEvent) {
        threading.coroutineScope.launch { tracker.onPlaybackEvent(playbackEvent) }
    }

    fun onAdClickthrough() {
        threading.coroutineScope.launch { tracker.onAdClickthrough() }
    }

    fun onAdSkip() {
        threading.coroutineScope.launch { tracker.onAdSkip() }
    }

    /**
     * Adds a listener to ad ui events.
     *
     * @param event event on which listener will be called
     * @param listener called on event
     */
    fun addUiEventListener(
        event: SessionUiEvent,
        listener: (event: SessionUiEvent, data: SessionUiEventData) -> Unit
    ) {
        // Registration runs directly rather than in a coroutine, so the listener is in place
        // before this call returns.
        tracker.addUiEventListener(event, listener)
    }

    /**
     * Removes a listener to ad ui events.
     *
     * @param event event on which listener will be called
     * @param listener called on event
     */
    fun removeUiEventListener(
        event: SessionUiEvent,
        listener: (event: SessionUiEvent, data: SessionUiEventData) -> Unit
    ) {
        tracker.removeUiEventListener(event, listener)
    }

    fun addAdObserver(adObserver: AdObserver) {
        tracker.addAdObserver(adObserver)
    }

    fun removeAdObserver(adObserver: AdObserver) {
        tracker.removeAdObserver(adObserver)
    }

    /**
     * The receiver runs inside the launched coroutine, not on the caller's thread, after this
     * method has returned, and it can receive null.
     */
    fun getAllAds(receiver: (ads: List<AdData>?) -> Unit) {
        threading.coroutineScope.launch { receiver(tracker.getAllAds()) }
    }

    fun getAllNonLinearAds(receiver: (nonLinearAds: List<NonLinearAdsData>?) -> Unit) {
        threading.coroutineScope.launch { receiver(tracker.getAllNonLinearAds()) }
    }

    /**
     * Call this when Session is ending.
     */
    fun destroy() {
    }
}
