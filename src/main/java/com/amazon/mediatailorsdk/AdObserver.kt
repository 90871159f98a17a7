package com.amazon.mediatailorsdk

/**
 * Every callback has an empty default, so a subclass overrides only the events it needs.
 */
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

    open fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) {}
    /**
     * AdBeaconManager always passes 200 as status, whatever the request result.
     */
    open fun onAdBeaconResponse(
        adData: AdData,
        beaconInfo: AdData.TrackingEvent,
        beaconUrl: String,
        status: Int
    ) {}
}
