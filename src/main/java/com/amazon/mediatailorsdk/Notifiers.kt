/*
 * Each notifier captures its arguments and returns a lambda that calls one AdObserver callback;
 * SessionTracker applies that lambda to every observer. The tracking event notifier also calls
 * onAdClick when the event is CLICK_THROUGH. The comparators return a signed difference, which the
 * binary searches in Utils read only by its sign.
 */
package com.amazon.mediatailorsdk

/*
 * The calls SessionTracker hands to notifyToAdObservers, and the comparators of its binary searches.
 */

internal fun adTrackingEventNotifier(adData: AdData, event: AdTrackingEvent): (AdObserver) -> Unit = {
    it.onAdTrackingEvent(adData, event)
    if (event == AdTrackingEvent.CLICK_THROUGH) it.onAdClick(adData)
}

internal fun adEndNotifier(adData: AdData): (AdObserver) -> Unit = { it.onAdEnd(adData) }

internal fun adBeaconNotifier(adData: AdData, beaconInfo: AdData.TrackingEvent, beaconUrl: String, status: Int):
        (AdObserver) -> Unit = { it.onAdBeaconResponse(adData, beaconInfo, beaconUrl, status) }

internal fun nonLinearAdNotifier(adsData: NonLinearAdsData): (AdObserver) -> Unit = { it.onNewNonLinearAds(adsData) }

internal fun nonLinearAdEndNotifier(adsData: NonLinearAdsData): (AdObserver) -> Unit = { it.onNonLinearAdsEnd(adsData) }

internal object TrackingSuccessNotifier : (AdObserver) -> Unit {
    /**
     * onTrackingInfoResponse gets false here and true in TrackingFailureNotifier, so its argument
     * flags an error.
     */
    override fun invoke(observer: AdObserver) = observer.onTrackingInfoResponse(false)
}

internal object TrackingFailureNotifier : (AdObserver) -> Unit {
    override fun invoke(observer: AdObserver) = observer.onTrackingInfoResponse(true)
}

/** Position minus the ad's timeline start. */
internal object AdStartComparator : (Double, AdDataCommon) -> Double {
    /**
     * The result is positive when pos lies after the start. With starts 0, 30 and 60 and pos 35.0,
     * binarySearchExact returns -3, and binarySearchExactOrRightBelow turns that into index 1, the
     * ad starting at 30.
     */
    override fun invoke(pos: Double, ad: AdDataCommon) = pos - ad.start
}

/** Date position minus the ad's start date. */
internal object AdStartDateComparator : (Double, AdDataCommon) -> Double {
    override fun invoke(pos: Double, ad: AdDataCommon) = pos - ad.startDate
}

/**
 * These reuse the same objects because NonLinearAdsData extends AdDataCommon, so it has the same
 * start and startDate.
 */
internal val NonlinearAdsStartComparator = AdStartComparator
internal val NonlinearAdsStartDateComparator = AdStartDateComparator
