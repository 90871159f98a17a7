/*
 * Produces a Session from a SessionConfiguration in one of two ways. If the configuration already
 * holds a tracking URL, a tracker and a session are built at once and reported with no network
 * call. Otherwise a session init URL is required: query and player parameters are gathered, and a
 * coroutine sends the init request and turns the returned manifest and tracking URLs into a
 * session. Each path ends in a call to either reportSuccess or reportError, and the network path
 * makes that call from inside the launched coroutine.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.network.session.SessionInitUseCase
import com.amazon.mediatailorsdk.network.session.model.SessionInitRequest
import com.amazon.mediatailorsdk.utils.absoluteUrl
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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

/**
 * Initialize a [Session] by a given [SessionConfiguration].
 *
 * This is an asynchronous operation. You'll receive the [Session] by the provided success callback, or
 * an error by the provided error callback.
 */
suspend fun initSession(
    config: SessionConfiguration,
    palNonce: String?,
    palNonceManager: PalNonceManagerWrapper,
    reportSuccess: (session: Session, reason: String?) -> Job,
    reportError: (code: Int, reason: String?) -> Job
) {
    val trackingUrl = config.trackingUrl
    // A blank tracking URL counts as absent; for example, "  " makes isValid false, so the code
    // falls through to the server request.
    val isValid = trackingUrl.isNullOrBlank().not()

    // tracking info has been provided, so no server request will be sent
    if (isValid) {
        val tracker = createSessionTracker(
            trackingUrl = trackingUrl,
            palNonceManager = palNonceManager,
            config = config
        )
        val session = createSessionObject(
            playbackUrl = null,
            trackingUrl = trackingUrl,
            palNonce = palNonce,
            palNonceManager = palNonceManager,
            tracker = tracker
        )
        // On this path the session has no playback URL, and only tracking is set up.
        reportSuccess(session, "Session initialized elsewhere")
        return
    }

    // missing minimum required information
    if (config.sessionInitUrl.isNullOrBlank()) {
        reportError(SessionErrorCode.INVALID_CONFIG.value, "Missing 'sessionInitUrl'")
        return
    }

    val sessionInitUrl = config.sessionInitUrl

    // query parameters: origin params plus enabled session features
    val queryParams = HashMap<String, String>()
    // Origin params go in first, so a feature key with the same name, such as overlayAvails,
    // overwrites the origin value.
    config.originParams?.let { queryParams.putAll(it) }
    config.sessionFeatures?.let { features ->
        features.overlayAvails?.let { queryParams["overlayAvails"] = it }
        features.availSuppression?.let { queryParams["availSuppression"] = it }
        features.adSignaling?.let { queryParams["adSignaling"] = it }
        features.reportingMode?.let { queryParams["reportingMode"] = it }
    }

    // player parameters: PAL nonce (if any) plus player-provided params
    val playerParams = HashMap<String, String>()
    if (!palNonce.isNullOrBlank()) {
        // The nonce is sent under the key givn, and only when it is non-blank.
        playerParams["givn"] = palNonce
    }
    // Player params are added after the nonce, so a caller-supplied givn entry replaces the PAL
    // nonce.
    config.playerParams?.let { playerParams.putAll(it) }

    // The request runs in the shared threading scope, and initSession returns once the coroutine
    // is launched, before any response arrives.
    threading.coroutineScope.launch {
        logger.d("createSession: Request sent to URL '$sessionInitUrl'")

        val sessionInitUseCase = SessionInitUseCase(network)
        val request = SessionInitRequest(queryParams, playerParams)
        val response = sessionInitUseCase(sessionInitUrl, request)
        if (response.isSuccess) {
            val data = response.data
            // Relative URLs in the response are resolved against sessionInitUrl.
            val playbackUrl = data?.manifestUrl?.let { absoluteUrl(it, sessionInitUrl) }
            // When the response has no tracking URL, the configured value is used instead; that
            // value is null or blank on this path, since a non-blank one took the early return, so
            // the check below then rejects the response.
            val trackingUrl = data?.trackingUrl?.let { absoluteUrl(it, sessionInitUrl) } ?: trackingUrl

            // Both URLs must be non-blank, or the response is reported as INVALID_INIT_RESPONSE.
            if (playbackUrl != null && playbackUrl.isNotBlank() &&
                trackingUrl != null && trackingUrl.isNotBlank()
            ) {
                val tracker = createSessionTracker(trackingUrl, palNonceManager, config)
                val session = createSessionObject(
                    playbackUrl = playbackUrl,
                    trackingUrl = trackingUrl,
                    palNonce = palNonce,
                    palNonceManager = palNonceManager,
                    tracker = tracker
                )
                reportSuccess(session, "Successful session response")
            } else {
                // missing minimum required tracking / playback info
                reportError(SessionErrorCode.INVALID_INIT_RESPONSE.value, "Invalid session response")
            }
        } else {
            // HTTP request failure
            reportError(SessionErrorCode.FAILED_INIT_RESPONSE.value, "Session init failed")
        }
    }
}

/**
 * Both initSession paths build their Session here, passing every argument through unchanged.
 */
internal fun createSessionObject(
    playbackUrl: String?,
    trackingUrl: String,
    palNonce: String?,
    palNonceManager: PalNonceManagerWrapper?,
    tracker: SessionTracker
) = Session(playbackUrl, trackingUrl, palNonce, palNonceManager, tracker)
