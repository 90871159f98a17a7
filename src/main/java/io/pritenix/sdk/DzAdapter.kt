/*
 * Base adapter that turns a player's readings and callbacks into analytics events. Subclasses
 * expose player state through the abstract properties and report changes through setState,
 * onAdEvent, the volume, mute, cast, fullscreen and track methods. Every outgoing event goes
 * through sendEvent, which refreshes metadata and flux data in the base context stores, copies the
 * player, video and ad maps onto the event and hands it on. State machine transitions are fed to a
 * StateTransitionProcessor, which calls back into the session, ad-skip and ad-cleanup methods
 * here. Once a config arrives, a timer tick drives duration updates, heartbeats, milestone
 * progress and position callbacks.
 */
package io.pritenix.sdk

import io.pritenix.sdk.ad.AdManager
import io.pritenix.sdk.ad.DzAdEvent
import io.pritenix.sdk.ad.DzAdEventType
import io.pritenix.sdk.ad.isFirstAd
import io.pritenix.sdk.data.memory.ConfigStore
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.data.memory.PreferenceStore
import io.pritenix.sdk.data.memory.ad
import io.pritenix.sdk.data.memory.player
import io.pritenix.sdk.data.memory.isAdLoaded
import io.pritenix.sdk.data.memory.isAdStarted
import io.pritenix.sdk.data.memory.isPlayingAd
import io.pritenix.sdk.data.memory.isContentStarted
import io.pritenix.sdk.data.memory.isMuted
import io.pritenix.sdk.data.memory.heartbeatCount
import io.pritenix.sdk.data.memory.to
import io.pritenix.sdk.data.memory.video
import io.pritenix.sdk.domain.SessionManager
import io.pritenix.sdk.domain.StateTransitionProcessor
import io.pritenix.sdk.domain.heartbeat.HeartBeat
import io.pritenix.sdk.domain.milestones.Milestone
import io.pritenix.sdk.domain.milestones.MilestoneImp
import io.pritenix.sdk.domain.milestones.QualifiedMilestoneImp
import io.pritenix.sdk.logs.logger
import io.pritenix.sdk.model.AppConfig
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.FluxData
import io.pritenix.sdk.model.Media
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.VideoType
import io.pritenix.sdk.model.toEvent
import io.pritenix.sdk.stateMachine.StateMachine
import io.pritenix.sdk.stateMachine.StateMachineImp
import io.pritenix.sdk.stateMachine.adPlayingStateTime
import io.pritenix.sdk.stateMachine.defineAndProcessStates
import io.pritenix.sdk.stateMachine.timeSync.model.State
import io.pritenix.sdk.threading.ThreadingScope
import io.pritenix.sdk.time.Time
import io.pritenix.sdk.utils.AdapterCallbackListener
import io.pritenix.sdk.utils.DurationsManager
import io.pritenix.sdk.utils.DzPlaybackEvent
import io.pritenix.sdk.utils.dividedBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

/**
 * baseContext must be a BaseContextImp: baseContextImp casts it on each access and throws
 * IllegalArgumentException otherwise, and init already uses it, so construction fails with any
 * other BaseContext.
 */
abstract class DzAdapter(private val baseContext: BaseContext) : KoinComponent {


    /**
     * These are resolved through Koin on first use. init reads threadingScope and configStore, so
     * both must be registered before any adapter is built.
     */
    private val globalStore: MetaDataStore by inject()
    private val threadingScope: ThreadingScope by inject()
    private val configStore: ConfigStore by inject()

