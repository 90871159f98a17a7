/*
 * Defines the analytics event model: an Event pairs a Type with separate mutable maps for
 * metadata, flux data, custom, user, player, ad and video fields, plus a timestamp. Factory
 * extensions build events from a Type and tag them as ad or content, and toEventDto flattens one
 * into the network DTO. Naming differs by purpose: name gives the wire value, uniqueName keys a
 * Type by enum name and applicability, and uniqueId keys an event by enum name and container id.
 */
package io.pritenix.sdk.model

import io.pritenix.sdk.network.events.model.EventDto
import io.pritenix.sdk.time.Time
import io.pritenix.sdk.utils.nonNull
import java.util.HashMap

/**
 * Maps passed to this constructor are stored as given, so callers sharing a map see each other's
 * changes; the toEvent factories copy theirs instead.
 */
data class Event(
    val type: Type,
    val metadata: HashMap<String, Any?> = hashMapOf(),
    val fluxData: HashMap<String, Any?> = hashMapOf(),
    val custom: HashMap<String, Any?> = hashMapOf(),
    val time: Long = Time.now(),
    val userDetails: HashMap<String, Any?> = hashMapOf(),
    val player: HashMap<String, Any?> = hashMapOf(),
    val ad: HashMap<String, Any?> = hashMapOf(),
    val video: HashMap<String, Any?> = hashMapOf(),
    val videoType: VideoType? = null
) {
    /**
     * Marks which playback context a Type belongs to; Type entries without an explicit value
     * default to CT_AD.
     */
    enum class Applicability {
        AD, CT, CT_AD, SS
    }

    /**
     * value is the name sent on the wire and is not unique: MediaLoaded and MediaLoadedAd both
     * send media_loaded, as do the play_btn, playback_complete and playback_start pairs, which
     * differ only in applicability.
     */
    enum class Type(val value: String, val applicability: Applicability = Applicability.CT_AD) {
        AdBreakEnd("ad_break_end", Applicability.AD),
        AdBreakStart("ad_break_start", Applicability.AD),
        AdClick("ad_click", Applicability.AD),
        AdSkip("ad_skip", Applicability.AD),
        AdError("ad_error", Applicability.AD),
        AdFluxData("ad_fluxData", Applicability.AD),
        AdImpression("ad_impression", Applicability.AD),
        AdPause("ad_pause", Applicability.AD),
        AdPlay("ad_play", Applicability.AD),
        AdRenditionChanged("ad_rendition_changed", Applicability.AD),
        AdRequest("ad_request", Applicability.AD),
        AudioTrackChanged("audio_track_changed"),
        BitrateChanged("bitrate_changed"),
        BufferEnd("buffer_end"),
        BufferStart("buffer_start"),
        CustomEvent("custom"),
        PritenixLoaded("pritenix_loaded", Applicability.SS),
        Error("error"),
        ExitFullscreen("exit_fullscreen"),
        FluxData("FluxData"),
        Fullscreen("fullscreen"),
        Heartbeat("heartbeat"),
        Idle("idle"),
        MediaLoaded("media_loaded"),
        MediaLoadedAd("media_loaded", Applicability.AD),
        MediaRequest("media_request"),
        Milestone("milestone"),
        Mute("mute"),
        Pause("pause"),
        Play("play"),
        PlayButton("play_btn"),
        PlayButtonAd("play_btn", Applicability.AD),
        PlayRequest("play_request"),
        PlaybackCompleted("playback_complete"),
        PlaybackCompletedAd("playback_complete", Applicability.AD),
        PlaybackError("playback_error"),
        PlaybackStart("playback_start"),
        PlaybackStartAd("playback_start", Applicability.AD),
        PlayerReady("player_ready", Applicability.CT),
        Playing("playing"),
        QualifiedView("qualified_view"),
        QualityChangeRequest("quality_change_request"),
        RenditionChange("rendition_change"),
        Resize("resize"),
        Resume("resume"),
        SeekEnd("seek_end"),
        SeekPosition("seek_position"),
        SeekStart("seek_start"),
        SessionEnd("session_end"),
        SessionStart("session_start"),
        StallEnded("stall_end"),
        StallStarted("stall_start"),
        Stop("stop"),
        Unmute("unmute"),
        VolumeChange("volume_change"),
        CastEnd("cast_end"),
        CastStart("cast_start"),
    }

    /**
     * CustomEvent takes its name from metadata key CustomEvent.event, so a value of login gives
     * custom_login and a missing or null value gives custom_event; every other type uses its wire
     * value.
     */
    val name: String
        get() {
            if (type == Type.CustomEvent) {
                val eventName = metadata["CustomEvent.event"] ?: "event"
                return "custom_$eventName"
            } else {
                return type.value
            }
        }
}

