package io.pritenix.sdk.ad

/** An ad as an ad SDK reports it; [index] is one-based within its break of [totalAds]. */
data class DzAd(
    val id: String,
    val duration: Long,
    val title: String = "",
    val system: String = "",
    val creativeId: String = "",
    val skipOffset: Long = -1,
    val clickThroughUrls: List<String> = emptyList(),
    val impressionUrls: List<String> = emptyList(),
    val trackingUrls: List<String> = emptyList(),
    val clickUrl: String? = null,
    /** Progress within the ad; -1 when unknown. */
    val currentPlayHeadMs: Long = -1,
    val position: Position = Position.PreRoll,
    val index: Int = 1,
    val totalAds: Int = 1,
    val advertiserName: String = "",
) {
    enum class Position { PreRoll, MidRoll, PostRoll }
}

val DzAd.isFirstAd: Boolean get() = index == 1

fun isLastAd(ad: DzAd): Boolean = ad.index >= ad.totalAds

data class DzAdEvent(val type: DzAdEventType, val ad: DzAd? = null)

enum class DzAdEventType {
    LOADED, IMPRESSION, STARTED, AD_PROGRESS, AD_BUFFERING, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE,
    COMPLETED, SKIPPED, CLICKED, PAUSED, RESUMED, MUTED, UNMUTED, FULLSCREEN, EXIT_FULLSCREEN
}