    /**
     * Runs on every sendEvent and rewrites player metadata from the current abstract property
     * values. Subclasses can override it to add keys.
     */
    open fun calculatePlayerData() {
        setMetaData(to(MetaData.Type.READY_STATE, playWhenReady))
        setMetaData(to(MetaData.Type.PLAYER_NAME, playerName))
        // STREAMING_TYPE is written only after setIsLive has been called. While isLive is null,
        // the key keeps its last stored value, or stays absent after clearPlayerInfo.
        if (isLive != null) setMetaData(to(MetaData.Type.STREAMING_TYPE, if (isLive!!) "Live" else "VOD"))
        setMetaData(to(MetaData.Type.DURATION, contentDuration dividedBy 1000L))
        setMetaData(to(MetaData.Type.DEFAULT_MUTED, isMuted))
        setMetaData(to(MetaData.Type.MUTED, isMuted))
        setMetaData(to(MetaData.Type.AUTOSTART, playWhenReady))
        setMetaData(to(MetaData.Type.CONTROLS, false))
        setMetaData(to(MetaData.Type.PLAYER_HEIGHT, height))
        setMetaData(to(MetaData.Type.PLAYER_WIDTH, width))
        // This re-puts the stored ORIENTATION through the nullable overload, which writes nothing
        // when no orientation was ever stored.
        setMetaData(
            MetaData.Type.ORIENTATION,
            baseContextImp.metadata.get(MetaData.Type.ORIENTATION)
        )
        setMetaData(to(MetaData.Type.PLAYBACK_RATE_DEFAULT, speed))
        // CASTING falls back to false, so every event carries it even before sendCastEvent is
        // first called.
        setMetaData(
            MetaData.Type.CASTING,
            baseContextImp.metadata.get(MetaData.Type.CASTING) ?: false
        )
    }

    private val stateMachine: StateMachine by lazy { StateMachineImp() }
    /**
     * Content, ad and ad-break sessions are tracked separately. All three are handed to the state
     * processor. isSessionAlive looks only at the content and ad sessions.
     */
    private val contentSessionManager by lazy { SessionManager() }
    private val adSessionManager by lazy { SessionManager() }
    private val adBreakSessionManager by lazy { SessionManager() }
    /**
     * prefStore holds this adapter's flags (ad loaded, started, playing, muted, heartbeat count)
     * and is cleared on each new content session and on destroy. globalPrefStore is the named
     * shared instance.
     */
    internal val prefStore by lazy { PreferenceStore() }
    private val globalPrefStore: PreferenceStore by inject(named("GLOBAL_PREF_MANAGER"))
    private val adManager by lazy { AdManager() }

    /**
     * null means the streaming type is not yet known. Content percent milestones and live window
     * positions both check it.
     */
    private var isLive: Boolean? = null
    protected abstract val sdkVersion: String
    protected abstract val isPlaying: Boolean
    protected abstract val isPause: Boolean
    protected abstract val isMuted: Boolean
    protected abstract val playWhenReady: Boolean
    protected abstract val currentWindowStart: Double
    protected abstract val defaultMuted: Boolean
    protected abstract val contentDuration: Long
    protected abstract val playerName: String
    protected abstract val speed: Float
    protected abstract val currentMedia: Media?
    protected abstract val bitrate: Int
    protected abstract val audioBitrate: Int
    protected abstract val playHeadDuration: Long
    protected abstract val bufferDuration: Long
    protected abstract val volume: Int

    /**
     * Last position passed to playback listeners. Starting at 0 means listeners are first called
     * once the position moves off 0.
     */
    private var lastPlayHeadDuration: Long = 0L
    /**
     * Ad length in milliseconds, set from the ad's seconds in populateAdInfo. It is the total for
     * adMilestone, and clearAdInfo and onDestroy return it to 0.
     */
    protected var adDuration: Long = 0
        private set

    val playHead: Long
        get() = playHeadDuration


    private val playbackCallbacks: MutableList<AdapterCallbackListener> = mutableListOf()

    /**
     * Passed to the processor as onNewContentSessionRequested. It wipes per-session player
     * metadata, state history, flux data and prefs, then reapplies the milestone targets of the
     * current config, if any.
     */
    internal fun startNewContentSession(sessionId: String) {
        clearPlayerInfo()
        stateMachine.clearHistory()
        baseContextImp.fluxData.clear()
        prefStore.clear()
        currentConfigDto?.let { config -> updateMilestones(config) }
    }



    /**
     * Stored by setPlayerDimensions and copied into metadata only on the next sendEvent.
     */
    private var width: Int = 0
    private var height: Int = 0

    /**
     * HeartBeat gets lambdas rather than values, so each check reads the interval of the current
     * config (0 before any config), whether no session is alive, and whether the player is playing
     * at that moment.
     */
    private val heartBeat: HeartBeat by lazy {
        HeartBeat(
            { this.fireHeartbeatEvent() },
            { currentConfigDto?.heartbeatIntervalMs ?: 0L },
            { !this.isSessionAlive },
            { this.isPlaying })
    }
    /**
     * Percent-progress trackers for ads and content, and qualified-view trackers fed with playing
     * seconds. Each emits through stateUpdate, which init collects.
     */
    private val adMilestone: Milestone by lazy {
        MilestoneImp()
    }
    private val contentMilestone: Milestone by lazy {
        MilestoneImp()
    }
    private val qualifiedView: Milestone by lazy {
        QualifiedMilestoneImp()
    }
    private val adQualifiedView: Milestone by lazy {
        QualifiedMilestoneImp()
    }

