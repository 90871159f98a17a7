/*
 * Turns state-machine entries and exits for content, ads and ad breaks into analytics events, each
 * sent through the caller's sendEvent callback. Handlers share flags in prefStore (started,
 * paused, stalling, ad started) and counters in the flux stores, so one handler's effect depends
 * on another having run first. For example, a requested entry clears isContentStarted so the next
 * playing entry emits PlaybackStart once, and a buffering entry sets isStalling, which the
 * matching exit reads and then clears. updateDurations adds the time since its last call to pause,
 * buffer or stall totals according to the current state.
 */
package io.pritenix.sdk.domain

import io.pritenix.sdk.data.memory.ConfigStore
import io.pritenix.sdk.data.memory.FluxDataStore
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.data.memory.PreferenceStore
import io.pritenix.sdk.data.memory.increaseCounter
import io.pritenix.sdk.data.memory.sumOf
import io.pritenix.sdk.data.memory.updateDuration
import io.pritenix.sdk.data.memory.to
import io.pritenix.sdk.data.memory.isContentPaused
import io.pritenix.sdk.data.memory.isContentStarted
import io.pritenix.sdk.data.memory.ctPlayingPos
import io.pritenix.sdk.data.memory.ctPosUpdateTime
import io.pritenix.sdk.data.memory.ctPlayedCount
import io.pritenix.sdk.data.memory.totalAdBreakTime
import io.pritenix.sdk.data.memory.totalAdPlaybackTime
import io.pritenix.sdk.data.memory.nextHeartbeatTime
import io.pritenix.sdk.data.memory.activeSinceLastHeartbeat
import io.pritenix.sdk.data.memory.adPosUpdateTime
import io.pritenix.sdk.data.memory.isAdStarted
import io.pritenix.sdk.data.memory.isAdPaused
import io.pritenix.sdk.data.memory.isPlayingAd
import io.pritenix.sdk.data.memory.isStalling
import io.pritenix.sdk.data.memory.ctRequestedCount
import io.pritenix.sdk.data.memory.lastDurUpdateTime
import io.pritenix.sdk.data.memory.currState
import io.pritenix.sdk.data.memory.isAdLoaded
import io.pritenix.sdk.logs.logger
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.FluxData
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.toContentEvent
import io.pritenix.sdk.model.toAdEvent
import io.pritenix.sdk.stateMachine.Transition
import io.pritenix.sdk.stateMachine.timeSync.model.State
import io.pritenix.sdk.time.Time
import io.pritenix.sdk.utils.DzPlaybackEvent

import java.util.HashMap

/**
 * Keeps no fields of its own beyond these constructor values, so every flag, counter and timestamp
 * lives in the injected stores and is visible to anything else holding the same stores.
 */