/**
 * Key under which an event's custom map holds its container id, read by uniqueId.
 */
const val CONTAINER_ID = "container_id"
const val GLOBAL_CONTAINER_ID = "global_event"

/**
 * Default time is evaluated on every call and the maps are copied, so each event gets its own
 * timestamp and mutable maps.
 */
fun Event.Type.toEvent(
    time: Long = Time.now(),
    metaData: Map<String, Any?> = hashMapOf(),
    fluxData: Map<String, Any?> = hashMapOf(),
    contentType: VideoType? = null,
): Event = Event(
    type = this,
    metadata = HashMap(metaData),
    fluxData = HashMap(fluxData),
    time = time,
    videoType = contentType
)

/** An event of [type] with [payload] as its metadata. */
fun toEvent(type: Event.Type, payload: Map<String, Any?> = hashMapOf()): Event = type.toEvent(metaData = payload)

/**
 * Resolves to the four-argument toEvent extension on this Type, not the top-level two-argument
 * toEvent, and tags the result VideoType.AD; toContentEvent below does the same with CONTENT.
 */
fun Event.Type.toAdEvent(
    time: Long = Time.now(),
    metadata: Map<String, Any?> = hashMapOf(),
    flux: Map<String, Any?> = hashMapOf(),
): Event =
    toEvent(time, metadata, flux, VideoType.AD)

fun Event.Type.toContentEvent(
    time: Long = Time.now(),
    metadata: Map<String, Any?> = hashMapOf(),
    flux: Map<String, Any?> = hashMapOf(),
): Event =
    toEvent(time, metadata, flux, VideoType.CONTENT)

/**
 * Separates Types that share a wire value: PlayButton gives PlayButton_CT_AD while PlayButtonAd
 * gives PlayButtonAd_AD.
 */
fun Event.Type.uniqueName(): String {
    return "${this.name}_${applicability.name}"
}

/**
 * Uses the enum name, not the wire name, so two Play events without a container id both give
 * Play_0, and custom events collide whatever their CustomEvent.event metadata.
 */
fun Event.uniqueId(): String {
    // Events without a container id fall back to "0"
    val containerId = this.custom[CONTAINER_ID] ?: "0"
    return "${this.type.name}_$containerId"
}

/**
 * Converts this event into an [EventDto] carrying the given template id.
 */
fun Event.toEventDto(templatedId: String): EventDto {
    // metadata becomes the event's attributes, fluxData its metrics; the template id is the
    // event id until dispatch fills in the session.
    return EventDto(
        event = EventDto.Event(
            type = this.name,
            metaData = this.metadata.nonNull(),
            fluxData = this.fluxData.nonNull(),
            timestamp = this.time
        ),
        video = this.video.nonNull(),
        ad = this.ad.nonNull(),
        player = this.player.nonNull(),
        custom = this.custom.nonNull(),
        userDetails = this.userDetails.nonNull(),
        eventId = templatedId
    )
}

/**
 * Contains only PritenixLoaded, which is also the only Type with SS applicability.
 */
val globalEvents = listOf(
    Event.Type.PritenixLoaded
)
