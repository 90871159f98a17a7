package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.network.tracking.AdTrackingUseCase
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import com.amazon.mediatailorsdk.utils.binarySearchExact
import com.amazon.mediatailorsdk.utils.binarySearchExactOrRightBelow
import com.amazon.mediatailorsdk.utils.isoDateTimeStringToEpochSeconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs
import kotlin.math.round

/**
 * Creates a "connected" [SessionTracker] instance based on the provided parameters.
 */
suspend fun createSessionTracker(
    trackingUrl: String,
    palNonceManager: PalNonceManagerWrapper,
    config: SessionConfiguration
): SessionTracker {
    val tracker = SessionTracker(
        trackingUrl = trackingUrl,
        palNonceManager = palNonceManager,
        config = config
    )

    // A negative interval skips the initial fetch. Otherwise the first request is issued before
    // the tracker is returned.
    if (tracker.trackingRequestInterval >= 0.0) {
        tracker.requestAdTrackingInfo(0.0)
    }

    return tracker
}

/**
 * Chooses and maintains the current [AdData] instance based on playhead updates.
 * Once the ad for the current playhead is known, it sends ad tracking events accordingly.
 * Also dispatches incoming ad countdown events and forwards ad beacon events to the ad observers.
 */
class SessionTracker {
    /**
     * Base URL of the session-based ad tracking endpoint.
     */
    private val trackingUrl: String

    private val palNonceManager: PalNonceManagerWrapper?

    private val tag = "adTracking: "

    private val adStartComparator: (Double, AdData) -> Double = AdStartComparator
    private val adStartDateComparator: (Double, AdData) -> Double = AdStartDateComparator
    private val nonlinearAdsStartComparator: (Double, NonLinearAdsData) -> Double = NonlinearAdsStartComparator
    private val nonlinearAdsStartDateComparator: (Double, NonLinearAdsData) -> Double = NonlinearAdsStartDateComparator

    private val incomingAdCountdownInterval: Double

    constructor(
        trackingUrl: String,
        palNonceManager: PalNonceManagerWrapper?,
        config: SessionConfiguration
    ) {
        this.trackingUrl = trackingUrl
        this.palNonceManager = palNonceManager
        this.incomingAdCountdownInterval = config.incomingAdCountdownInterval ?: DEFAULT_INCOMING_AD_COUNTDOWN_INTERVAL
        trackingRequestInterval = config.defaultTrackingRequestInterval ?: 0.0

        // Missing, non-finite or zero intervals fall back to 10 seconds
        if (trackingRequestInterval.isInfinite() || trackingRequestInterval.isNaN() || trackingRequestInterval == 0.0) {
            trackingRequestInterval = DEFAULT_TRACKING_REQ_INTERVAL
        }

        // Defaults to PAGINATION. For any other mode than PLAYHEAD or PAGINATION, both flags stay
        // false and requests carry no arguments.
        adTrackingUpdateMode = config.adTrackingUpdateMode ?: AdTrackingUpdateMode.PAGINATION
        playheadAwareTracking = adTrackingUpdateMode == AdTrackingUpdateMode.PLAYHEAD
        paginatedTracking = adTrackingUpdateMode == AdTrackingUpdateMode.PAGINATION

        sessionUiEventManager = createSessionUiEventManager()
        adBeaconManager = createAdBeaconManager { ad, beaconInfo, beaconUrl, status ->
            notifyToAdObservers(adBeaconNotifier(ad, beaconInfo, beaconUrl, status))
        }

        addAdObserver(sessionUiEventManager)
        addAdObserver(adBeaconManager)
    }

    /**
     * The currently running ad tracking request, if any.
     */
    private var trackingRequest: Job? = null

    /**
     * The frequency in seconds at which ad tracking info should be updated.
     * Set to a negative value to prevent requests from being issued.
     * Defaults to every 10 seconds.
     */
    internal var trackingRequestInterval: Double = 0.0

    private val adTrackingUpdateMode: AdTrackingUpdateMode
    private val playheadAwareTracking: Boolean
    private val paginatedTracking: Boolean

    /**
     * List of all ads that may be displayed as part of a MediaTailor session,
     * collected from the responses of the server and sorted by start time.
     */
    private val allAds: ArrayList<AdData> = ArrayList()

    /**
     * List of all nonlinear ads that may be displayed as part of a MediaTailor session,
     * collected from the responses of the server and sorted by start time.
     */
    private val allNonLinearAds: ArrayList<NonLinearAdsData> = ArrayList()

