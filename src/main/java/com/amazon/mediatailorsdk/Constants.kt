package com.amazon.mediatailorsdk

const val DEFAULT_INCOMING_AD_COUNTDOWN_INTERVAL = 5.0

/**
 * Sent as the OMID partner name and version in PAL nonce requests whenever the caller leaves them
 * null.
 */
const val DEFAULT_OMID_PARTNER_NAME = "MediaTailor"

const val DEFAULT_OMID_PARTNER_VERSION = "1.0.0"

const val DEFAULT_TRACKING_REQ_INTERVAL = 10.0

/***
 * Maximum acceptable gap between the player's current time and the current playhead position.
 * If the gap is less than this value, playback is not considered 'discontinuous'.
 ***/
const val MAX_PLAYHEAD_CONTINUITY_GAP = 2

/**
 * API frameworks reported in the PAL nonce request when the caller doesn't set any
 */
val DEFAULT_SUPPORTED_API_FRAMEWORKS: Set<Int> = setOf(2, 9)
