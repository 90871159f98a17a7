/*
 * Defines ad lifecycle, progress, click, tracking and beacon callbacks as no-op open methods, so a
 * subclass overrides only the hooks it needs; AdBeaconManager, for example, overrides onAdLoad,
 * onAdEnd and onAdTrackingEvent.
 */
package com.amazon.mediatailorsdk

open class AdObserver {
    open fun onAdLoad(adData: AdData) {}
    open fun onNewAd(adData: AdData) {}
    open fun onAdStart(adData: AdData, adElapsedTime: Double, playhead: Double) {}
    open fun onAdEnd(adData: AdData) {}

    open fun onAdProgress(adData: AdData, adElapsedTime: Double, playhead: Double) {}
    open fun onNonLinearAdsStart(adData: NonLinearAdsData, adElapsedTime: Double, playhead: Double) {}
    open fun onNonLinearAdsEnd(adData: NonLinearAdsData) {}
    open fun onNewNonLinearAds(adData: NonLinearAdsData) {}
    open fun onTrackingInfoResponse(failed: Boolean) {}
    open fun onAdClick(adData: AdData) {}

    /**
     * Each event carries the beacon types whose tracking URLs should be requested.
     */
    open fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) {}
    /**
     * [status] is the beacon response's HTTP status, or 0 when the request failed without one.
     */
    open fun onAdBeaconResponse(
        adData: AdData,
        beaconInfo: AdData.TrackingEvent,
        beaconUrl: String,
        status: Int
    ) {}
}