    /**
     * List of observers for ad events.
     * @see addAdObserver
     * @see removeAdObserver
     */
    private val allAdObservers: ArrayList<AdObserver> = ArrayList()

    private val mutex = Mutex()

    /**
     * Observers run later on the main dispatcher, after the mutex is released. allAdObservers is
     * read and changed only there.
     */
    private fun notifyToAdObservers(method: (AdObserver) -> Unit) {
        threading.coroutineScope.launch(Dispatchers.Main) {
            for (observer in allAdObservers) {
                method(observer)
            }
        }
    }

    private val sessionUiEventManager: SessionUiEventManager
    private val adBeaconManager: AdBeaconManager

    /**
     * Falls back to the current ad at the moment of the call, not at delivery.
     */
    private fun notifyAdTrackingEvent(adTrackingEvent: AdTrackingEvent, ad: AdData? = null) {
        val adData: AdData? = ad ?: currentAd
        if (adData != null) {
            logger.d(tag + "Ad tracking event " + adTrackingEvent.debugName)
            notifyToAdObservers(adTrackingEventNotifier(adData, adTrackingEvent))
        }
    }

    /**
     * The ad in [allAds] that is currently displayed, if any.
     */
    private var currentAd: AdData? = null

    /**
     * Keep track of the playhead position that was passed to onPlayheadUpdate last time
     * in order to detect jumps of the playhead position.
     */
    private var lastPlayheadPos: Double? = null
    private var lastProgramDateTimePos: Double? = null

    /**
     * The last playhead position used to issue a tracking request.
     */
    private var lastTrackingRequestPos: Double? = null

    /**
     * Possible "pagination" token from last tracking request.
     */
    private var lastTrackingRequestNextToken: String? = null

    /**
     * Furthest point in seconds from the current ad's start that was reached by continuous
     * playback. Reset to 0 whenever the current ad changes.
     */
    private var currAdContPbRangeEnd = 0.0

    /**
     * Cached range [begin, end) in which the linear anchor ad does not change. Null forces a new
     * search on the next update.
     */
    private var checkedTimeRangeBegin: Double? = null
    private var checkedTimeRangeEnd: Double? = null
    private var checkedTimeRangeAnchorAd: AdData? = null

    private var nlCheckedTimeRangeBegin: Double? = null
    private var nlCheckedTimeRangeEnd: Double? = null
    private var nlCheckedTimeRangeAnchorAd: NonLinearAdsData? = null

    private var nlCurrentAd: NonLinearAdsData? = null

    /**
     * Difference between the date-based and timeline start of the most recent avail that had a
     * date. Example: date 1000120.0 at timeline 120 gives 1000000.0.
     */
    private var lastAvailStartDateOffset: Double? = null
    private var adHasStartDate: Boolean = false

    /**
     * A startDate of 0.0 means missing. It is filled from the last avail offset when one is known:
     * with offset 1000000.0, an ad at 150 gets 1000150.0. adHasStartDate reflects only the most
     * recently patched entry.
     */
    private fun patchAdStartDate(adData: AdDataCommon, adStart: Double) {
        // Patch missing start date
        if (adData.startDate == 0.0) {
            val dateOffset = lastAvailStartDateOffset
            if (dateOffset != null) {
                adData.startDate = adStart + dateOffset
            }
        }
        val prevHasStartDate = adHasStartDate
        adHasStartDate = adData.startDate != 0.0
        if (adHasStartDate != prevHasStartDate) {
            logger.d(tag + "Set adHasStartDate to " + adHasStartDate)
        }
    }