    /**
     * Built lazily on its first use in init. It receives the three session managers, both pref
     * stores and the flux and metadata stores it updates, plus callbacks into this adapter for
     * session starts, skips, break end, ad completion and playback events.
     */
    private val stateEventProcessor: StateTransitionProcessor by lazy {
        StateTransitionProcessor(
            contentSessionManager, adSessionManager, adBreakSessionManager, prefStore, globalPrefStore,
            configStore, baseContextImp.fluxData, baseContextImp.globalFluxData, baseContextImp.metadata,
            onNewContentSessionRequested = this::startNewContentSession, onAdSkip = this::onAdSkip,
            onAdBreakEnded = this::onAdBreakEnded, onNewAdSessionRequested = this::onNewAdSessionRequested,
            onAdComplete = this::clearAdInfo, playbackEvents = this::onPlaybackEvent, getEventTimeSince = this::getTimeSince
        )
    }


    init {
        // Ticks are collected on the Main dispatcher, so the routine check reads the player
        // properties on the main thread.
        threadingScope.coroutineScope.launch(Dispatchers.Main) {
            baseContextImp.timerTick.collect {
                onRoutineJobCheck()
            }
        }

        threadingScope.coroutineScope.launch { configStore.configDtoState.collect { onConfigArrived(it) } }

        // A new TransitionCollector bound to this adapter receives every state machine transition.
        threadingScope.coroutineScope.launch { stateMachine.transitions.collect(TransitionCollector(this@DzAdapter)) }

        // Each of the four milestone collectors writes PERCENT_COMPLETE before emitting. They
        // share that key, so it holds the value of whichever tracker updated last. A new collector
        // object is created for each update.
        threadingScope.coroutineScope.launch {
            adMilestone.stateUpdate.collect { milestone: Int ->
                setMetaData(to(MetaData.Type.PERCENT_COMPLETE, milestone))
                MilestoneMapCollector(this@DzAdapter).emit(milestone)
            }
        }


        threadingScope.coroutineScope.launch {
            contentMilestone.stateUpdate.collect { milestone: Int ->
                setMetaData(to(MetaData.Type.PERCENT_COMPLETE, milestone))
                MilestoneCollector(this@DzAdapter).emit(milestone)
            }
        }


        threadingScope.coroutineScope.launch {
            qualifiedView.stateUpdate.collect { milestone: Int ->
                setMetaData(to(MetaData.Type.PERCENT_COMPLETE, milestone))
                QualifiedViewCollector(this@DzAdapter).emit(milestone)
            }
        }

        threadingScope.coroutineScope.launch {
            adQualifiedView.stateUpdate.collect { milestone: Int ->

                setMetaData(to(MetaData.Type.PERCENT_COMPLETE, milestone))
                QualifiedViewMapCollector(this@DzAdapter).emit(milestone)
            }
        }



        // Events produced while processing states are routed through sendEvent, so they get the
        // same metadata and flux enrichment as direct events.
        stateMachine.defineAndProcessStates(stateEventProcessor) {
            sendEvent(it)
        }

    }

    /**
     * These four methods delegate to the base context without touching the adapter's own stores.
     */
    fun setMetadata(metadata: Map<String, Any>) {
        baseContext.setMetadata(metadata)
    }

    fun getMetadata(): Map<String, Any?> {
        return baseContext.getMetadata()
    }

    fun clearMetadata() {
        baseContext.clearMetadata()
    }

    fun generateEvent(name: String, payload: Map<String, Any>) {
        baseContext.generateEvent(name, payload)
    }

    /**
     * STOPPED is requested first, before the base context, sessions and state machine are torn
     * down. The rest returns the stores, milestones and fields to their initial values and drops
     * every playback listener.
     */
    open fun onDestroy() {
        setState(State.Content.STOPPED)
        baseContext.onDestroy()
        contentSessionManager.endSession()
        adSessionManager.endSession()
        prefStore.clear()
        stateMachine.finish()
        adMilestone.reset()
        contentMilestone.reset()
        qualifiedView.reset()
        adQualifiedView.reset()
        stateEventProcessor.reset()
        isLive=null
        adDuration=0
        width=0
        height=0
        resetGlobalPref()
        playbackCallbacks.clear()
    }

