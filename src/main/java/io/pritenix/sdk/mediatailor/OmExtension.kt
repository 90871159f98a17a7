/*
 * Bridges MediaTailor ad tracking to the Open Measurement layer. Each tracking event is translated
 * one-to-one into an OmEvent, and an OM session is opened from the ad's first verification entry.
 * The private helpers build the verification resource and the VAST properties those two paths
 * need. Only LOADED uses the ad's skip data and the position, and START uses the ad's duration.
 */
package io.pritenix.sdk.mediatailor

import android.view.View
import com.amazon.mediatailorsdk.AdData
import com.amazon.mediatailorsdk.AdTrackingEvent
import io.pritenix.sdk.ad.DzAd
import io.pritenix.sdk.openmeasurement.OMManager
import io.pritenix.sdk.openmeasurement.OMVastProperties
import io.pritenix.sdk.openmeasurement.OmAdData
import io.pritenix.sdk.openmeasurement.OmAdVerification
import io.pritenix.sdk.openmeasurement.OmEvent
import io.pritenix.sdk.openmeasurement.OmSessionPayload

/**
 * The when is an expression over the enum, so every AdTrackingEvent entry must map to an OmEvent;
 * a new enum entry breaks compilation here until a branch is added.
 */
fun AdTrackingEvent.toOmEvent(ad: AdData, position: DzAd.Position): OmEvent {
    return when (this) {
        AdTrackingEvent.IMPRESSION -> OmEvent.Impression
        AdTrackingEvent.LOADED -> OmEvent.Loaded(ad.createVastProperties(position))
        // The ad's duration is converted to Float and passed with a fixed 1f as the second
        // argument.
        AdTrackingEvent.START -> OmEvent.Start(ad.duration.toFloat(), 1f)
        AdTrackingEvent.FIRST_QUARTILE -> OmEvent.FirstQuartile
        AdTrackingEvent.MID_POINT -> OmEvent.MidPoint
        AdTrackingEvent.THIRD_QUARTILE -> OmEvent.ThirdQuartile
        AdTrackingEvent.COMPLETE -> OmEvent.Complete
        AdTrackingEvent.MUTE -> OmEvent.Mute
        AdTrackingEvent.UNMUTE -> OmEvent.Unmute
        AdTrackingEvent.PAUSE -> OmEvent.Pause
        AdTrackingEvent.RESUME -> OmEvent.Resume
        AdTrackingEvent.FULLSCREEN -> OmEvent.Fullscreen
        AdTrackingEvent.EXIT_FULLSCREEN -> OmEvent.ExitFullscreen
        AdTrackingEvent.CLICK_THROUGH -> OmEvent.ClickThrough
        AdTrackingEvent.SKIP -> OmEvent.Skip
    }
}

fun OMManager.initSession(ad: AdData, adView: View, contentUrl: String, vendorName: String) {
    // Only the first verification entry is used; when adVerifications is null or empty the let
    // block is skipped and no session is initialised at all.
    ad.adVerifications?.firstOrNull()?.let { adVerification ->
        val adId = ad.adId.orEmpty()
        val verificationScripts = adVerification.toVerificationScriptResource(vendorName)

        initialiseSession(OmSessionPayload(OmAdData(adId, verificationScripts), adView, contentUrl, vendorName))
    }
}

private fun AdData.AdVerification.toVerificationScriptResource(vendorName: String): OmAdVerification {
    val verificationScriptUri =
        this.javaScriptResource?.takeIf { it.getOrNull(0) != null }?.getOrNull(0)?.uri
    return OmAdVerification(vendorName, verificationScriptUri, verificationParameters)
}

private fun AdData.createVastProperties(position: DzAd.Position): OMVastProperties {
    // A non-negative skipOffset marks the ad skippable: skipOffset 5 gives (true, 5f), while -1
    // gives (false, -1f); the third argument is always false and the position is passed by its
    // name.
    return OMVastProperties(skipOffset >= 0, skipOffset.toFloat(), false, position.name)
}