    /**
     * Only the first nonlinear ad of an avail is used. Entries whose start already exists are
     * skipped, not updated. Returns true only when a new entry was added. isNew is true only for
     * entries coming from nonLinearAvails.
     */
    private fun processNonLinearAdsList(avail: AdTrackingResponse.Avail?, nonlinearAvail: AdTrackingResponse.NonLinearAvail?, availStart: Double?, availStartDate: Double): Boolean
    {
        var madeChanges = false
        val nonLinearAdsList: Array<AdTrackingResponse.NonLinearAds>? = if (avail != null) { avail.nonLinearAdsList } else if (nonlinearAvail != null) { nonlinearAvail.nonLinearAdsList } else { null }
        val nonLinearAds: AdTrackingResponse.NonLinearAds? = if (nonLinearAdsList != null && nonLinearAdsList.isNotEmpty()) { nonLinearAdsList[0] } else { null }
        // Only process up to 1 nonlinear ad per/avail
        if (nonLinearAds != null)
        {
            if (availStart == null)
            {
                logger.w(tag + "Invalid or missing nonlinear ad start time")
                return madeChanges
            }
            logger.d(tag + "nonLinearAds")

            if (availStartDate > 0.0)
            {
                lastAvailStartDateOffset = availStartDate - availStart
            }
            val searchResultIndex = binarySearchExact(availStart, allNonLinearAds, nonlinearAdsStartComparator)
            if (searchResultIndex < 0)
            {
                val isNew = avail == null
                val nonLinearAdData = createNonLinearAdsData(availStart, availStartDate, nonLinearAds, isNew)
                if (nonLinearAdData != null)
                {
                    patchAdStartDate(nonLinearAdData, availStart)

                    allNonLinearAds.add(nonLinearAdData)
                    notifyToAdObservers(nonLinearAdNotifier(nonLinearAdData))

                    madeChanges = true
                }
            }
        }
        return madeChanges
    }

    /**
     * Process tracking response, updating [allAds] and [allNonLinearAds] lists
     */
    private fun processAdTrackingResponse(response: AdTrackingResponse?) {
        var madeChangesLinear = false
        var madeChangesNonLinear = false

        // DASH availability start in epoch seconds, used to derive avail start dates
        val availStartSec: Double? = isoDateTimeStringToEpochSeconds(response?.dashAvailabilityStartTime)

        val avails = response?.avails
        if (response != null && avails != null) {
            for (availElt in avails) {
                logger.d(tag + "Avail (" + availElt.duration + " @ " + availElt.startTime + " / " + availElt.availProgramDateTime + ")\n=> " + availElt)

                // AdDataCommon properties
                val availStart: Double? = availElt.startTimeInSeconds
                // The avail's own program date time wins. Otherwise the date is derived from the
                // DASH availability start, for example 1000.0 + startTime 30 = 1030.0. 0.0 below
                // stands for no date.
                val startDateTemp: Double? =
                    if (availElt.availProgramDateTime != null && !availElt.availProgramDateTime.isNullOrBlank()) {
                        isoDateTimeStringToEpochSeconds(availElt.availProgramDateTime)
                    } else if (availStartSec != null && availStart != null) {
                        availStartSec + availStart
                    } else {
                        null
                    }
                val availStartDate = startDateTemp ?: 0.0

                if (processNonLinearAdsList(availElt, null, availStart, availStartDate)) {
                    madeChangesNonLinear = true
                }

                // Processes a single ad of the avail
                val processAd = { adIdx: Int, adCount: Int, adElt: AdTrackingResponse.Ad ->
                    val adStart = adElt.startTimeInSeconds
                    if (adStart == null) {
                        logger.w(tag + "Missing ad start time")
                    } else {
                        logger.d(tag + "Ad #" + (adIdx + 1) + " of " + adCount
                            + " (" + adElt.duration + " @ " + adElt.startTime + " / " + adElt.adProgramDateTime + ")")

                        if (availStart != null && availStartDate > 0.0) {
                            lastAvailStartDateOffset = availStartDate - availStart
                        }

                        // Ads are identified by exact start time, so a repeated start only
                        // refreshes availAdCount.
                        val searchResultIndex = binarySearchExact(adStart, allAds, adStartComparator)
                        if (searchResultIndex >= 0) {
                            // For repeat ads in a break, update the avail ad count
                            allAds[searchResultIndex].availAdCount = adCount
                        } else {
                            // Create new ad
                            val adData = createAdData(adStart, adIdx, adCount,
                                availStart, availElt.durationInSeconds, adElt)
                            if (adData != null) {
                                patchAdStartDate(adData, adStart)

                                allAds.add(adData)
                                madeChangesLinear = true

                                // Notify observers (e.g. to start playback)
                                notifyToAdObservers({observer -> observer.onNewAd(adData) })
                            }
                        }
                    }
                }

                availElt.ads?.let { adsList ->
                    for ((adIdx, adElt) in adsList.withIndex()) {
                        processAd(adIdx, adsList.size, adElt)
                    }
                }
            }
        }

        if (response != null) {
            val nonLinearAvails = response.nonLinearAvails
            if (nonLinearAvails != null) {
                for (availElt in nonLinearAvails) {
                    logger.d(tag + "nonLinearAvail (" + availElt.startTime + " / " + availElt.availProgramDateTime + ")\n=> " + availElt)

                    // AdDataCommon properties
                    val availStart: Double? = availElt.startTimeInSeconds
                    val startDateTemp: Double? =
                        if (availElt.availProgramDateTime != null && !availElt.availProgramDateTime.isNullOrBlank()) {
                            isoDateTimeStringToEpochSeconds(availElt.availProgramDateTime)
                        } else if (availStartSec != null && availStart != null) {
                            availStartSec + availStart
                        } else {
                            null
                        }
                    val availStartDate = startDateTemp ?: 0.0

                    if (processNonLinearAdsList(null, availElt, availStart, availStartDate)) {
                        madeChangesNonLinear = true
                    }
                }
            }
        }

        // New entries were appended unsorted, so the list is sorted again for the binary searches.
        // The cached range and anchor are dropped because they may no longer match the list.
        if (madeChangesLinear) {
            if (allAds.size > 1) {
                allAds.sortBy { it.start }
            }
            // Reset tracking range to conservative default
            checkedTimeRangeBegin = null
            checkedTimeRangeEnd = null
            checkedTimeRangeAnchorAd = null
        }

        if (madeChangesNonLinear) {
            if (allNonLinearAds.size > 1) {
                allNonLinearAds.sortBy { it.start }
            }
            // Reset tracking range to conservative default
            nlCheckedTimeRangeBegin = null
            nlCheckedTimeRangeEnd = null
            nlCheckedTimeRangeAnchorAd = null
        }

        // Overwritten by every processed response, so a response without nextToken makes the next
        // paginated request go without one. Failed requests leave the previous token.
        lastTrackingRequestNextToken = response?.nextToken
        if (!lastTrackingRequestNextToken.isNullOrBlank())
        {
            logger.d(tag + "nextToken \"" + lastTrackingRequestNextToken + "\"")
        }
    }