    /**
     * Only these two global counters are cleared; other global flux data survives destroy.
     */
    private fun resetGlobalPref() {
        listOf(FluxData.Type.NUM_REQUESTS_CONTENT, FluxData.Type.NUMBER_OF_VIDEOS_PLAYED).forEach {
            baseContextImp.globalFluxData.clear(it)
        }
    }

    /**
     * The order matters: video type, player data, flux totals and timestamps are all refreshed
     * before addMetadataInfo copies the stores onto the event. Any Throwable is logged and the
     * event is not sent.
     */
    internal fun sendEvent(event: Event) {
        try {
            globalStore.put(to(MetaData.Type.DZ_SDK_VERSION, sdkVersion))
            defineVideoType(event.videoType)
            calculatePlayerData()
            calculateFluxData()
            updateTimeStamps()
            addMetadataInfo(event)
            baseContextImp.sendEvent(event)
        } catch (e: Throwable) {
            logger.e(e.message ?: "Unable to calculate stamps${e.message}")
        }
    }


    /**
     * An explicit event type wins. Otherwise the type is AD while an ad plays, or CONTENT once
     * content has started. With neither, nothing is written and the previous MEDIA_TYPE stays.
     */
    private fun defineVideoType(mediaType: VideoType?) {
        (mediaType ?: getVideoType())?.name?.let { setMetaData(to(MetaData.Type.MEDIA_TYPE, it)) }
    }

    /**
     * putAll copies store values over the event's own entries, so a key set in both ends with the
     * store's value.
     */
    private fun addMetadataInfo(event: Event) {
        event.player.putAll(baseContextImp.metadata.player)
        event.video.putAll(baseContextImp.metadata.video)
        event.ad.putAll(baseContextImp.metadata.ad)
    }

    /**
     * Totals are sums of state times. For example, 30000 ms of content playing plus 5000 ms of ad
     * playing gives a PLAYBACK_DURATION of 35000.
     */
    private fun calculateFluxData() {
        val contentTime = stateMachine.stateTime(State.Content.PLAYING)
        val adTime = stateMachine.adPlayingStateTime()
        setFluxData(
            to(
                FluxData.Type.PLAYBACK_DURATION_CONTENT_MS,
                contentTime
            )
        ) // total content playing time
        setFluxData(to(FluxData.Type.PLAYBACK_DURATION_ADS, adTime)) // total ad playing time
        setFluxData(
            to(
                FluxData.Type.PLAYBACK_DURATION,
                (contentTime + adTime)
            )
        ) // total playing time

        val cPausedTime = stateMachine.stateTime(State.Content.PAUSED)
        val aPausedTime = stateMachine.stateTime(State.Ad.PAUSED)
        setFluxData(to(FluxData.Type.PAUSE_DURATION_ADS_MS, aPausedTime)) // total ad paused time
        setFluxData(
            to(
                FluxData.Type.PAUSE_DURATION_CONTENT_MS,
                cPausedTime
            )
        ) // total content paused time
        setFluxData(
            to(
                FluxData.Type.PAUSE_DURATION_MS,
                (cPausedTime + aPausedTime)
            )
        ) // total paused time


        setFluxData(to(FluxData.Type.VOLUME_LEVEL, volume))
        setFluxData(to(FluxData.Type.PLAYBACK_RATE, speed))
        setFluxData(to(FluxData.Type.ENGAGEMENT_DURATION, calculateEngagementDuration()))
        setFluxData(to(FluxData.Type.BUFFER_LENGTH_MS, bufferDuration))


    }

    /**
     * Measures from the engagement start to now. A start of 1000 with now at 4500 gives 3500. It
     * is 0 while no start is set.
     */
    private fun calculateEngagementDuration(): Long {
        DurationsManager.engagementDuration?.let { start ->
            return Time.now() - start
        }
        return 0L
    }

    fun setFluxData(fd: FluxData) {
        baseContextImp.fluxData.put(fd)
    }

    /**
     * Unchecked read: the caller chooses T. onTrackChange reads BITRATE as Int.
     */
    private fun <T : Any> getFluxData(type: FluxData.Type): T? {
        return baseContextImp.fluxData.get(type)
    }

