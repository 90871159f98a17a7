package com.amazon.mediatailorsdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One linear ad of an avail, as the session's ad tracking info describes it.
 */
class AdData(
    adStart: Double,
    adStartDate: Double,
    adDuration: Double,
    /** Seconds after which the ad may be skipped, -1.0 when it can't. */
    val skipOffset: Double,
    /** How many times the ad has been entered. */
    var playCount: Int,
    /** Zero-based index of the ad in its avail. */
    val availAdIndex: Int,
    var availAdCount: Int,
    val availStart: Double?,
    val availDuration: Double?,
    adOffset: Double?,
    clickThroughUrl: String?,
    val adId: String?,
    val adParameters: String?,
    val adSystem: String?,
    val adTitle: String?,
    var adVerifications: Array<AdVerification>?,
    var icons: Array<Icon>?,
    val companionAds: Array<JsonObject>?,
    val creativeId: String?,
    val creativeSequence: String?,
    val extensions: Array<Extension>?,
    val trackingEvents: Array<TrackingEvent>?,
    val vastAdId: String?,
) : AdDataCommon(adStart, adStartDate, adDuration) {
    /** Seconds from the start of the avail to the start of this ad. */
    val inAvailStartOffset: Double? = adOffset

    /** Where a click on the ad leads. */
    val videoClickThrough: String? = clickThroughUrl

    /** A tracking event of the ad and the beacon URLs it fires. */
    @Serializable
    class TrackingEvent(val eventType: String? = null, val beaconUrls: Array<String>? = null)

    /** A VAST extension: its type and its XML content. */
    @Serializable
    class Extension(val type: String? = null, val content: String? = null)

    /** An Open Measurement verification of the ad. */
    @Serializable
    class AdVerification(
        val vendor: String? = null,
        val javaScriptResource: Array<JavaScriptResource>? = null,
        val verificationParameters: String? = null
    )

    @Serializable
    class JavaScriptResource(
        val apiFramework: String? = null,
        val browserOptional: String? = null,
        val uri: String? = null
    )

    /** An ad choices icon (or one of its fallback images). */
    class Icon(
        val program: String?,
        val width: Int?,
        val height: Int?,
        val xPosition: String?,
        val yPosition: String?,
        val staticResource: String?,
        val clickThrough: String?
    )
}