    /**
     * Issues a new ad tracking request to the session-based ad tracking endpoint, cancelling
     * any pending one. The response is processed into [allAds] and [allNonLinearAds], and
     * [trackingRequest] is cleared once done.
     *
     * @param playhead The playhead position in seconds at the time this request was triggered.
     */
    private fun requestAdTrackingInfoImp(playhead: Double, programDateTime: Double?) {
        trackingRequest?.cancel()
        // The caller already holds the non-reentrant mutex, so this coroutine does not run its
        // body inline. Its first withLock waits until the caller's lock is released, which is what
        // keeps this from deadlocking.
        trackingRequest = threading.coroutineScope.launch {
            val args = HashMap<String, Any>()

            mutex.withLock {
                if (playheadAwareTracking) {
                    var startPos = playhead;

                    val masterDateTimePos: Double? = programDateTime
                    val masterDateTimeOffset: Double? = lastAvailStartDateOffset

                    if (masterDateTimePos != null && masterDateTimeOffset != null)
                    {
                        if (!masterDateTimePos.isInfinite() && !masterDateTimePos.isNaN()
                            && !masterDateTimeOffset.isInfinite() && !masterDateTimeOffset.isNaN()) {
                            // Translates the program date time back to timeline seconds. Example:
                            // 1000150.0 - 1000000.0 = 150.
                            startPos = masterDateTimePos - masterDateTimeOffset
                        }
                    }

                    // Sent as whole seconds: 149.6 becomes 150.
                    args["aws.playheadPositionInSeconds"] = round(startPos).toInt()
                }
                if (paginatedTracking) {
                    val nextTokenBackup = lastTrackingRequestNextToken
                    if (!nextTokenBackup.isNullOrBlank()) {
                        args["aws.nextToken"] = nextTokenBackup
                    }
                }
            }

            val adTrackingUseCase = AdTrackingUseCase(network)

            // The network call runs outside the mutex, so playhead updates and other calls keep
            // being processed while the request is in flight.
            val response = adTrackingUseCase.invoke(trackingUrl, args)

            mutex.withLock {
                if (response.isSuccess) {
                    processAdTrackingResponse(response.data)
                    notifyToAdObservers(TrackingSuccessNotifier)
                } else{
                    logger.w(tag + "Request failed, status " + response.status)
                    notifyToAdObservers(TrackingFailureNotifier)
                }

                // Cleared on success and on failure. While this is non-null, the playhead timer in
                // onPlayheadUpdateImp issues no new request, so at most one timer-driven request
                // is in flight.
                trackingRequest = null
            }
        }
    }

