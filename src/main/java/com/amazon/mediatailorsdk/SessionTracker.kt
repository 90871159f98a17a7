package com.amazon.mediatailorsdk

/**
 * Creates a "connected" [SessionTracker] instance based on the provided parameters.
 */
suspend fun createSessionTracker(
    trackingUrl: String,
    palNonceManager: PalNonceManagerWrapper,
    config: SessionConfiguration
): SessionTracker {
    val tracker = SessionTracker(
        trackingUrl = trackingUrl,
        palNonceManager = palNonceManager,
        config = config
    )

    // A negative interval skips the initial fetch. Otherwise the first request is issued before
    // the tracker is returned.
    if (tracker.trackingRequestInterval >= 0.0) {
        tracker.requestAdTrackingInfo(0.0)
    }

    return tracker
}
