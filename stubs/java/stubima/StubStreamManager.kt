// A stand-in for the IMA DAI stream manager, an ad service that can't run here. Given an ad break,
// it hands its ad event listeners IMA AdEvents for it in the order a stream plays one (cue points
// changed, break started, each ad loaded/started/quartiles/completed, break ended, cue points
// changed with the break played), implementing IMA's own interfaces. Called members only.
package stubima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdProgressInfo
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.CompanionAd
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.UiElement
import com.google.ads.interactivemedia.v3.api.UniversalAdId
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/** One linear ad of a break: [position] counts from 1 within [totalAds]. */
class StubAd(
    private val adId: String,
    private val durationSec: Double,
    private val position: Int,
    private val totalAds: Int,
    private val width: Int = 1280,
    private val height: Int = 720,
) : Ad, AdPodInfo {
    override fun getAdId() = adId
    override fun getCreativeId() = "creative-$adId"
    override fun getCreativeAdId() = ""
    override fun getUniversalAdIds() = emptyArray<UniversalAdId>()
    override fun getAdSystem() = "stubima"
    override fun getAdWrapperIds() = emptyArray<String>()
    override fun getAdWrapperSystems() = emptyArray<String>()
    override fun getAdWrapperCreativeIds() = emptyArray<String>()
    override fun isLinear() = true
    override fun isSkippable() = false
    override fun getSkipTimeOffset() = -1.0
    override fun isUiDisabled() = false
    override fun getDescription() = ""
    override fun getTitle() = "Ad $adId"
    override fun getContentType() = "video/mp4"
    override fun getAdvertiserName() = ""
    override fun getSurveyUrl() = ""
    override fun getDealId() = ""
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getVastMediaWidth() = width
    override fun getVastMediaHeight() = height
    override fun getVastMediaBitrate() = 0
    override fun getTraffickingParameters() = ""
    override fun getDuration() = durationSec
    override fun getAdPodInfo(): AdPodInfo = this
    override fun getUiElements() = emptySet<UiElement>()
    override fun getCompanionAds() = emptyList<CompanionAd>()
    override fun getTotalAds() = totalAds
    override fun getAdPosition() = position
    override fun isBumper() = false
    override fun getMaxDuration() = -1.0
    /**
     * Pod index and time offset stay 0, as for a preroll, whatever startMs playBreak was given;
     * IMA reports a midroll pod's own index and scheduled offset.
     */
    override fun getPodIndex() = 0
    override fun getTimeOffset() = 0.0
}

class StubAdEvent(private val type: AdEventType, private val ad: Ad?) : AdEvent {
    override fun getType() = type
    override fun getAd() = ad
    override fun getAdData() = emptyMap<String, String>()
}

class StubCuePoint(private val startMs: Long, private val endMs: Long, var played: Boolean = false) : CuePoint {
    override fun getStartTimeMs() = startMs
    override fun getEndTimeMs() = endMs
    override fun isPlayed() = played
}

class StubStreamManager(private val streamId: String) : StreamManager {
    private val eventListeners = mutableListOf<AdEvent.AdEventListener>()
    private val errorListeners = mutableListOf<AdErrorEvent.AdErrorListener>()
    private val cuePoints = mutableListOf<StubCuePoint>()
    private var currentAd: Ad? = null

    /** Plays the break of [ads] at [startMs] of the stream, sending its events to the listeners. */
    fun playBreak(startMs: Long, ads: List<StubAd>) {
        val cuePoint = cuePoints.firstOrNull { it.startTimeMs == startMs }
            ?: StubCuePoint(startMs, startMs + ads.sumOf { (it.duration * 1000).toLong() }).also {
                cuePoints.add(it)
                cuePoints.sortBy { c -> c.startTimeMs }
                send(AdEventType.CUEPOINTS_CHANGED, null)
            }
        send(AdEventType.AD_BREAK_STARTED, null)
        for (ad in ads) {
            currentAd = ad
            for (type in listOf(AdEventType.LOADED, AdEventType.STARTED, AdEventType.FIRST_QUARTILE,
                AdEventType.MIDPOINT, AdEventType.THIRD_QUARTILE, AdEventType.COMPLETED)) send(type, ad)
        }
        currentAd = null
        send(AdEventType.AD_BREAK_ENDED, null)
        cuePoint.played = true
        send(AdEventType.CUEPOINTS_CHANGED, null)
    }

    private fun send(type: AdEventType, ad: Ad?) {
        val event = StubAdEvent(type, ad)
        eventListeners.toList().forEach { it.onAdEvent(event) }
    }

    override fun getStreamId() = streamId
    override fun getCuePoints(): List<CuePoint> = cuePoints.toList()
    override fun getStreamTimeMsForContentTimeMs(contentTimeMs: Long): Long =
        contentTimeMs + cuePoints.filter { it.startTimeMs <= contentTimeMs }.sumOf { it.endTimeMs - it.startTimeMs }
    override fun getContentTimeMsForStreamTimeMs(streamTimeMs: Long): Long =
        streamTimeMs - cuePoints.filter { it.startTimeMs < streamTimeMs }.sumOf { minOf(it.endTimeMs, streamTimeMs) - it.startTimeMs }
    override fun getPreviousCuePointForStreamTimeMs(streamTimeMs: Long): CuePoint? =
        cuePoints.lastOrNull { it.startTimeMs < streamTimeMs }
    override fun replaceAdTagParameters(params: MutableMap<String, String>?) {}
    override fun replacePauseAdTagParameters(params: MutableMap<String, String>?) {}
    override fun loadThirdPartyStream(url: String, subtitles: List<Map<String, String>>) {}
    /**
     * Both init overloads do nothing: events come only when playBreak is called, whereas IMA's
     * manager fires them as the stream itself plays.
     */
    override fun init() {}
    override fun init(settings: AdsRenderingSettings) {}
    override fun destroy() {
        eventListeners.clear()
        errorListeners.clear()
    }
    override fun getCurrentAd() = currentAd
    /**
     * Error listeners are kept and cleared but never called, since nothing here fails; IMA sends
     * ad errors to them.
     */
    override fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.add(listener) }
    override fun removeAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.remove(listener) }
    override fun addAdEventListener(listener: AdEvent.AdEventListener) { eventListeners.add(listener) }
    override fun removeAdEventListener(listener: AdEvent.AdEventListener) { eventListeners.remove(listener) }
    /**
     * Progress info is always null and progress always not-ready, even during playBreak, where IMA
     * reports the playing ad's position and duration.
     */
    override fun getAdProgressInfo(): AdProgressInfo? = null
    override fun focus() {}
    override fun getAdProgress(): VideoProgressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY
}