    /**
     * Finds the last ad starting at or before pos and the half-open range [begin, end) over which
     * that anchor stays the same. Example: ads starting at 100 and 200, pos 150, gives the first
     * ad and range 100 to 200. adsList must be sorted by the same key that both comparator and
     * startTimeGetter use.
     */
    private fun <AdDataT> reevaluateAnchorAd(adType: String, adsList: ArrayList<AdDataT>,
                                             pos: Double, useProgramDateTime: Boolean,
                                             startComparator: (Double, AdDataT) -> Double,
                                             startDateComparator: (Double, AdDataT) -> Double,
                                             startTimeGetter: (AdDataT) -> Double
    ) : Triple<AdDataT?, Double, Double>
    {
        var rangeBegin: Double? = null
        var rangeEnd: Double? = null
        var anchorAd: AdDataT? = null

        val comparator: ((Double, AdDataT) -> Double) = if (useProgramDateTime) { startDateComparator } else { startComparator }

        // A non-negative result is taken as the ad starting at or just below pos. A negative one
        // means pos lies before every ad, or the list is empty.
        val searchResultIndex = binarySearchExactOrRightBelow(pos, adsList, comparator)
        if (searchResultIndex >= 0) {
            // Found exactly or right after ad start...
            anchorAd = adsList[searchResultIndex]
            rangeBegin = startTimeGetter(anchorAd)
            val nextIndex = searchResultIndex + 1
            rangeEnd = if (nextIndex < adsList.size) {
                // Got actual begin/end range
                startTimeGetter(adsList[nextIndex])
            } else {
                // Use max end range
                Double.MAX_VALUE
            }
        } else {
            // Before the first ad: the range ends at the start of the first ad, if any
            rangeBegin = Double.MIN_VALUE
            rangeEnd = if (adsList.isNotEmpty()) {
                startTimeGetter(adsList[0])
            } else {
                Double.MAX_VALUE
            }
        }

        logger.d(tag + "Update time range (" + rangeBegin + " - " + rangeEnd + "), "
            + adType + " ad index " + searchResultIndex
            + "\n=> " + anchorAd)

        return Triple(anchorAd, rangeBegin, rangeEnd)
    }

