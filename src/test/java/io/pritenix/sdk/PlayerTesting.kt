package io.pritenix.sdk

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.metadata.MetadataRenderer
import androidx.media3.exoplayer.source.SilenceMediaSource
import com.amazon.mediatailorsdk.await
import com.amazon.mediatailorsdk.settle
import io.pritenix.sdk.model.Media
import io.pritenix.sdk.player.DzPlayer
import io.pritenix.sdk.player.DzPlayerListener
import io.pritenix.sdk.utils.AdapterCallbackListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.CollectorStub
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/** Pritenix.init with configuration [id] on this collector; the SDK's first event. */
fun CollectorStub.initSdk(id: String): SdkEvent<*> = runBlocking {
    val event = async(Dispatchers.Unconfined) { withTimeout(10_000) { Pritenix.sdkEvents.first() } }
    Pritenix.init(Config.Builder(id).apiUrl(apiUrl).build())
    event.await()
}

/** The SDK initialised against a new collector stand-in serving cfg-player (heartbeat 500 ms, qualified view 1 s). */
fun startSdk(): CollectorStub = CollectorStub(File("src/test/resources/collector")).start().also { collector ->
    seen = { true }
    check(collector.initSdk("cfg-player") is SdkEvent.SdkInit)
}

/** A real ExoPlayer on [ms] of silence with only a metadata renderer, not yet prepared. */
fun exoPlayer(ms: Long = 3_000): ExoPlayer = ExoPlayer.Builder(
    RuntimeEnvironment.getApplication(),
    RenderersFactory { handler, _, _, _, metadata -> arrayOf(MetadataRenderer(metadata, handler.looper)) }
).build().apply { setMediaSource(SilenceMediaSource(ms * 1_000)) }

/** True once the SDK has seen the followed player's position; idle() waits for it. */
var seen: () -> Boolean = { true }
    private set

/** Makes idle() move the player's clock on only once [adapter]'s timer has reported the player's [position]. */
fun follow(adapter: DzAdapter, position: () -> Long) {
    val heard = AtomicLong()
    adapter.addPlaybackListener(object : AdapterCallbackListener {
        override fun onPlaybackUpdate(playHeadMs: Long, livePlayHeadMs: Double?) = heard.set(playHeadMs)
    })
    seen = { heard.get() == position() }
}

/**
 * [ms] on the main looper (the player's clock) and part of it in real time (the SDK's timer and clock).
 * The SDK's timer runs in real time, so the clock waits until the SDK has seen the position.
 */
fun idle(ms: Long = 100) {
    await(60_000) { seen() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(ms * 3 / 5)
}

/** Waits until [actual] is [expected] (events are sent on their own coroutines, in any order), and checks that it stays so. */
fun <T> assertSettles(expected: T, actual: () -> T) {
    await { actual() == expected }
    settle()
    assertEquals(expected, actual())
}

/** Moves the player's clock on until [done] holds; await waits on the SDK without moving it. */
fun until(what: String, done: () -> Boolean) {
    repeat(500) { if (done()) return; idle() }
    throw AssertionError("timed out waiting for $what")
}

val JsonObject.type: String get() = at("event", "type")!!

/** The value at [path] of an event as sent, e.g. at("player", "casting") or at("event", "attributes", "abs_shift"). */
fun JsonObject.at(vararg path: String): String? =
    path.dropLast(1).fold(this as JsonObject?) { o, key -> o?.get(key)?.jsonObject }?.get(path.last())?.jsonPrimitive?.content

fun CollectorStub.all(type: String) = events.filter { it.type == type }

/** Runs the main looper, not the player's clock, until an event of [type] matching [where] has arrived, and returns it. */
fun CollectorStub.awaitIdling(type: String, where: (JsonObject) -> Boolean = { true }): JsonObject {
    await { events.any { it.type == type && where(it) } }
    return events.first { it.type == type && where(it) }
}

/** A player driven by hand: it keeps the adapter's listener and reports the values set on it. */
class FakePlayer : DzPlayer {
    lateinit var listener: DzPlayerListener
    override fun addListener(listener: DzPlayerListener) { this.listener = listener }
    override fun remove() {}
    override fun onClear() {}
    override var playWhenReady = true
    override val speed = 1f
    override var isPlaying = true
    override val trackIndex = 0
    override val currentPosition = 0L
    override val contentDuration = 60_000L
    override val duration = 60_000L
    override val currentWindowStart = 0.0
    override val isLive: Boolean? = false
    override var volume = 100
    override val isMuted = false
    override val defaultMuted = false
    override val bufferDuration = 0L
    override var bitrate = 0
    override val audioBitrate = 128
    override val currentMediaItem: Media? = null
    override val name = "fake"
    override val sdkVersion = "1"
}