    protected fun setMetaData(md: MetaData) {

        baseContextImp.metadata.put(md)
    }

    /**
     * When data is null, the elvis return exits without writing, so any stored value is kept.
     */
    protected fun setMetaData(type: MetaData.Type, data: Any?) {

        baseContextImp.metadata.put(MetaData(type, data ?: return))
    }

    /**
     * Read from configStore on each access, so callers always see the latest config, or null
     * before one arrives.
     */
    private val currentConfigDto: AppConfig?
        get() {
            return configStore.get()
        }

    private val baseContextImp: BaseContextImp
        get() = baseContext as? BaseContextImp
            ?: throw IllegalArgumentException("DzAdapter requires a Internal Space Implementation instance.")


    /**
     * State errors are logged and swallowed, so a rejected transition never reaches the subclass.
     */
    protected fun setState(state: State, payload: HashMap<String, Any> = hashMapOf()) {
        try {
            stateMachine.setState(state, payload)
        } catch (e: Throwable) {
            logger.e(e.message ?: "Unable to set state${e.message}")
        }
    }

    /**
     * On STARTED, the break id is stored first and Break.STARTED is set only for the first ad,
     * before the ad's own info. The ad manager then dispatches the event. Ad milestones get the
     * ad's position: for example 4000 stays 4000, -1 with the player at 12000 gives 12000, and no
     * ad gives 0.
     */
    fun onAdEvent(adEvent: DzAdEvent) {
        if (adEvent.type == DzAdEventType.STARTED) {

            populateAdBreakInfo()
            adEvent.ad?.let { ad ->
                if (ad.isFirstAd) setState(State.Ad.Break.STARTED)
            }
            populateAdInfo(adEvent)
        }

        if (adEvent.type == DzAdEventType.LOADED) {
            prefStore.isAdLoaded = true
        }

        // The callbacks, in order: send the event, return to content PLAYING only if the player is
        // actually playing, handle a skip, and move the state machine to the given ad state.
        this.adManager.processAdEvent(adEvent, {
            this.sendEvent(it)
        }, {
            if (this.isPlaying) this.setState(State.Content.PLAYING)
        }, {
            this.onAdSkip()

        }) {
            this.setState(it)
        }
        // an ad progress of -1 falls back to the player position
        validateAdMilestones(adEvent.ad?.currentPlayHeadMs?.takeIf { it == -1L }?.let { this.playHeadDuration } ?: adEvent.ad?.currentPlayHeadMs?: 0L)
    }

    /**
     * Also the processor's onAdSkip callback. It clears ad metadata and milestones, resets the
     * three ad flags and ends the ad session, but leaves the ad-break session and AD_BREAK_ID.
     */
    internal fun onAdSkip() {
        clearAdInfo()
        prefStore.isAdStarted = false
        prefStore.isPlayingAd = false
        prefStore.isAdLoaded = false
        adSessionManager.endSession()
    }

    private fun populateAdBreakInfo() {
        setMetaData(to(MetaData.Type.AD_BREAK_ID, adBreakSessionManager.currentSession().id))
    }


    /**
     * A volume of 0 counts as a mute. The mute handling runs first, so any Mute or Unmute event is
     * sent before VolumeChange.
     */
    protected open fun onVolumeChanged(playerVolume: Long) {
        onMuteChange(playerVolume == 0L)
        sendEvent(toEvent(Event.Type.VolumeChange))
    }

    /**
     * Mute is sent on every muting call. Unmute is sent only when the stored flag was set and
     * volume is above 0, so repeated unmutes send one event.
     */
    protected open fun onMuteChange(mute: Boolean) {
        if (mute) {
            prefStore.isMuted = true
            sendEvent(toEvent(Event.Type.Mute))
        } else {
            if (prefStore.isMuted && volume > 0.0) {
                prefStore.isMuted = false
                sendEvent(toEvent(Event.Type.Unmute))
            }
        }
    }

    /**
     * Called on every config emission. Targets are set first, then the base context timer is
     * started with 200.
     */
    internal fun onConfigArrived(configDto: AppConfig) {
        updateMilestones(configDto)
        baseContextImp.startTimer(200L)
    }

    /**
     * A null list leaves that tracker's current target unchanged.
     */
    private fun updateMilestones(configDto: AppConfig) {
        configDto.contentQv?.let { qualifiedView.setTarget(it) }
        configDto.adQv?.let { adQualifiedView.setTarget(it) }
        configDto.contentMilestones?.let { contentMilestone.setTarget(it) }
        configDto.adMilestones?.let { adMilestone.setTarget(it) }
    }