    /**
     * Updates the current ad based on the specified playhead position, enters new ads
     * which were just reached.
     *
     * Tracking is only done while the playhead moves forward without large jumps.
     *
     * @param playhead The playhead position in seconds at the time this request was triggered.
     */
    private fun onPlayheadUpdateImp(playhead: Double, programDateTime: Double?) {
        /**
         * Window of time after the last playhead update within which ad tracking events are reported,
         * to filter out unwanted ad tracking events on first load or large jumps in the playhead.
         */
        val trackingReportTolerance = MAX_PLAYHEAD_CONTINUITY_GAP.toDouble()

        val prevPlayheadPos = lastPlayheadPos
        // Everything below runs only when the playhead moved forward by less than the tolerance
        // since the previous update. For example, 10.0 to 11.5 is processed, but 10.0 to 12.0, a
        // backward seek, an unchanged position or the very first update are not. lastPlayheadPos
        // is still updated at the end in every case.
        if (prevPlayheadPos != null && playhead > prevPlayheadPos && playhead < prevPlayheadPos + trackingReportTolerance) {
            // Do tracking requests on a timer
            if (trackingRequestInterval >= 0.0 && trackingRequest == null) {
                // A negative interval disables timer requests. Example with interval 10: last
                // request at 100 fires the next one once the playhead reaches 110.
                val lastReq = lastTrackingRequestPos
                if (lastReq != null) {
                    if (abs(playhead - lastReq) >= trackingRequestInterval) {
                        requestAdTrackingInfoImp(playhead, programDateTime)
                        lastTrackingRequestPos = playhead
                    }
                } else {
                    // First update, request immediately
                    requestAdTrackingInfoImp(playhead, programDateTime)
                    lastTrackingRequestPos = playhead
                }
            }

            // Compare against the program date time when the ads carry start dates
            val useProgramDateTime = adHasStartDate && programDateTime != null && programDateTime != 0.0
            // When the ads carry start dates and the player reports a non-zero program date time,
            // all positions, ranges and comparators below work in epoch-seconds date space instead
            // of timeline seconds.
            val linearCompPlayhead = if (useProgramDateTime) programDateTime else playhead
            val linearAdStart: ((AdData) -> Double) =
                if (useProgramDateTime) { ad -> ad.startDate } else { ad -> ad.start }
            val nonlinearAdStart: ((NonLinearAdsData) -> Double) =
                if (useProgramDateTime) { ad -> ad.startDate } else { ad -> ad.start }

            // Check if playhead is still within current range, or re-evaluate the anchor ad
            if (
                checkedTimeRangeBegin == null ||
                linearCompPlayhead < checkedTimeRangeBegin!! || linearCompPlayhead >= checkedTimeRangeEnd!!
            ) {
                val triple = reevaluateAnchorAd(
                    "linear", allAds, linearCompPlayhead, useProgramDateTime,
                    adStartComparator, adStartDateComparator, linearAdStart)

                checkedTimeRangeAnchorAd = triple.first
                checkedTimeRangeBegin    = triple.second
                checkedTimeRangeEnd      = triple.third
            }

            val prevAd = currentAd
            val timeInAd = linearCompPlayhead - checkedTimeRangeBegin!!
            // The anchor is current only until its duration runs out. Example: start 100, duration
            // 30: at 129.9 it is current, at 130 it is null until the next ad's range begins.
            currentAd = if (checkedTimeRangeAnchorAd != null && linearCompPlayhead < checkedTimeRangeBegin!! + checkedTimeRangeAnchorAd!!.duration) checkedTimeRangeAnchorAd else null

            // Identity comparison: a different AdData instance counts as a new ad even if it holds
            // equal values.
            if (currentAd === prevAd)
            {
                // Same ad continues, update progress
                if (currentAd != null) {
                    logger.d(tag + "Ad progresses, time => " + timeInAd)
                    currentAd!!.let { ad -> notifyToAdObservers({observer -> observer.onAdProgress(ad, timeInAd, playhead)}) }

                    // Fire quartile callback if we warped into current quartile range
                    if (timeInAd > currAdContPbRangeEnd && timeInAd < currAdContPbRangeEnd + trackingReportTolerance)
                    {
                        val currAdDuration: Double = currentAd!!.duration

                        val prevVideoPercent: Double = currAdContPbRangeEnd / currAdDuration
                        currAdContPbRangeEnd = timeInAd
                        val newVideoPercent: Double = timeInAd / currAdDuration
                        if (prevVideoPercent < 0.25 && newVideoPercent >= 0.25)
                        {
                            notifyAdTrackingEvent(AdTrackingEvent.FIRST_QUARTILE)
                        }
                        if (prevVideoPercent < 0.50 && newVideoPercent >= 0.50)
                        {
                            notifyAdTrackingEvent(AdTrackingEvent.MID_POINT)
                        }
                        if (prevVideoPercent < 0.75 && newVideoPercent >= 0.75)
                        {
                            notifyAdTrackingEvent(AdTrackingEvent.THIRD_QUARTILE)
                        }
                    }
                }
            }
            else
            {
                // Ad ends
                if (prevAd != null) {
                    // COMPLETE needs the continuously watched progress to reach within the
                    // tolerance of the duration. Example: duration 30: 28.5 counts, 27.5 does not.
                    if (currAdContPbRangeEnd + trackingReportTolerance > prevAd.duration) {
                        notifyAdTrackingEvent(AdTrackingEvent.COMPLETE, prevAd)
                    }

                    logger.d(tag + "Ad ends, ad-id " + prevAd.adId)
                    notifyToAdObservers(adEndNotifier(prevAd))
                }
                currAdContPbRangeEnd = 0.0

                // Ad loads
                if (currentAd != null) {
                    val resultAd = currentAd!!
                    resultAd.playCount += 1

                    if (useProgramDateTime) {
                        val timelineOffset = programDateTime - playhead
                        val resultOffset = resultAd.startDate - resultAd.start
                        logger.d("${tag}PDT offset => player ${timelineOffset}, ad ${resultOffset}");
                    }

                    logger.d(tag + "Ad loads, ad-id " + currentAd!!.adId)
                    notifyToAdObservers({ observer -> observer.onAdLoad(resultAd) })
                    // Observers receive load, then start, and tracking events go out in the order
                    // LOADED, START, IMPRESSION.
                    notifyAdTrackingEvent(AdTrackingEvent.LOADED)

                    // Ad starts
                    logger.d(tag + "Ad starts, time => " + timeInAd + ", ad-id " + currentAd!!.adId)
                    notifyToAdObservers({observer -> observer.onAdStart(resultAd, timeInAd, playhead)})
                    notifyAdTrackingEvent(AdTrackingEvent.START)
                    notifyAdTrackingEvent(AdTrackingEvent.IMPRESSION)
                }
            }

            // Only announce incoming ads while no ad is playing
            if (currentAd == null) {
                // checkedTimeRangeEnd is the next ad's start, or Double.MAX_VALUE when none
                // follows, which never triggers. Example: interval 5, next ad 4.3 away, so
                // AD_INCOMING is sent with ttl 4.3 on every update until the ad begins.
                val timeToAd = checkedTimeRangeEnd!! - linearCompPlayhead
                if (timeToAd <= incomingAdCountdownInterval) {
                    sessionUiEventManager.dispatchEvent(SessionUiEvent.AD_INCOMING, SessionUiEventData(ttlInSecs = timeToAd))
                }
            }

            // Check if playhead is still within current range, or re-evaluate the anchor ad
            if (
                nlCheckedTimeRangeBegin == null ||
                linearCompPlayhead < nlCheckedTimeRangeBegin!! || linearCompPlayhead >= nlCheckedTimeRangeEnd!!
            ) {
                val triple = reevaluateAnchorAd(
                    "nonlinear", allNonLinearAds, linearCompPlayhead, useProgramDateTime,
                    nonlinearAdsStartComparator, nonlinearAdsStartDateComparator, nonlinearAdStart)

                nlCheckedTimeRangeAnchorAd = triple.first
                nlCheckedTimeRangeBegin    = triple.second
                nlCheckedTimeRangeEnd      = triple.third
            }

            val prevNlAd = nlCurrentAd
            val nlTimeInAd = linearCompPlayhead - nlCheckedTimeRangeBegin!!
            nlCurrentAd = if (nlCheckedTimeRangeAnchorAd != null && linearCompPlayhead < nlCheckedTimeRangeBegin!! + nlCheckedTimeRangeAnchorAd!!.duration) nlCheckedTimeRangeAnchorAd else null

            // Nonlinear ads report only start and end; no progress, quartile or tracking events
            // are sent for them.
            if (nlCurrentAd !== prevNlAd) {
                if (prevNlAd != null) {
                    logger.d("${tag}Nonlinear Ad ends")
                    notifyToAdObservers(nonLinearAdEndNotifier(prevNlAd))
                }
                if (nlCurrentAd != null) {
                    if (useProgramDateTime) {
                        val timelineOffset = programDateTime - playhead
                        val resultOffset = nlCurrentAd!!.startDate - nlCurrentAd!!.start
                        logger.d("${tag}PDT offset => player ${timelineOffset}, nonlinear ad ${resultOffset}");
                    }

                    logger.d("${tag}Nonlinear ad starts, time => ${nlTimeInAd}")
                    nlCurrentAd!!.let { ad -> notifyToAdObservers({observer -> observer.onNonLinearAdsStart(ad, nlTimeInAd, playhead)}) }
                }
            }
        }

        lastPlayheadPos = playhead
        lastProgramDateTimePos = programDateTime
    }

