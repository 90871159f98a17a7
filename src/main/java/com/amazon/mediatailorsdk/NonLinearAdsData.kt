package com.amazon.mediatailorsdk

import kotlinx.serialization.Serializable

/**
 * The nonlinear (overlay) ads of an avail; [duration] is that of the longest one.
 */
class NonLinearAdsData(
    adStart: Double,
    adStartDate: Double,
    adDuration: Double,
    /** True when the ads came from a nonlinear-only avail. */
    val nonlinearAvail: Boolean,
    val adList: Array<NonLinearAd>?,
    val extensions: Array<AdData.Extension>?,
    val trackingEvents: Array<AdData.TrackingEvent>?
) : AdDataCommon(adStart, adStartDate, adDuration) {

    @Serializable
    class NonLinearAd(
        val adId: String? = null,
        val adTitle: String? = null,
        val durationInSeconds: Double? = null,
        val staticResource: String? = null,
        val nonLinearClickThrough: String? = null
    )
}
