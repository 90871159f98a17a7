/*
 * Turns raw tracking-response ads into AdData and NonLinearAdsData objects, returning null and
 * logging a warning when the duration is not positive. createAdData replaces missing dates and
 * skip offsets with fixed values, pulls clickThrough URLs out of the tracking events, and merges
 * verifications and icons found in extensions into the new object before logging it.
 */
@file:JvmName("AdDataKt")

package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import com.amazon.mediatailorsdk.utils.isoDateTimeStringToEpochSeconds

private val tag = "adData: "

internal fun createAdData(
    adStart: Double,
    availAdIndex: Int,
    availAdCount: Int,
    availStart: Double?,
    availDuration: Double?,
    adRawData: AdTrackingResponse.Ad
) : AdData? {
    // Ads without a positive duration are not turned into AdData objects
    val adDuration = adRawData.durationInSeconds
    if (adDuration == null || adDuration <= 0) {
        logger.w(tag + "Invalid or missing ad duration")
        return null
    }

    // A null result here becomes 0.0 in AdData.
    val adStartDate = isoDateTimeStringToEpochSeconds(adRawData.adProgramDateTime)

    // The offset is placed on the epoch day, so a time such as 00:00:05 yields 5.0 seconds; with
    // no offset the field becomes -1.0.
    val skipOffsetValue = adRawData.skipOffset?.let { skipOffset ->
        isoDateTimeStringToEpochSeconds("1970-01-01T" + skipOffset + "Z")
    }

    var clickThroughUrl: String? = null

    // clickThrough events are dropped from the list; the first URL of such an event becomes
    // clickThroughUrl, and if several have URLs the last one wins.
    val trackingEvents = adRawData.trackingEvents?.let { trackingEvents ->
        trackingEvents.filter {
            if (it.eventType != "clickThrough") true
            else {
                if (it.beaconUrls.isNullOrEmpty()) false
                else {
                    clickThroughUrl = it.beaconUrls.first()
                    false
                }
            }
        }
    }

    // adOffset is the ad's distance from the avail start, so adStart 130 and availStart 100 give
    // 30, and it stays null without an avail start; playCount starts at 0.
    val adData = AdData(
        adStart = adStart,
        adStartDate = adStartDate ?: 0.0,
        adDuration = adDuration,
        skipOffset = skipOffsetValue ?: -1.0,
        playCount = 0,
        availAdIndex = availAdIndex,
        availAdCount = availAdCount,
        availStart = availStart,
        availDuration = availDuration,
        adOffset = availStart?.let { adStart - it },
        clickThroughUrl = clickThroughUrl,
        adId = adRawData.adId,
        adParameters = adRawData.adParameters,
        adSystem = adRawData.adSystem,
        adTitle = adRawData.adTitle,
        adVerifications = adRawData.adVerifications,
        icons = null,
        companionAds = adRawData.companionAds,
        creativeId = adRawData.creativeId,
        creativeSequence = adRawData.creativeSequence,
        extensions = adRawData.extensions,
        trackingEvents = trackingEvents?.toTypedArray(),
        vastAdId = adRawData.vastAdId,
    )

    adData.extensions?.let {
        val adVerifications = mutableListOf<AdData.AdVerification>()
        val icons = mutableListOf<AdData.Icon>()
        it.forEach { extension ->
           if(extension.type == null || extension.content == null) {
               return@forEach
           }
            when (extension.type) {
                "AdVerifications" -> {
                    val adVerification = adVerificationFromExtension(extension.content)
                    adVerification?.let { adVerification ->
                        adVerifications.add(adVerification)
                    }
                }
                "companion_about_this_ad", "IconClickFallbackImages" -> {
                    val adIcons = adChoicesFromExtension(extension.content)
                    adIcons?.let { icons.addAll(it) }
                }
            }
        }

        // Extension entries replace the array only when at least one was parsed, and the ad's own
        // entries are kept first.
        if (adVerifications.isNotEmpty()) {
            adVerifications.addAll(0, adData.adVerifications?.toList() ?: emptyList())
            adData.adVerifications = adVerifications.toTypedArray()
        }
        if (icons.isNotEmpty()) {
            icons.addAll(0, adData.icons?.toList() ?: emptyList())
            adData.icons = icons.toTypedArray()
        }
    }
    logger.d(
        tag +
                "New AdData (%ss @ %ss / %s)\n=> %s".format(
                    adDuration,
                    adStart,
                    adStartDate,
                    adData
                )
    )
    return adData
}

internal fun createNonLinearAdsData(
    adStart: Double,
    adStartDate: Double,
    adRawData: AdTrackingResponse.NonLinearAds,
    nonlinearAvail: Boolean
): NonLinearAdsData? {
    // The longest ad sets the duration, with null durations counted as 0, so 10, null and 15 give
    // 15; a null or empty list gives 0 and the ads are rejected.
    val adDuration = adRawData.nonLinearAdList?.maxOfOrNull { it.durationInSeconds ?: 0.0 } ?: 0.0

    if (adDuration <= 0) {
        logger.w(tag + "Invalid nonlinear ad duration")
        return null
    }

    val adsData = NonLinearAdsData(
        adStart = adStart,
        adStartDate = adStartDate,
        adDuration = adDuration,
        nonlinearAvail = nonlinearAvail,
        adList = adRawData.nonLinearAdList,
        extensions = adRawData.extensions,
        trackingEvents = adRawData.trackingEvents
    )
    logger.d(
        tag +
                "New NonLinearAdsData (%ss @ %ss / %ss)\n=> %s".format(
                    adDuration,
                    adStart,
                    adStartDate,
                    adsData
                )
    )
    return adsData
}