    /**
     * Issues a new ad tracking request to the session-based ad tracking endpoint. The response
     * is parsed into new [AdData], or just updates for existing [AdData] instances.
     *
     * @param playhead The playhead position in seconds at the time this request was triggered in case ad tracking with playhead update mode is used.
     */
    suspend fun requestAdTrackingInfo(playhead: Double, programDateTime: Double? = null) {
        mutex.withLock {
            requestAdTrackingInfoImp(playhead, programDateTime)
        }
    }

    /**
     * Issues a new ad tracking request right away for the last known playhead position.
     * Also restarts the [trackingRequestInterval] update timer at that position.
     */
    suspend fun updateAdTrackingInfo() {
        mutex.withLock {
            // Without any playhead update yet, the request uses position 0 and a null
            // lastTrackingRequestPos. In that case the next eligible update requests again right
            // away.
            requestAdTrackingInfoImp(
                lastPlayheadPos ?: 0.0,
                lastProgramDateTimePos
            )
            // Start interval at this request
            this.lastTrackingRequestPos = lastPlayheadPos;
        }
    }

    /**
     * Sets the frequency in seconds at which ad tracking info should be updated.
     * Set to a negative value to prevent any further tracking requests from being issued.
     *
     * @param requestInterval The frequency in seconds at which ad tracking info should be updated. Set to a negative value to prevent any further tracking requests from being issued.
     */
    suspend fun startUpdatingAdTrackingInfo(requestInterval: Double) {
        mutex.withLock {
            this.trackingRequestInterval = requestInterval
            // Same fallback as the constructor: non-finite or zero becomes 10, while negative
            // values are kept to disable requests.
            if (this.trackingRequestInterval.isInfinite() || this.trackingRequestInterval.isNaN() || this.trackingRequestInterval == 0.0)
            {
                this.trackingRequestInterval = DEFAULT_TRACKING_REQ_INTERVAL
            }
            // Start interval at the next playhead event we get
            this.lastTrackingRequestPos = null
        }
    }