internal class StateTransitionProcessor(
    private val contentSessionManager: SessionManager,
    private val adSessionManager: SessionManager,
    private val adBreakSessionManager: SessionManager,
    private val prefStore: PreferenceStore,
    private val globalPrefStore: PreferenceStore,
    private val configStore: ConfigStore,
    private val fluxData: FluxDataStore,
    private val globalFlux: FluxDataStore,
    private val metadata: MetaDataStore,
    private val onNewContentSessionRequested: (String) -> Unit,
    private val onNewAdSessionRequested: (String) -> Unit,
    private val onAdComplete: () -> Unit,
    private val onAdBreakEnded: () -> Unit,
    private val playbackEvents: (DzPlaybackEvent) -> Unit,
    private val onAdSkip: () -> Unit,
    private val getEventTimeSince: (Event.Type) -> Long
) {
    /**
     * Stamps SeekEnd with the current time and passes the caller's metadata map straight into the
     * content event.
     */
    fun seekingContentStateOnEntry(
        metadata: HashMap<String, Any>,
        sendEvent: (Event) -> Unit
    ) {
        val ts = Time.now()
        sendEvent(Event.Type.SeekEnd.toContentEvent(ts, metadata = metadata))
    }

    /**
     * Ad counterpart of the content seeking entry, building the event with toAdEvent instead.
     */
    fun seekingAdStateOnEntry(
        metadata: HashMap<String, Any>,
        sendEvent: (Event) -> Unit
    ) {
        val ts = Time.now()
        sendEvent(Event.Type.SeekEnd.toAdEvent(ts, metadata = metadata))
    }

    /**
     * The guard makes repeated paused entries send only one Pause; playingStateOnEntry clears the
     * flag and sends the matching Resume.
     */
    fun pausedStateOnEntry(sendEvent: (Event) -> Unit) {
        if (!prefStore.isContentPaused) {
            prefStore.isContentPaused = true
            sendEvent(Event.Type.Pause.toContentEvent(Time.now()))
        }
    }


    /**
     * The first block runs only while isContentStarted is false, which endContentSession restores
     * for each new request. ts is the time since MediaRequest: with ts 5000, totalAdBreakTime 3000
     * and totalAdPlaybackTime 2500, the content startup is 2000 and the total startup is 2500.
     */
    fun playingStateOnEntry(sendEvent: (Event) -> Unit) {
        if (!prefStore.isContentStarted) {
            prefStore.isContentStarted = true
            // The update time is stamped only when a position is stored and equals zero; a null
            // position skips it.
            prefStore.ctPlayingPos?.let {
                if (it == 0L) {
                    prefStore.ctPosUpdateTime = Time.now()
                }
            }
            // The count is raised before the event is built, so NUMBER_OF_VIDEOS_PLAYED carries
            // the incremented value.
            globalPrefStore.apply {
                ctPlayedCount += 1
            }
            // Resetting the play head here means the read below stores 0 as the playing position
            // on a first start.
            fluxData.put(FluxData.Type.PLAY_HEAD_POSITION to 0L)
            val ts = getEventTimeSince(Event.Type.MediaRequest)
            sendEvent(
                Event.Type.PlaybackStart.toContentEvent(
                    metadata = hashMapOf(
                        MetaData.Type.STARTUP_DURATION_CONTENT_MS.value to ts - prefStore.totalAdBreakTime,
                        MetaData.Type.STARTUP_DURATION_TOTAL_MS.value to ts - prefStore.totalAdPlaybackTime,
                    ),
                    flux = hashMapOf(
                        FluxData.Type.NUMBER_OF_VIDEOS_PLAYED.value to globalPrefStore.ctPlayedCount
                    )
                )
            )
        }

        // On later entries the position comes from the flux play head, or 0 when none is stored; a
        // stored value that is not a Long makes the cast throw.
        prefStore.ctPlayingPos = fluxData.get(FluxData.Type.PLAY_HEAD_POSITION) as Long? ?: 0L
        sendEvent(Event.Type.Playing.toContentEvent())
        if (prefStore.isContentPaused) {
            prefStore.isContentPaused = false
            sendEvent(Event.Type.Resume.toContentEvent())
        }
        // A heartbeat is scheduled only when a config exists and none is pending (value zero or
        // less), e.g. interval 10000 at time 50000 gives 60000.
        configStore.get()?.let {
            val heartbeatInterval = it.heartbeatIntervalMs

            if (prefStore.nextHeartbeatTime <= 0L) {
                prefStore.nextHeartbeatTime = Time.now() + heartbeatInterval
                prefStore.activeSinceLastHeartbeat = false

            }
        }
    }

    /**
     * Clearing to null makes the zero-position check on the next first start skip until a later
     * playing entry sets the position again.
     */
    fun playingStateOnExit(){
        prefStore.ctPlayingPos = null
    }

    /**
     * One timestamp serves as the position update time and for the start and resume events, so all
     * three agree.
     */
    fun adPlayingStateOnEntry(sendEvent: (Event) -> Unit) {
        Time.now().apply {
            prefStore.adPosUpdateTime = this
            if (!prefStore.isAdStarted) {
                adPlaybackStarted(sendEvent,this)
            }
            if (prefStore.isAdPaused) {
                prefStore.isAdPaused = false
                sendEvent(Event.Type.Resume.toAdEvent(this))
                playbackEvents(DzPlaybackEvent.RESUME)
            }
        }
    }

    /**
     * Setting isAdStarted stops later playing entries from repeating this; the ads-played counter
     * goes to the global flux and the break counter to the session flux.
     */
    private fun adPlaybackStarted(sendEvent: (Event) -> Unit, time: Long) {
        prefStore.isAdStarted = true
        prefStore.isPlayingAd = true
        globalFlux.increaseCounter(FluxData.Type.NUMBER_OF_ADS_PLAYED)
        fluxData.increaseCounter(FluxData.Type.NUMBER_OF_ADS_BREAK_PLAYED)
        sendEvent(Event.Type.PlaybackStartAd.toAdEvent(time))
    }

    /**
     * Only buffering entered straight from ad playing counts as a stall; from any other state only
     * BufferStart is sent.
     */
    fun adBufferingStateOnEntry(transition: Transition, sendEvent: (Event) -> Unit) {
        prefStore.isStalling = transition.oldState == State.Ad.PLAYING
        if (prefStore.isStalling) {
            fluxData.increaseCounter(FluxData.Type.STALL_COUNT_ADS)
            sendEvent(Event.Type.StallStarted.toAdEvent())
        }
        sendEvent(Event.Type.BufferStart.toAdEvent())
    }

    /**
     * BufferEnd and StallEnded share one timestamp, and the flag is cleared so the next buffering
     * decides afresh.
     */
    fun adBufferingStateOnExit(sendEvent: (Event) -> Unit) {
        val ts = Time.now()
        sendEvent(Event.Type.BufferEnd.toAdEvent(ts))
        if (prefStore.isStalling) {
            sendEvent(Event.Type.StallEnded.toAdEvent(ts))
        }
        prefStore.isStalling = false
    }

    /**
     * The content error counter is raised before sumOf is given the total key and both error
     * counters, and the event is sent before the content session is ended.
     */
    fun handleErrorStateOnEntry(payload: HashMap<String, Any>, sendEvent: (Event) -> Unit) {
        globalFlux.increaseCounter(FluxData.Type.NUMBER_OF_ERRORS_CONTENT)
        globalFlux.sumOf(
            FluxData.Type.NUMBER_OF_ERRORS,
            listOf(
                FluxData.Type.NUMBER_OF_ERRORS_AD,
                FluxData.Type.NUMBER_OF_ERRORS_CONTENT
            )
        )
        sendEvent(Event.Type.Error.toContentEvent(metadata = payload))
        contentSessionManager.endSession()
    }

    /**
     * Unlike the content error path, the ad session is ended before the counters change and before
     * the event is sent.
     */
    fun handleAdErrorStateOnEntry(payload: HashMap<String, Any>, sendEvent: (Event) -> Unit) {
        adSessionManager.endSession()
        globalFlux.increaseCounter(FluxData.Type.NUMBER_OF_ERRORS_AD)
        globalFlux.sumOf(
            FluxData.Type.NUMBER_OF_ERRORS,
            listOf(
                FluxData.Type.NUMBER_OF_ERRORS_AD,
                FluxData.Type.NUMBER_OF_ERRORS_CONTENT
            )
        )
        sendEvent(Event.Type.Error.toAdEvent(metadata = payload))
    }

    /**
     * The session is ended first, then Stop is sent.
     */
    fun stoppedStateOnEntry(sendEvent: (Event) -> Unit) {
        contentSessionManager.endSession()
        sendEvent(Event.Type.Stop.toContentEvent())
    }

    /**
     * Sends the completion event, then tells the playback listener that playback ended.
     */
    fun contentCompletedStateOnEntry(sendEvent: (Event) -> Unit) {
        sendEvent(Event.Type.PlaybackCompleted.toContentEvent())
        playbackEvents(DzPlaybackEvent.END)
    }

    /**
     * Only buffering entered straight from content playing counts as a stall and raises the
     * content stall counter.
     */
    fun handleBufferingStateOnEntry(transition: Transition, sendEvent: (Event) -> Unit) {
        prefStore.isStalling = transition.oldState == State.Content.PLAYING
        if (prefStore.isStalling) {
            fluxData.increaseCounter(FluxData.Type.STALL_COUNT_CONTENT)
            sendEvent(Event.Type.StallStarted.toContentEvent())
        }
        sendEvent(Event.Type.BufferStart.toContentEvent())
    }

    /**
     * Both end events share one timestamp.
     */
    fun handleBufferingStateOnExit(sendEvent: (Event) -> Unit) {
        val ts = Time.now()
        sendEvent(Event.Type.BufferEnd.toContentEvent(ts))
        if (prefStore.isStalling) {
            sendEvent(Event.Type.StallEnded.toContentEvent(ts))
        }

        // MediaLoaded is sent only when buffering ends before content has started, i.e. the
        // initial load.
        if (!prefStore.isContentStarted) {
            sendEvent(Event.Type.MediaLoaded.toContentEvent(ts))
        }

        updateDurations()
        // Cleared after StallEnded and after the last stall interval is counted, so each
        // StallStarted is paired with one StallEnded and the next buffering starts fresh.
        prefStore.isStalling = false
    }

    /**
     * Ending the old session also clears isContentStarted, so the next playing entry emits
     * PlaybackStart again.
     */
    fun handleRequestedStateOnEntry(sendEvent: (Event) -> Unit) {
        // end any running content session before a new one is requested
        endContentSession(sendEvent)
        // The id passed to the callback is read from the session manager after the old session was
        // ended.
        onNewContentSessionRequested(contentSessionManager.currentSession().id)
        contentSessionManager.currentSession().apply {
            metadata.put(MetaData.Type.CONTENT_SESSION_ID to id)
            fluxData.put(FluxData.Type.CONTENT_SESSION_START_TS_MS to time)
        }
        // Incremented before sending, so the event carries the new count, e.g. 3 on the third
        // request.
        globalPrefStore.apply {
            ctRequestedCount += 1
        }
        sendEvent(
            Event.Type.MediaRequest.toContentEvent(
                flux = hashMapOf(
                    FluxData.Type.NUM_REQUESTS_CONTENT.value
                            to globalPrefStore.ctRequestedCount
                )
            )
        )
        logger.d("Media Requested ${contentSessionManager.currentSession().id} ")
    }

    // gaps outside 0..2000 ms are only logged as abnormal, not added to durations
    fun updateDurations(ts: Long = Time.now()) {
        // With lastDurUpdateTime 10000 and ts 10500, elapsed is 500; in a paused state 500 is
        // added to both the specific and the overall pause duration.
        val elapsed = ts - prefStore.lastDurUpdateTime
        if (elapsed in 0..2000) {
            // A zero gap adds nothing, and states other than the four listed (such as playing) add
            // nothing either.
            if (elapsed > 0) {
                if (prefStore.currState == State.Content.PAUSED) {
                    updateDurationsInStore(
                        FluxData.Type.PAUSE_DURATION_CONTENT_MS,
                        elapsed,
                        FluxData.Type.PAUSE_DURATION_MS
                    )
                } else if (prefStore.currState == State.Ad.PAUSED) {
                    updateDurationsInStore(
                        FluxData.Type.PAUSE_DURATION_ADS_MS,
                        elapsed,
                        FluxData.Type.PAUSE_DURATION_MS
                    )
                } else if (prefStore.currState == State.Content.BUFFERING) {
                    // A stalled interval is counted twice: once as stall time and once as buffer
                    // time.
                    if (prefStore.isStalling) {
                        updateDurationsInStore(
                            FluxData.Type.STALL_DURATION_CONTENT_MS,
                            elapsed,
                            FluxData.Type.STALL_DURATION_MS
                        )
                    }
                    updateDurationsInStore(
                        FluxData.Type.BUFFER_DURATION_CONTENT_MS,
                        elapsed,
                        FluxData.Type.BUFFER_DURATION_MS
                    )
                } else if (prefStore.currState == State.Ad.BUFFERING) {
                    if (prefStore.isStalling) {
                        updateDurationsInStore(
                            FluxData.Type.STALL_DURATION_ADS_MS,
                            elapsed,
                            FluxData.Type.STALL_DURATION_MS
                        )
                    }
                    updateDurationsInStore(
                        FluxData.Type.BUFFER_DURATION_ADS_MS,
                        elapsed,
                        FluxData.Type.BUFFER_DURATION_MS
                    )
                }
            }
        } else {
            durationAbnormalityLogger(elapsed)
        }
        // The timestamp advances in every branch, even after a dropped gap, so the next gap is
        // measured from here.
        prefStore.lastDurUpdateTime = ts
    }

    /**
     * Adds the same elapsed value to the specific key and to the overall key, so the overall key
     * accumulates the content and ad parts together.
     */
    private fun updateDurationsInStore(
        contentSpecificDuration: FluxData.Type,
        elapsed: Long,
        overallDuration: FluxData.Type
    ) {
        fluxData.updateDuration(contentSpecificDuration, elapsed)
        fluxData.updateDuration(overallDuration, elapsed)
    }

    /**
     * isAlive is read before endSession changes it, so Stop is sent only when a session was
     * actually running; a request with no live session sends none.
     */
    private fun endContentSession(sendEvent: (Event) -> Unit) {
        val contentSessionAlive = contentSessionManager.isAlive()
        contentSessionManager.endSession()
        if (contentSessionAlive) {
            sendEvent(Event.Type.Stop.toContentEvent())
        }
        prefStore.isContentStarted = false
    }

    /**
     * Repeated ad paused entries send one Pause; adPlayingStateOnEntry clears the flag and sends
     * Resume.
     */
    fun adPausedStateOnEntry(sendEvent: (Event) -> Unit) {
        if (!prefStore.isAdPaused) {
            prefStore.isAdPaused = true
            sendEvent(Event.Type.Pause.toAdEvent())
            playbackEvents(DzPlaybackEvent.PAUSE)
        }
    }

    /**
     * The break session ends before the event is sent and the callback runs.
     */
    fun adBreakEndedStateOnEntry(sendEvent: (Event) -> Unit) {
        adBreakSessionManager.endSession()
        // Ad time before content starts is taken off its startup durations.
        prefStore.totalAdBreakTime += getEventTimeSince(Event.Type.AdBreakStart)
        sendEvent(Event.Type.AdBreakEnd.toAdEvent())
        onAdBreakEnded()
    }

    /**
     * AdBreakStart is sent before the callback; the apply block does not use the break session and
     * passes the current ad session's id instead.
     */
    fun adBreakStartedStateOnEntry(sendEvent: (Event) -> Unit) {
        sendEvent(Event.Type.AdBreakStart.toAdEvent())
        adBreakSessionManager.currentSession().apply {
            onNewAdSessionRequested(adSessionManager.currentSession().id)
        }
    }

    /**
     * Ad playback time accumulates into the total that is subtracted from the total startup
     * duration. The flags are cleared last, after onAdComplete, so the next ad playing entry sends
     * PlaybackStartAd again.
     */
    fun adCompletedStateOnEntry(sendEvent: (Event) -> Unit) {
        sendEvent(Event.Type.PlaybackCompletedAd.toAdEvent())
        prefStore.totalAdPlaybackTime += getEventTimeSince(Event.Type.PlaybackStartAd)
        adSessionManager.endSession()
        onAdComplete()
        prefStore.isAdStarted = false
        prefStore.isPlayingAd = false
        prefStore.isAdLoaded = false
    }

    /**
     * Same bookkeeping as completion, but here the flags are cleared before the ad session ends
     * and before onAdSkip runs.
     */
    fun adSkippedStateOnEntry(sendEvent: (Event) -> Unit) {
        sendEvent(Event.Type.AdSkip.toAdEvent())
        prefStore.totalAdPlaybackTime += getEventTimeSince(Event.Type.PlaybackStartAd)
        prefStore.isAdStarted = false
        prefStore.isPlayingAd = false
        prefStore.isAdLoaded = false
        adSessionManager.endSession()
        onAdSkip()
    }

    fun adRequestedStateOnEntry(transition: Transition, sendEvent: (Event) -> Unit) {

    }

    fun reset() {

    }

    /**
     * Only writes a debug line; the gap itself is dropped by updateDurations.
     */
    private fun durationAbnormalityLogger(elapsed: Long) {
        logger.d("Duration gap of $elapsed ms is outside 0..2000 ms and is not counted")
    }
}
