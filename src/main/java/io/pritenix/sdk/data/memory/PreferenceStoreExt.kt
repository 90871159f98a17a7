/*
 * Typed read-write extension properties over PreferenceStore, each mapping one Kotlin property
 * onto one Preference.Type key through the store's get and put. Getters cast the stored value to
 * the expected nullable type and fall back to 0, 0L or false when the key is empty, so the
 * non-nullable properties never yield null. A stored value of another type makes the cast throw.
 * The store holds the shared state, so each property reads what the last write to its key left
 * there.
 */
package io.pritenix.sdk.data.memory

import io.pritenix.sdk.model.Preference
import io.pritenix.sdk.model.to
import io.pritenix.sdk.stateMachine.timeSync.model.State

/**
 * Stored under the LastContentUpdateDuration key rather than a key of the same name; reads as 0L
 * before any write.
 */
var PreferenceStore.ctPosUpdateTime: Long
    get() = get(Preference.Type.LastContentUpdateDuration) as Long? ?: 0L
    set(value) = put(Preference.Type.LastContentUpdateDuration to value)

var PreferenceStore.ctPlayedCount: Int
    get() = get(Preference.Type.ContentPlayed) as Int? ?: 0
    set(value) = put(Preference.Type.ContentPlayed to value)

var PreferenceStore.ctRequestedCount: Int
    get() = get(Preference.Type.ContentRequested) as Int? ?: 0
    set(value) = put(Preference.Type.ContentRequested to value)

var PreferenceStore.isStalling: Boolean
    get() = get(Preference.Type.IsStalling) as Boolean? ?: false
    set(value) = put(Preference.Type.IsStalling to value)

var PreferenceStore.isAdStarted: Boolean
    get() = get(Preference.Type.IsAdStarted) as Boolean? ?: false
    set(value) = put(Preference.Type.IsAdStarted to value)

var PreferenceStore.isAdPaused: Boolean
    get() = get(Preference.Type.IsAdPaused) as Boolean? ?: false
    set(value) = put(Preference.Type.IsAdPaused to value)

var PreferenceStore.isContentStarted: Boolean
    get() = get(Preference.Type.IsCtStarted) as Boolean? ?: false
    set(value) = put(Preference.Type.IsCtStarted to value)

var PreferenceStore.isContentPaused: Boolean
    get() = get(Preference.Type.IsCtPaused) as Boolean? ?: false
    set(value) = put(Preference.Type.IsCtPaused to value)

/**
 * Nullable, so an unset play head reads as null instead of 0. Assigning null is ignored and keeps
 * the previous value, because let runs only for a non-null value and the elvis then just yields
 * Unit.
 */
var PreferenceStore.ctPlayingPos: Long?
    get() = get(Preference.Type.PlayHead) as Long?
    set(value) = value?.let { put(Preference.Type.PlayHead.to(it)) } ?: Unit

var PreferenceStore.lastDurUpdateTime: Long
    get() = get(Preference.Type.LastDurUpdateTime) as Long? ?: 0L
    set(value) = put(Preference.Type.LastDurUpdateTime to value)

var PreferenceStore.adPosUpdateTime: Long
    get() = get(Preference.Type.AdPosUpdateTime) as Long? ?: 0L
    set(value) = put(Preference.Type.AdPosUpdateTime to value)

/**
 * Uses the same null-skipping setter as ctPlayingPos, so this reads as null only until the first
 * non-null State is written.
 */
var PreferenceStore.currState: State?
    get() = get(Preference.Type.CurrentState) as State?
    set(value) = value?.let { put(Preference.Type.CurrentState to it) } ?: Unit

var PreferenceStore.heartbeatCount: Int
    get() = get(Preference.Type.HeartbeatCount) as Int? ?: 0
    set(value) = put(Preference.Type.HeartbeatCount to value)

var PreferenceStore.nextHeartbeatTime: Long
    get() = get(Preference.Type.NextHeartBeatTime) as Long? ?: 0L
    set(value) = put(Preference.Type.NextHeartBeatTime to value)

var PreferenceStore.isMuted: Boolean
    get() = get(Preference.Type.IsMuted) as Boolean? ?: false
    set(value) = put(Preference.Type.IsMuted to value)

var PreferenceStore.totalAdBreakTime: Long
    get() = get(Preference.Type.TotalAdBreakTime) as Long? ?: 0L
    set(value) = put(Preference.Type.TotalAdBreakTime to value)

var PreferenceStore.totalAdPlaybackTime: Long
    get() = get(Preference.Type.TotalAdPlaybackTime) as Long? ?: 0L
    set(value) = put(Preference.Type.TotalAdPlaybackTime to value)

/**
 * Backed by the LastUpdateDuration key, whose value it treats as a Boolean; false until first set.
 */
var PreferenceStore.activeSinceLastHeartbeat: Boolean
    get() = get(Preference.Type.LastUpdateDuration) as Boolean? ?: false
    set(value) = put(Preference.Type.LastUpdateDuration to value)

var PreferenceStore.isPlayingAd: Boolean
    get() = get(Preference.Type.IsPlayingAd) as Boolean? ?: false
    set(value) = put(Preference.Type.IsPlayingAd to value)

var PreferenceStore.isAdLoaded: Boolean
    get() = get(Preference.Type.IsAdLoaded) as Boolean? ?: false
    set(value) = put(Preference.Type.IsAdLoaded to value)
