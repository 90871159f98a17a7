package com.amazon.mediatailorsdk

/**
 * This is a Session class
 * It represents a MediaTailor Session
 */
class Session(
    playbackUrl: String?,
    trackingUrl: String,
    palNonce: String?,
    palNonceManager: PalNonceManagerWrapper?,
    tracker: SessionTracker
) : SessionCommon(playbackUrl, trackingUrl, palNonce, tracker) {

}