    /**
     * Stops issuing ad tracking requests from now on.
     * Can be re-enabled via [startUpdatingAdTrackingInfo]
     */
    suspend fun stopUpdatingAdTrackingInfo() {
        mutex.withLock {
            // A request already in flight is not cancelled and its response is still processed.
            this.trackingRequestInterval = -1.0
        }
    }

    suspend fun onPlayheadUpdate(playhead: Double, programDateTime: Double?) {
        mutex.withLock {
            onPlayheadUpdateImp(playhead, programDateTime)
        }
    }

    /**
     * The rate is ignored.
     */
    suspend fun onPlaybackRateUpdate(rate: Double) {
    }

    suspend fun onPlaybackEvent(playbackEvent: PlaybackEvent) {
        mutex.withLock {
            when (playbackEvent) {
                PlaybackEvent.START -> palNonceManager?.sendPlaybackStart()
                PlaybackEvent.END -> palNonceManager?.sendPlaybackEnd()
                else -> {}
            }
            // PAL start and end are sent whether or not an ad is playing. The remaining events are
            // reported only during an ad.
            if (currentAd != null)
            {
                when (playbackEvent) {
                    PlaybackEvent.PAUSE -> notifyAdTrackingEvent(AdTrackingEvent.PAUSE)
                    PlaybackEvent.RESUME -> notifyAdTrackingEvent(AdTrackingEvent.RESUME)
                    PlaybackEvent.MUTE -> notifyAdTrackingEvent(AdTrackingEvent.MUTE)
                    PlaybackEvent.UNMUTE -> notifyAdTrackingEvent(AdTrackingEvent.UNMUTE)
                    PlaybackEvent.FULLSCREEN -> notifyAdTrackingEvent(AdTrackingEvent.FULLSCREEN)
                    PlaybackEvent.EXIT_FULLSCREEN -> notifyAdTrackingEvent(
                        AdTrackingEvent.EXIT_FULLSCREEN
                    )
                    else -> {}
                }
            }
        }
    }

    suspend fun onAdClickthrough() {
        mutex.withLock {
            if (currentAd != null) {
                palNonceManager?.sendAdClick()
                notifyAdTrackingEvent(AdTrackingEvent.CLICK_THROUGH)
            }
        }
    }

    suspend fun onAdSkip() {
        mutex.withLock {
            if (currentAd != null) {
                notifyAdTrackingEvent(AdTrackingEvent.SKIP)
            }
        }
    }

    fun addUiEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        sessionUiEventManager.addEventListener(event, listener)
    }

    fun removeUiEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        sessionUiEventManager.removeEventListener(event, listener)
    }

    /**
     * Adds another [AdObserver] to the list of ad observers, unless it's already in the list.
     */
    fun addAdObserver(adObserver: AdObserver) {
        // Registration takes effect asynchronously on the main dispatcher. Duplicates are detected
        // with equals.
        threading.coroutineScope.launch(Dispatchers.Main) {
            val existingIdx = allAdObservers.indexOf(adObserver)
            if (existingIdx < 0) {
                allAdObservers.add(adObserver)
            }
        }
    }

    /**
     * Removes an existing [AdObserver] from the list of ad observers.
     */
    fun removeAdObserver(adObserver: AdObserver) {
        threading.coroutineScope.launch(Dispatchers.Main) {
            val existingIdx = allAdObservers.indexOf(adObserver)
            if (existingIdx >= 0) {
                allAdObservers.removeAt(existingIdx)
            }
        }
    }

    /**
     * Returns a copy of the [allAds] list.
     *
     * The result is guaranteed not to be backed by the internal ad data list.
     */
    suspend fun getAllAds(): List<AdData> = mutex.withLock {
         // A new list, but the AdData elements are shared, so later changes to playCount,
         // availAdCount or startDate are visible through it.
         ArrayList(allAds)
    }

    suspend fun getAllNonLinearAds(): List<NonLinearAdsData> = mutex.withLock {
        ArrayList(allNonLinearAds)
    }

}
