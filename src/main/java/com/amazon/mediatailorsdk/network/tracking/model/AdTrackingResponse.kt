/*
 * These are the decoded shapes of the tracking response. Every field is nullable with a default,
 * so a body that lacks a key still decodes and leaves that field null. Each start time and
 * duration comes twice: once as text and once as seconds. Verifications, extensions, tracking
 * events and nonlinear ads decode straight into the public AdData and NonLinearAdsData types.
 * Companion ads stay as raw JSON objects.
 */
package com.amazon.mediatailorsdk.network.tracking.model

import com.amazon.mediatailorsdk.AdData
import com.amazon.mediatailorsdk.NonLinearAdsData
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Body of a client-side ad tracking response: the avails of the session, the nonlinear-only
 * avails and the token for the next page.
 */
@Serializable
class AdTrackingResponse(
    val avails: Array<Avail>? = null,
    val nonLinearAvails: Array<NonLinearAvail>? = null,
    val nextToken: String? = null,
    val dashAvailabilityStartTime: String? = null
) {
    /**
     * A linear avail holds its linear ads and any nonlinear ads placed inside it, with a start and
     * a duration.
     */
    @Serializable
    class Avail(
        val ads: Array<Ad>? = null,
        val availProgramDateTime: String? = null,
        val duration: String? = null,
        val durationInSeconds: Double? = null,
        val startTime: String? = null,
        val startTimeInSeconds: Double? = null,
        val nonLinearAdsList: Array<NonLinearAds>? = null
    )

    /**
     * Unlike Avail, this has no linear ads and no duration, only a start and its nonlinear ad
     * lists. NonLinearAdsData.nonlinearAvail marks ads that come from here.
     */
    @Serializable
    class NonLinearAvail(
        val availProgramDateTime: String? = null,
        val startTime: String? = null,
        val startTimeInSeconds: Double? = null,
        val nonLinearAdsList: Array<NonLinearAds>? = null
    )

    /**
     * Each time field has both forms: startTime and duration as text, and startTimeInSeconds and
     * durationInSeconds as numbers.
     */
    @Serializable
    class Ad(
        val adId: String? = null,
        val adParameters: String? = null,
        val adProgramDateTime: String? = null,
        val adSystem: String? = null,
        val adTitle: String? = null,
        val adVerifications: Array<AdData.AdVerification>? = null,
        val companionAds: Array<JsonObject>? = null,
        val creativeId: String? = null,
        val creativeSequence: String? = null,
        val duration: String? = null,
        val durationInSeconds: Double? = null,
        val extensions: Array<AdData.Extension>? = null,
        val skipOffset: String? = null,
        val startTime: String? = null,
        val startTimeInSeconds: Double? = null,
        val trackingEvents: Array<AdData.TrackingEvent>? = null,
        val vastAdId: String? = null
    )

    /**
     * Its entries decode directly into NonLinearAdsData.NonLinearAd, the same class that
     * NonLinearAdsData.adList carries.
     */
    @Serializable
    class NonLinearAds(
        val extensions: Array<AdData.Extension>? = null,
        val nonLinearAdList: Array<NonLinearAdsData.NonLinearAd>? = null,
        val trackingEvents: Array<AdData.TrackingEvent>? = null
    )
}
