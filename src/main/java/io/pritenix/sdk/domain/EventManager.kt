/*
 * Queues analytics events and sends them in batches once configuration is available.
 * addAndDispatch runs on the shared coroutine scope: while the CONFIG pending flag is set, new
 * events go to the pending queue, otherwise to the main queue. After that, pending events are
 * moved over once flagApplied() reports false, and the main queue is enriched with config and
 * metadata and sent; configArrived triggers the same move-and-send path. Event ids are built with
 * a session placeholder that is swapped for the live session id only at send time.
 */
package io.pritenix.sdk.domain

import io.pritenix.sdk.data.memory.ConfigId
import io.pritenix.sdk.data.memory.ConfigStore
import io.pritenix.sdk.data.memory.FlagsPersistence
import io.pritenix.sdk.data.memory.FluxDataStore
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.data.memory.device
import io.pritenix.sdk.data.memory.geo
import io.pritenix.sdk.data.memory.getEntryPair
import io.pritenix.sdk.data.memory.increaseCounter
import io.pritenix.sdk.data.memory.network
import io.pritenix.sdk.data.memory.page
import io.pritenix.sdk.data.memory.user
import io.pritenix.sdk.logs.getLogger
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.FluxData
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.PendingFlag
import io.pritenix.sdk.model.toEventDto
import io.pritenix.sdk.network.events.SendEventUseCase
import io.pritenix.sdk.network.events.model.EventDto
import io.pritenix.sdk.threading.ThreadingScope
import io.pritenix.sdk.utils.SafeList
import kotlinx.coroutines.launch

internal class EventManager(
    private val flagManager: FlagsPersistence,
    private val eventSenderUseCase: SendEventUseCase,
    private val metadataStore: MetaDataStore,
    private val fluxDataStore: FluxDataStore,
    private val configStore: ConfigStore,
    private val sessionManager: SessionManager,
    threading: ThreadingScope,
) : ThreadingScope by threading {
    private val messageQueue = SafeList<EventDto>()
    private val pendingMessageQueue = SafeList<EventDto>()
    /**
     * Entries with null values are kept here but skipped when copied into an event's custom map.
     */
    private val customMetadata: MutableMap<String, Any?> = HashMap()

    fun setGlobalCustomMetadata(metadata: Map<String, Any?>) {
        customMetadata.putAll(metadata)
    }

    fun clearGlobalCustomMetadata() {
        customMetadata.clear()
    }

    suspend fun configArrived() {
        validatePendingQueue()
        dispatchEvents(messageQueue)
    }

    fun addAndDispatch(message: Event) {
        coroutineScope.launch {
            // Choosing the queue now decides whether the event waits for configuration or can go
            // out in this same call.
            if (flagManager.isFlagApplied(PendingFlag.CONFIG)) {
                pendingMessageQueue.add(message.toEventDto(templatedId()))
            } else {
                messageQueue.add(message.toEventDto(templatedId()))
            }
            // The move must run before dispatch so that released pending events join this batch.
            validatePendingQueue()
            dispatchEvents(messageQueue)
        }
    }

    // The placeholder is replaced with the session id when the event is dispatched
    private fun templatedId(): String {
        // The counter is increased before it is read, so ids are numbered from the stored count
        // plus one. For example, a count of 7 yields the placeholder followed by "00007". A null
        // count yields "00000", and padStart never truncates, so 123456 stays six digits.
        fluxDataStore.increaseCounter(FluxData.Type.EVENT_COUNT)
        val count = fluxDataStore.get(FluxData.Type.EVENT_COUNT) as Int?
        return "{event_session_id}" + "${count ?: 0}".padStart(5, '0')
    }

    private fun sessionId(): String {
        // The result replaces the placeholder, so an event numbered 7 gets the id "<session
        // id>_00.00007".
        return sessionManager.currentSession().id + "_" + "00."
    }

    /**
     * Returns null when there is no Main config or the event type is disabled, and mapNotNull in
     * dispatchEvents then drops that event. Missing config fields become empty strings. An
     * existing device value is kept, but geo, network and page always take the store's current
     * values.
     */
    private fun addMetaDataIfAllowed(eventDto: EventDto): EventDto? {
        val config = configStore.get(ConfigId.Main) ?: return null
        val userDetails = eventDto.userDetails ?:HashMap()
        metadataStore.user(sessionManager).forEach {
            userDetails[it.key] = it.value
        }
        customMetadata.forEach { (key, value) -> if (value != null) eventDto.custom[key] = value }
        if (!config.isEventEnabled(eventDto.event.type)) return null
        val eventId = eventDto.eventId?.replace("{event_session_id}", sessionId())
        return eventDto.copy(
            customerCode = config.customerCode ?: "",
            configurationId = config.configurationId ?: "",
            eventId = eventId,
            connectorList = config.connectorList ?: "",
            userDetails = userDetails,
            device = eventDto.device ?: metadataStore.device(),
            geoLocation = metadataStore.geo(),
            network = metadataStore.network(),
            page = metadataStore.page(),
        )
    }

    private suspend fun validatePendingQueue() {
        if (flagManager.flagApplied()) return
        if (pendingMessageQueue.isEmpty()) return

        // Copying before clearing keeps any event from being lost between the two queues.
        messageQueue.addAll(pendingMessageQueue)
        pendingMessageQueue.clear()
    }

    private suspend fun dispatchEvents(eventsList: SafeList<EventDto>) {
        // Sending stops while configuration is pending, because enrichment needs the Main config.
        if (flagManager.isFlagApplied(PendingFlag.CONFIG)) return
        if (eventsList.isEmpty()) return
        try {
            val clonedList = eventsList.pooledList()
                .mapNotNull { addMetaDataIfAllowed(it) }
                .toMutableList()
            if (clonedList.isEmpty()) return
            clonedList.forEach {
                getLogger().d("Event: ${it.event.type}, mediaType: ${it.video.getEntryPair(
                    MetaData.Type.MEDIA_TYPE)?.second}, eventId :${it.eventId}")
            }
            // A failed result or a thrown exception is only logged; this method does not retry.
            val resource = eventSenderUseCase.invoke(clonedList)
            if (!resource.isSuccess) {
                getLogger().e("Error while sending events: ${resource.error}")
            }
        } catch (e: Exception) {
            getLogger().e("Error while sending events: ${e.message}")
        }
    }

    suspend fun clear() {
        messageQueue.clear()
        pendingMessageQueue.clear()
    }

    fun getMessageQueue(): List<EventDto> {
        // The caller gets a new list, so changing it leaves the queue unaffected.
        return messageQueue.getItems().toMutableList()
    }

    fun getPendingQueue(): List<EventDto> {
        return pendingMessageQueue.getItems().toMutableList()
    }
}
