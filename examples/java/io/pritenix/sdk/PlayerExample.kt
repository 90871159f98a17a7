/*
 * Reports ExoPlayer playback to the Pritenix collector. It initializes Pritenix against a
 * CollectorStub, then wraps a media3 ExoPlayer in ExoPlayerImpl and a PlayerAdapter and registers
 * that wrapper as a context. It plays 3 s of silence, stepping the main looper and sleeping in
 * turn, and does a pause, two volume changes and a resume while the position is between 1500 and
 * 1599 ms. Afterwards it sends a fullscreen event, waits at the collector for chosen event types,
 * and prints them in timestamp order.
 */
package io.pritenix.sdk

import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.metadata.MetadataRenderer
import androidx.media3.exoplayer.source.SilenceMediaSource
import io.pritenix.sdk.media3.ExoPlayerImpl
import io.pritenix.sdk.player.PlayerAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.CollectorStub
import java.io.File
import java.time.Duration

/** README example: a player context on a real media3 ExoPlayer; its playback becomes events at the collector stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun trackAShortPlayback() {
        val collector = CollectorStub(File("src/test/resources/collector")).start()
        runBlocking {
            // Dispatchers.Unconfined starts the collecting coroutine at once on this thread, so it
            // subscribes to sdkEvents before init runs and sees its first event.
            val sdkEvent = async(Dispatchers.Unconfined) { Pritenix.sdkEvents.first() }
            Pritenix.init(Config.Builder("cfg-demo").apiUrl(collector.apiUrl).build())
            println("SDK: ${sdkEvent.await()}")
        }

        // 3 s of silence; under Robolectric the player needs no more than a metadata renderer.
        val exoPlayer = ExoPlayer.Builder(
            RuntimeEnvironment.getApplication(),
            RenderersFactory { handler, _, _, _, metadata -> arrayOf(MetadataRenderer(metadata, handler.looper)) }
        ).build()
        // The context is made before prepare() and play(), so the adapter is attached before any
        // playback state changes.
        val context = Pritenix.createContext(PlayerAdapter(ExoPlayerImpl(exoPlayer), Pritenix.createBaseContext()))
        context.setPlayerVersion("1.0")
        exoPlayer.setMediaSource(SilenceMediaSource(3_000_000))
        exoPlayer.prepare()
        exoPlayer.play()
        while (exoPlayer.playbackState != Player.STATE_ENDED) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the player's clock
            Thread.sleep(60) // the SDK's timer runs in real time
            // The pause, the two volume writes and the play run back to back in one loop pass, at
            // whatever position in that 100 ms window the step lands on.
            if (exoPlayer.currentPosition in 1_500..1_599) {
                exoPlayer.pause()
                exoPlayer.volume = 0f
                exoPlayer.volume = 0.8f
                exoPlayer.play()
            }
        }
        context.sendFullScreenEvent(true)
        val fullscreen = collector.await("fullscreen")
        // Events are sorted by their event.timestamp as a long; an event without an event section
        // or timestamp makes !! throw.
        println("Collector received: " + collector.events.sortedBy { it["event"]!!.jsonObject["timestamp"]!!.jsonPrimitive.long }
            .map { it["event"]!!.jsonObject["type"]!!.jsonPrimitive.content })
        println("fullscreen event, player section: ${fullscreen["player"]}")
        println("playback_start attributes: ${collector.await("playback_start")["event"]!!.jsonObject["attributes"]}")
        // The context is removed before the player is released and the collector stops.
        Pritenix.removeContext(context)
        exoPlayer.release()
        collector.stop()
    }
}
