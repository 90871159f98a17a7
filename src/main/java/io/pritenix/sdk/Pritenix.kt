package io.pritenix.sdk

import io.pritenix.sdk.custom.CustomMetadata
import io.pritenix.sdk.custom.CustomMetadataImp
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.di.DiName
import io.pritenix.sdk.di.appModule
import io.pritenix.sdk.di.shortLiveScope
import io.pritenix.sdk.domain.EventManager
import io.pritenix.sdk.domain.SessionManager
import io.pritenix.sdk.domain.usecases.AppInfoUseCase
import io.pritenix.sdk.domain.usecases.GetDeviceInfoUseCase
import io.pritenix.sdk.domain.usecases.GetNetworkInfoUseCase
import io.pritenix.sdk.logs.logger
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.toEvent
import io.pritenix.sdk.network.config.GetConfigUseCase
import io.pritenix.sdk.threading.ThreadingScope
import io.pritenix.sdk.time.Time
import io.pritenix.sdk.utils.DurationsManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatformTools

/**
 * Entry point of the SDK. Creates and keeps track of player contexts and base contexts
 * and dispatches their events.
 */
object Pritenix : Sdk {

    /**
     * Koin starts when this object is first touched, so every lazy lookup below can resolve from
     * the root scope. The object initializer runs once per process, so startKoin is never called
     * twice from here.
     */
    init {
        startKoin {
            modules(appModule, shortLiveScope)
        }
    }

    // Local Variables
    internal var initialized: Boolean = false
    private val adaptersMap = HashMap<String, DzAdapter>()
    private val baseContextMap = HashMap<String, BaseContext>()

