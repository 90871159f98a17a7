package io.pritenix.sdk.model

import io.pritenix.sdk.network.events.model.EventDto
import io.pritenix.sdk.time.Time

const val CONTAINER_ID = "container_id"
const val GLOBAL_CONTAINER_ID = "global_event"

/**
 * Default time and maps are evaluated on every call, so each event gets its own timestamp and
 * fresh mutable maps unless the caller passes shared ones.
 */
fun Event.Type.toEvent(
    time: Long = Time.now(),
    metadata: HashMap<String, Any> = hashMapOf(),
    fluxData: HashMap<String, Any> = hashMapOf(),
    contentType: VideoType? = null,
): Event = Event(
    type = this,
    metadata = metadata,
    fluxData = fluxData,
    time = time,
    contentType = contentType
)

fun Event.Type.toAdEvent(
    time: Long = Time.now(),
    metadata: HashMap<String, Any> = hashMapOf(),
    fluxData: HashMap<String, Any> = hashMapOf(),
): Event =
    toEvent(time, metadata, fluxData, VideoType.AD)

fun Event.Type.toContentEvent(
    time: Long = Time.now(),
    metadata: HashMap<String, Any> = hashMapOf(),
    fluxData: HashMap<String, Any> = hashMapOf(),
): Event =
    toEvent(time, metadata, fluxData, VideoType.CONTENT)

/**
 * Includes applicability, so one type used under two applicabilities yields two distinct names.
 */
fun Event.Type.uniqueName(): String {
    return "${this.name}_${applicability.name}"
}

fun Event.uniqueId(): String {
    // Events without a container id fall back to "0"
    val containerId = this.custom[CONTAINER_ID] ?: "0"
    return "${this.type.name}_$containerId"
}

/**
 * Converts this event into an [EventDto] carrying the given template id.
 */
fun Event.toEventDto(templatedId: String): EventDto {
    // Fields cross over here: metadata becomes subtypes, fluxData becomes custom, and custom
    // becomes library.
    return EventDto(
        event = EventDto.Event(
            type = this.name,
            subtypes = this.metadata,
            custom = this.fluxData,
            timestamp = this.time
        ),
        video = this.video,
        ad = this.ad,
        player = this.player,
        library = this.custom,
        user = this.userDetails,
        templateId = templatedId
    )
}

val globalEvents = listOf(
    Event.Type.PritenixLoaded
)
