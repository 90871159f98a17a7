/*
 * Keeps one module-wide PAL NonceLoader and uses it to request nonces. palInit builds the loader
 * from the consent settings and stores it, replacing any earlier one. palRequestNonceManager needs
 * that loader: it copies each request parameter that is set onto a NonceRequest and fills in
 * session ID, OMID partner name and version, and API frameworks with defaults when they are
 * absent. It reports through a single callback that carries either a nonce and a wrapped manager
 * or an error string.
 */
package com.amazon.mediatailorsdk

import android.content.Context
import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.utils.randomUUID
import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceRequest

/**
 * Create a NonceLoader instance and set it as a current one
 */
fun palInit(context: Context, consentSettings: PalConsentSettings) {
    // The consent flags are fixed when the loader is built, so changing them takes another palInit
    // call.
    val nonceLoader = NonceLoader(context, ConsentSettings.builder()
            .allowStorage(consentSettings.allowStorage)
            .directedForChildOrUnknownAge(consentSettings.directedForChildOrUnknownAge)
            .build())

    // A repeated palInit is allowed: it only logs a warning, and the new loader replaces the old
    // one for all later requests.
    if (currentNonceLoader != null) {
        logger.w("initPal: Resetting NonceLoader")
    }
    currentNonceLoader = nonceLoader
}

/**
 * This stays null until palInit runs, and while it is null every nonce request fails with the
 * not-initialized message.
 */
private var currentNonceLoader: NonceLoader? = null

/**
 * Request a NonceManager using previously set NonceLoader instance
 */
fun palRequestNonceManager(requestParams: PalNonceRequestParams, callback: (palNonce: String?, palNonceManagerWrapper: PalNonceManagerWrapper?, error: String?) -> Unit) {
    if (currentNonceLoader != null) {
        val nonceRequest = NonceRequest.builder()
        // customer fields
        requestParams.adWillAutoPlay?.let { nonceRequest.willAdAutoPlay(it) }
        requestParams.adWillPlayMuted?.let { nonceRequest.willAdPlayMuted(it) }
        requestParams.continuousPlayback?.let { nonceRequest.continuousPlayback(it) }
        requestParams.descriptionUrl?.let { nonceRequest.descriptionURL(it) }
        requestParams.iconsSupported?.let { nonceRequest.iconsSupported(it) }
        requestParams.nonceLengthLimit?.let { nonceRequest.nonceLengthLimit(it) }
        requestParams.playerType?.let { nonceRequest.playerType(it) }
        requestParams.playerVersion?.let { nonceRequest.playerVersion(it) }
        requestParams.ppid?.let { nonceRequest.ppid(it) }
        requestParams.videoHeight?.let { nonceRequest.videoPlayerHeight(it) }
        requestParams.videoWidth?.let { nonceRequest.videoPlayerWidth(it) }
        // fields that fall back to SDK defaults
        requestParams.sessionId?.let { nonceRequest.sessionId(it) } ?: nonceRequest.sessionId(randomUUID())
        // An unset OMID field falls back to the constants; for example, a null omidPartnerName
        // sends DEFAULT_OMID_PARTNER_NAME.
        requestParams.omidPartnerName?.let { nonceRequest.omidPartnerName(it) } ?: nonceRequest.omidPartnerName(DEFAULT_OMID_PARTNER_NAME)
        requestParams.omidPartnerVersion?.let { nonceRequest.omidPartnerVersion(it) } ?: nonceRequest.omidPartnerVersion(
                DEFAULT_OMID_PARTNER_VERSION
        )
        // Only a null set falls back to DEFAULT_SUPPORTED_API_FRAMEWORKS, so an explicit empty set
        // is passed on as it is.
        requestParams.supportedApiFrameworks?.let { nonceRequest.supportedApiFrameworks(it) } ?: nonceRequest.supportedApiFrameworks(DEFAULT_SUPPORTED_API_FRAMEWORKS)



        // Loading is asynchronous, and the callback runs later from the task listeners.
        val request = currentNonceLoader?.loadNonceManager(nonceRequest.build())
        request?.addOnSuccessListener { nonceManager ->
            val palNonce = nonceManager.nonce
            val palNonceManagerWrapper = AndroidPalNonceManagerWrapper(nonceManager)
            callback(palNonce, palNonceManagerWrapper, null)
        }?.addOnFailureListener { exception ->
            callback(null, null, exception.toString())
        }
    } else {
        // Without palInit, the callback runs at once with this message and the loader is never
        // called.
        callback(null, null, "PAL isn't initialized")
    }
}