    //region Koin Component Properties
    private val metaDataStore: MetaDataStore by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
    }

    internal val threading: ThreadingScope by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
    }

    internal val deviceInfoUseCase: GetDeviceInfoUseCase by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
    }

    internal val networkInfoUseCase: GetNetworkInfoUseCase by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
    }

    internal val appInfoUseCase: AppInfoUseCase by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
    }

    private val eventManager: EventManager by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
    }

    internal val configUseCase: GetConfigUseCase by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
    }


    /**
     * Uses the APP_SESSION_MANAGER named binding rather than an unqualified SessionManager.
     */
    private val sessionManager: SessionManager by lazy(KoinPlatformTools.defaultLazyMode()) {
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope
            .get(qualifier = named(DiName.APP_SESSION_MANAGER))
    }

    /**
     * With no replay or buffer, events emitted while nobody collects are dropped, so collectors
     * that subscribe after init finishes miss SdkInit or SdkError.
     */
    internal val clientEvent = MutableSharedFlow<SdkEvent<*>>()

    //endregion

    //region Custom Metadata
    private val customMetadata: CustomMetadata by lazy { CustomMetadataImp() }
    //endregion

    private val cs by lazy { threading.coroutineScope }

    /**
     * Initializes the SDK with user configurations.
     *
     * @param config Config object containing configurationId, apiUrl and logLevel.
     */
    override fun init(config: Config) {
        // Sent synchronously, before the config request, so PritenixLoaded is dispatched even when
        // the config later fails.
        sendMessage(Event.Type.PritenixLoaded.toEvent())

        // These three launches run concurrently, with no ordering between releaseEventsOnConfig,
        // recordSdkVersion and the config load below.
        cs.launch {
            DurationsManager.setEngagementDuration(Time.now())
            logger.level = config.logLevel

            deviceInfoUseCase()
            networkInfoUseCase()
            appInfoUseCase()
            // Device, network and app info are collected before the config request in this
            // coroutine.
            val resource = configUseCase(config.configurationId, config.apiUrl)
            clientEvent.emit(
                when (resource.isSuccess) {
                    true -> {
                        // Set only on a successful config load. On failure it stays false and
                        // isInitialized() keeps returning false.
                        initialized = true
                        SdkEvent.SdkInit("SDK initialised successfully")
                    }

                    false -> {
                        // Falls back to a generic exception when the failed resource carries no
                        // error.
                        SdkEvent.SdkError(resource.error ?: Exception("Unknown error"))
                    }
                }
            )
        }
        cs.launch {
            releaseEventsOnConfig()
        }
        cs.launch {
            recordSdkVersion()
        }
    }


    /**
     * Creates a base context that can be used to initialize different events.
     * Needs to be removed when no longer needed. Call removeBaseContext method to remove it.
     */
    override fun createBaseContext(): BaseContext {
        return BaseContextFactory.create().also { baseContextMap[it.id] = it }
    }

    /**
     * Create a context & adds it to the context map. Needs to be removed when
     * no longer needed. Call removeContext method to remove it.
     */
    override fun createContext(adapter: DzAdapter): DzAdapter {
        // A duplicate id keeps the existing adapter. The passed adapter is neither stored nor
        // destroyed.
        if (adaptersMap.containsKey(adapter.id)) {
            logger.e("You are trying to create a context with same id as of existing context.")
            return adaptersMap[adapter.id]!!
        }

        // Drops any base context sharing this id without calling its onDestroy.
        baseContextMap.remove(adapter.id)
        adaptersMap[adapter.id] = adapter
        return adapter
    }

    /**
     * Removes a context from the context map and destroys it.
     */
    override fun removeContext(adapter: DzAdapter) {
        // Removes the adapter and destroys it. An unknown adapter is a no-op.
        adaptersMap.remove(adapter.id)?.onDestroy()
    }

    override fun removeContext(id: String) {
        // As the adapter overload, this unregisters and destroys. An unknown id is a no-op.
        adaptersMap.remove(id)?.onDestroy()
    }

    /**
     * Destroys a base context and removes it from the map. Every base context needs to be removed
     * when not needed.
     */
    override fun removeBaseContext(id: String) {
        // Destroys before unregistering. An unknown id does nothing.
        baseContextMap[id]?.onDestroy()
        baseContextMap.remove(id)
    }

    /**
     * Get all previous initialized contexts in the form of a list.
     */
    override fun playerContexts(): List<DzAdapter> {
        // Returns a snapshot, so later adds or removes don't show up in this list.
        return adaptersMap.values.toList()
    }

    /**
     * Get all previous initialized base context in the form of a list.
     */
    override val baseContexts: List<BaseContext>
        get() = baseContextMap.values.toList()

    /**
     * Get the current active session id.
     */
    override val sessionId: String
        get() = sessionManager.currentSession().id

    /**
     * Creates a custom event and dispatches it.
     */
    override fun generateEvent(name: String, payload: Map<String, Any?>) {
        sendMessage(
            customMetadata.customEvent(name, payload)
        )
    }

    /**
     * Sets the custom metadata and passes it to the event manager as global custom metadata.
     */
    override fun setMetadata(metadata: Map<String, Any?>) {
        // The local copy and the event manager's global metadata receive the same map.
        customMetadata.setCustomMetadata(metadata)
        eventManager.setGlobalCustomMetadata(metadata)
    }

    override val metadata: Map<String, Any?>
        get() = customMetadata.getCustomMetadata()

    override fun clearMetadata() {
        customMetadata.clearCustomMetadata()
        eventManager.clearGlobalCustomMetadata()
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    override fun clear() {
        adaptersMap.entries.forEach {
            it.value.onDestroy()
        }
        adaptersMap.clear()
    }

    override fun getVersion(): String {
        // Uses "1.0.0" when no version is stored. A non-String value stored under this key throws
        // ClassCastException.
        return metaDataStore[MetaData.Type.DZ_SDK_VERSION] as String? ?: "1.0.0"
    }

    /**
     * Returns a flow of events that can be used to get sdk event updates.
     */
    override val sdkEvents: CSharedFlow<SdkEvent<*>>
        get() = clientEvent.wrap()

    private fun sendMessage(event: Event) {
        eventManager.addAndDispatch(event)
    }

}