    /**
     * Durations are updated before player data and heartbeat checks, so they see fresh totals.
     * Playback listeners are notified last.
     */
    open fun onRoutineJobCheck() {
        stateEventProcessor.updateDurations()
        updateRoutinePlayerData()
        heartBeat.onPlayHeadUpdate()
        heartBeat.checkHeartbeat()
        validateContentMilestones()
        checkIfPlaybackChanged()
    }

    /**
     * Listeners are called only when the position changed since the last tick. Live streams also
     * pass currentWindowStart; other streams, including unknown ones, pass null.
     */
    private fun checkIfPlaybackChanged() {
        if (this.lastPlayHeadDuration != playHeadDuration) {
            playbackCallbacks.forEach {
                it.onPlaybackUpdate(
                    playHeadDuration,
                    if (isLive == true) currentWindowStart else null
                )
            }
            this.lastPlayHeadDuration = playHeadDuration
        }
    }

    /**
     * Stores the playhead divided by 1000, so 12500 ms of player position is reported in seconds.
     */
    private fun updateRoutinePlayerData() {
        setFluxData(
            to(
                FluxData.Type.PLAY_HEAD_POSITION,
                playHeadDuration dividedBy 1000L
            )
        )
    }

    /**
     * Each value comes from the base context's time since the last event of the given type.
     * Several keys share BufferStart or StallStarted as their source.
     */
    private fun updateTimeStamps() {
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_AD_BREAK_START,
                getTimeSince(Event.Type.AdBreakStart)
            )
        )
        setFluxData(to(FluxData.Type.TIME_SINCE_AD_PAUSED, getTimeSince(Event.Type.AdPause)))
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_AD_STARTED,
                getTimeSince(Event.Type.PlaybackStartAd)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_STARTED,
                getTimeSince(Event.Type.PlaybackStart)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_BUFFER_START,
                getTimeSince(Event.Type.BufferStart)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_BUFFER_START_MS,
                getTimeSince(Event.Type.BufferStart)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_LAST_BUFFER_START_CONTENT_MS,
                getTimeSince(Event.Type.BufferStart)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_LAST_HEARTBEAT,
                getTimeSince(Event.Type.Heartbeat)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_LAST_MILESTONE,
                getTimeSince(Event.Type.Milestone)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_LAST_RENDITION_CHANGE,
                getTimeSince(Event.Type.RenditionChange)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_LAST_STALL_START_CONTENT_MS,
                getTimeSince(Event.Type.StallStarted)
            )
        )
        setFluxData(to(FluxData.Type.TIME_SINCE_PAUSED, getTimeSince(Event.Type.Pause)))
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_REQUESTED,
                getTimeSince(Event.Type.MediaRequest)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_SEEK_START,
                getTimeSince(Event.Type.SeekEnd)
            )
        )
        setFluxData(
            to(
                FluxData.Type.TIME_SINCE_STALL_START,
                getTimeSince(Event.Type.StallStarted)
            )
        )
    }

    /**
     * Also passed to the processor as getEventTimeSince, so both use the same clock source.
     */
    private fun getTimeSince(event: Event.Type): Long {
        return baseContextImp.getEventTimeSince(event)

    }


    /**
     * Nothing updates during an ad. Percent milestones run only when isLive is known to be false,
     * since live or unknown streams lack a usable duration. The qualified view gets playing
     * seconds with a total of 0, for example 45000 ms giving 45.
     */
    private fun validateContentMilestones() {
        val playingTimeMs = stateMachine.stateTime(State.Content.PLAYING)
        if (!prefStore.isPlayingAd) {
            isLive?.takeIf { !it }?.run {
                contentMilestone.updateProgress(playHeadDuration, contentDuration)
            }
            qualifiedView.updateProgress(
                playingTimeMs dividedBy 1000L,
                0L
            )
        }
    }

    /**
     * Only while an ad plays. adDuration is 0 until populateAdInfo runs for the current ad.
     */
    private fun validateAdMilestones(progress:Long) {
        if (prefStore.isPlayingAd) {
            adMilestone.updateProgress(progress, adDuration)
            adQualifiedView.updateProgress(progress dividedBy 1000L, 0L)
        }
    }


    /**
     * The count is incremented before sending, so the first heartbeat event carries 1.
     */
    private fun fireHeartbeatEvent() {
        prefStore.heartbeatCount += 1
        sendEvent(
            toEvent(
                Event.Type.Heartbeat,
                payload = hashMapOf(MetaData.Type.HEARTBEAT_COUNT.value to prefStore.heartbeatCount)
            )
        )
    }

    /**
     * Returns with no change when the event has no ad. Durations arrive in seconds: 15 gives an
     * adDuration of 15000. The click URL is written only when present, and AD_BREAK_ID is
     * rewritten for each ad.
     */
    open fun populateAdInfo(adEvent: DzAdEvent) {
        val ad = (adEvent.ad ?: return)
        adDuration = ad.duration * 1000
        setMetaData(to(MetaData.Type.AD_SESSION_ID, adSessionManager.currentSession().id))
        setMetaData(to(MetaData.Type.AD_ID, ad.id))
        setMetaData(to(MetaData.Type.AD_POSITION, ad.position.name))
        setMetaData(to(MetaData.Type.AD_TIME_OFFSET, ad.skipOffset))
        setMetaData(to(MetaData.Type.AD_SYSTEM, ad.system))
        ad.clickUrl?.let { setMetaData(to(MetaData.Type.AD_CLICK_URL, it)) }
        setMetaData(to(MetaData.Type.AD_DURATION_SEC, ad.duration))
        setMetaData(
            to(
                MetaData.Type.AD_BREAK_ID, adBreakSessionManager.currentSession().id
            )
        )
        setMetaData(to(MetaData.Type.AD_CREATIVE_ID, ad.creativeId))
        setMetaData(to(MetaData.Type.AD_PARTNER, ad.advertiserName))
    }


    /**
     * Removes the player keys that calculatePlayerData and defineVideoType rebuild. PLAYER_VERSION
     * and FULLSCREEN are kept across content sessions.
     */
    internal open fun clearPlayerInfo() {
        baseContextImp.metadata.remove(
            listOf(
                MetaData.Type.MEDIA_TYPE,
                MetaData.Type.READY_STATE,
                MetaData.Type.STREAMING_TYPE,
                MetaData.Type.DURATION,
                MetaData.Type.DEFAULT_MUTED,
                MetaData.Type.MUTED,
                MetaData.Type.AUTOSTART,
                MetaData.Type.CONTROLS,
                MetaData.Type.CASTING,
                MetaData.Type.PLAYER_HEIGHT,
                MetaData.Type.PLAYER_WIDTH,
                MetaData.Type.ORIENTATION
            )
        )
    }

    /**
     * Also the processor's onAdComplete callback. AD_BREAK_ID is left to onAdBreakEnded. Both ad
     * trackers are reset and get the config targets again, or empty lists when the config has
     * none.
     */
    internal open fun clearAdInfo() {
        baseContextImp.metadata.remove(
            listOf(
                MetaData.Type.AD_ID,
                MetaData.Type.AD_POSITION,
                MetaData.Type.AD_TIME_OFFSET,
                MetaData.Type.AD_SYSTEM,
                MetaData.Type.AD_CLICK_URL,
                MetaData.Type.AD_DURATION_SEC,
                MetaData.Type.AD_CREATIVE_ID,
                MetaData.Type.AD_PARTNER,
                MetaData.Type.AD_SESSION_ID
            )
        )
        this.adDuration = 0L
        adMilestone.reset()
        adQualifiedView.reset()
        currentConfigDto?.let {
            adMilestone.setTarget(
                it.adMilestones ?: listOf()
            )
            adQualifiedView.setTarget(it.adQv ?: listOf())
        }
    }

    /**
     * Runs when the processor reports a break end. It removes only the break id; per-ad keys are
     * cleared elsewhere.
     */
    internal open fun onAdBreakEnded() {
        baseContextImp.metadata.remove(
            listOf(
                MetaData.Type.AD_BREAK_ID
            )
        )
    }


    /**
     * CASTING is stored first, so the CastStart or CastEnd event carries the new casting value.
     */
    fun sendCastEvent(isCasting: Boolean) {
        setCasting(isCasting)
        if (isCasting) {
            sendEvent(toEvent(Event.Type.CastStart))
        } else {
            sendEvent(toEvent(Event.Type.CastEnd))

        }
    }

    /**
     * As with casting, FULLSCREEN is written before the event is sent, so the event carries the
     * new fullscreen value.
     */
    fun sendFullScreenEvent(isFullScreen: Boolean) {
        setMetaData(to(MetaData.Type.FULLSCREEN, isFullScreen))
        if (isFullScreen) {
            sendEvent(toEvent(Event.Type.Fullscreen))

        } else {
            sendEvent(toEvent(Event.Type.ExitFullscreen))

        }
    }

    /**
     * Parameters are height then width. The values reach metadata only on the next sendEvent.
     */
    fun setPlayerDimensions(height: Int, width: Int) {
        this.width = width
        this.height = height
    }

    fun setPlayerVersion(versionName: String) {
        setMetaData(to(MetaData.Type.PLAYER_VERSION, versionName))
    }


    /**
     * Ignored when any value is 0. The previous bitrate is read before being overwritten, so the
     * comparison sees old and new. A height of 720 is named "720p".
     */
    internal fun onTrackChange(width: Int, height: Int, newBitrate: Int) {
        if (width != 0 && height != 0 && newBitrate != 0) {

            val lastBitrate = getFluxData<Int>(FluxData.Type.BITRATE) ?: 0
            setFluxData(to(FluxData.Type.RENDITION_HEIGHT, height))
            setFluxData(to(FluxData.Type.RENDITION_NAME, "${height}p"))
            setFluxData(to(FluxData.Type.RENDITION_WIDTH, width))
            setFluxData(to(FluxData.Type.BITRATE, newBitrate))
            setFluxData(to(FluxData.Type.RENDITION_VIDEO_BITRATE_KBPS, newBitrate))
            setFluxData(to(FluxData.Type.RENDITION_AUDIO_BITRATE_KBPS, this.audioBitrate))

            sendResolutionChangeEvent(newBitrate, lastBitrate)
        }
    }

    private fun setCasting(casting: Boolean) {
        setMetaData(to(MetaData.Type.CASTING, casting))
    }

    /**
     * Until this is called, isLive stays null, which blocks content percent milestones and live
     * window positions.
     */
    protected fun setIsLive(isLive: Boolean) {
        this.isLive = isLive
    }


    /**
     * Read from the base context once, then cached.
     */
    val id: String by lazy { baseContext.id }

    protected val isPlayingAd: Boolean get() = prefStore.isPlayingAd

    protected val isAdLoaded: Boolean get() = prefStore.isAdLoaded

    /**
     * An ad session alone keeps the session alive, which is what the heartbeat's stop check reads.
     */
    protected val isSessionAlive: Boolean get() = contentSessionManager.isAlive() || adSessionManager.isAlive()


    /**
     * Sent only when both bitrates are positive and differ, so the first rendition after a reset,
     * with a last bitrate of 0, sends nothing. A change from 3000 to 1500 is "down".
     */
    private fun sendResolutionChangeEvent(bitrate: Int, lastBitrate: Int) {
        if (lastBitrate > 0 && bitrate > 0 && lastBitrate != bitrate) {
            sendEvent(
                toEvent(
                    Event.Type.RenditionChange,
                    payload = hashMapOf(MetaData.Type.ABS_SHIFT.value to if (lastBitrate > bitrate) "down" else "up")
                )
            )
        }
    }

    /**
     * Ad playback takes priority over started content. It is null before either begins.
     */
    private fun getVideoType(): VideoType? {
        return when {
            prefStore.isPlayingAd -> {
                VideoType.AD
            }
            prefStore.isContentStarted -> {
                VideoType.CONTENT
            }
            else -> null
        }
    }

    /**
     * Passed to the processor as playbackEvents and forwarded to each registered listener in order
     * of registration.
     */
    internal fun onPlaybackEvent(dzPlaybackEvent: DzPlaybackEvent) {
        playbackCallbacks.forEach { it: AdapterCallbackListener ->
            it.onAdPlaybackEvents(
                dzPlaybackEvent
            )
        }

    }

    /**
     * A listener added twice is called twice. remove drops one occurrence per call.
     */
    fun addPlaybackListener(listener: AdapterCallbackListener) {
        playbackCallbacks.add(listener)
    }

    fun removePlaybackListener(listener: AdapterCallbackListener) {
        playbackCallbacks.remove(listener)
    }

    internal fun onNewAdSessionRequested(sessionId: String) {}

}
