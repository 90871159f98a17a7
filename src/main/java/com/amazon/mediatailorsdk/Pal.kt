package com.amazon.mediatailorsdk

/**
 * The PAL nonce manager of a session: the nonce and the playback and click signals.
 */
interface PalNonceManagerWrapper {
    fun getNonce(): String
    fun sendPlaybackStart()
    fun sendPlaybackEnd()
    fun sendAdClick()
}

/**
 * Consent given to PAL at [palInit].
 */
data class PalConsentSettings(
    val allowStorage: Boolean = false,
    val directedForChildOrUnknownAge: Boolean = false
)

/**
 * Values of a PAL nonce request; null ones are not sent (session id, OMID partner and API
 * frameworks fall back to SDK defaults).
 */
data class PalNonceRequestParams(
    val adWillAutoPlay: Boolean? = null,
    val adWillPlayMuted: Boolean? = null,
    val continuousPlayback: Boolean? = null,
    val descriptionUrl: String? = null,
    val iconsSupported: Boolean? = null,
    val nonceLengthLimit: Int? = null,
    val playerType: String? = null,
    val playerVersion: String? = null,
    val ppid: String? = null,
    val videoHeight: Int? = null,
    val videoWidth: Int? = null,
    val sessionId: String? = null,
    val omidPartnerName: String? = null,
    val omidPartnerVersion: String? = null,
    val supportedApiFrameworks: Set<Int>? = null
)
