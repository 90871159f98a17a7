/*
 * Binds one event-producing context to its own stores. The flux, metadata, timestamp and custom
 * metadata stores and the timer job are created lazily for each instance, while the thread scope,
 * a global flux store and the event manager are resolved from the default Koin context on first
 * use. sendEvent stamps each event with this context's id, session and flux data, records its
 * timestamp, and dispatches it. onDestroy stops the timer and clears only the per-instance flux
 * store.
 */
package io.pritenix.sdk

import io.pritenix.sdk.custom.CustomMetadata
import io.pritenix.sdk.custom.CustomMetadataImp
import io.pritenix.sdk.data.memory.FluxDataStore
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.domain.EventManager
import io.pritenix.sdk.domain.TakeCareJob
import io.pritenix.sdk.domain.TakeCareJobImp
import io.pritenix.sdk.domain.TimeStampsStore
import io.pritenix.sdk.domain.TimerState
import io.pritenix.sdk.domain.toEntry
import io.pritenix.sdk.model.CONTAINER_ID
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.uniqueName
import io.pritenix.sdk.threading.ThreadingScope
import kotlinx.coroutines.flow.SharedFlow
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatformTools

internal class BaseContextImp : BaseContext {

    private val threadingScope: ThreadingScope by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().get<ThreadingScope>()
    }
    private val fluxStore: FluxDataStore by lazy { FluxDataStore() }
    private val globalFluxStore: FluxDataStore by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().get<FluxDataStore>(named("GLOBAL_FLUX_STORE"))
    }
    private val metaDataStore: MetaDataStore by lazy { MetaDataStore() }
    private val takeCareJob: TakeCareJob by lazy { TakeCareJobImp(threadingScope) }
    private val timeStampsStore: TimeStampsStore by lazy { TimeStampsStore() }
    private val customMetadata: CustomMetadata by lazy { CustomMetadataImp() }
    private val eventManager: EventManager by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().get<EventManager>()
    }

    val fluxData: FluxDataStore
        get() = fluxStore

    val globalFluxData: FluxDataStore
        get() = globalFluxStore

    /**
     * Renamed on the JVM because a getter named getMetadata would clash with the no-argument
     * getMetadata() override below.
     */
    @get:JvmName("getMetadataStore")
    val metadata: MetaDataStore
        get() = metaDataStore

    /**
     * Reading this creates takeCareJob, which resolves the thread scope from Koin, even before
     * startTimer is called.
     */
    val timerTick: SharedFlow<TimerState> by lazy {
        takeCareJob.timerTick
    }

    /**
     * A random UUID picked once and fixed for the object's lifetime, so contexts don't share an id.
     */
    override val id: String by lazy { randomUUID() }

    override fun onDestroy() {
        takeCareJob.stop()
        fluxData.clear()
    }

    internal fun sendEvent(event: Event) {
        // The event's own flux data is merged into the global store once the event is dispatched
        val eventFluxData = event.fluxData.copy()
        event.custom[CONTAINER_ID] = id
        // The cast throws ClassCastException if a non-String is stored under this type; on null,
        // userDetails is left unchanged.
        val contentSessionId = metadata.get(MetaData.Type.CONTENT_SESSION_ID) as String?
        if (contentSessionId != null) {
            event.userDetails[MetaData.Type.CONTENT_SESSION_ID.value] = contentSessionId
        }
        // Later writes win: global values overwrite the context's, which overwrite the event's
        // own, e.g. key k set to 1 on the event, 2 here and 3 globally is sent as 3.
        fluxStore.getAll().forEach {
            event.fluxData[it.key] = it.value
        }
        globalFluxData.getAll().forEach {
            event.fluxData[it.key] = it.value
        }
        // Custom metadata is copied last, so a custom key equal to CONTAINER_ID replaces the
        // context id set above.
        customMetadata.getCustomMetadata().forEach {
            event.custom[it.key] = it.value
        }
        timeStampsStore.addEvent(event.toEntry())
        eventManager.addAndDispatch(event)
        globalFluxData.merge(eventFluxData)
    }

    fun startTimer(intervalMs: Long) {
        takeCareJob.start(intervalMs)
    }

    override fun setMetadata(metadata: Map<String, Any>) {
        customMetadata.setCustomMetadata(metadata)
    }

    override fun getMetadata(): Map<String, Any?> {
        return customMetadata.getCustomMetadata()
    }

    override fun clearMetadata() {
        customMetadata.clearCustomMetadata()
    }

    override fun generateEvent(name: String, payload: Map<String, Any>) {
        sendEvent(customMetadata.customEvent(name, payload))
    }

    fun getEventTimeSince(event: Event.Type): Long {
        // Returns 0 when the timestamp store gives null for this event type's unique name.
        return timeStampsStore.timeSince(event.uniqueName()) ?: 0
    }
}
