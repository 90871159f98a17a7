/*
 * Plays MediaTailor server-side ads through an ExoDorisAmtSsaiPlayer under Robolectric, with a
 * local StubServer answering both the MediaTailor session and tracking requests and the
 * collector's requests. The test opens the MediaTailor session itself over HTTP and hands the
 * player only the resulting tracking URL. It then waits on the main looper until the ad handler
 * reports the first ad markers, and plays 25 s of silence to the end while printing each change of
 * the overlay's visible text. At the end it prints what the collector and MediaTailorStub
 * recorded, then releases the player before stopping the server.
 */
package com.alletec.doris.ext.mediatailor

import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.metadata.MetadataRenderer
import androidx.media3.exoplayer.source.SilenceMediaSource
import com.alletec.doris.common.ad.ui.DorisAdOverlayView
import com.alletec.doris.entity.AmtSsaiProperties
import com.alletec.doris.entity.DorisAdEvent
import com.alletec.doris.ext.mediatailor.ssai.ExoDorisAmtSsaiPlayer
import io.pritenix.sdk.Pritenix
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.CollectorStub
import stubserver.MediaTailorStub
import stubserver.StubServer

/** MediaTailor server-side ads in the player: an ExoDorisAmtSsaiPlayer on the MediaTailor stand-in. */
@RunWith(RobolectricTestRunner::class)
class AmtSsaiExample {
    @Test
    fun run() {
        // Stand-ins on 127.0.0.1: a MediaTailor server whose schedule has one avail of two 6 s ads at
        // 5 s, and the analytics collector, which the analytics SDK finds through a system property.
        val server = StubServer().start()
        // The avail starts at 5 s and holds 12 s of ads, so it lies well inside the 25 s stream,
        // and playback crosses the whole pod before reaching STATE_ENDED.
        val mediaTailor = MediaTailorStub(server, listOf(MediaTailorStub.Avail(5.0, listOf(6.0, 6.0))))
        val collector = CollectorStub(File("src/test/resources/collector"), server)
        System.setProperty("pritenix.api.url", collector.apiUrl)

        // The app's backend opens the MediaTailor session; the player is given its tracking URL.
        val init = URL(mediaTailor.sessionInitUrl).openConnection() as HttpURLConnection
        // The POST needs doOutput set to true before outputStream is read, or HttpURLConnection
        // refuses to open an output stream.
        init.requestMethod = "POST"
        init.doOutput = true
        // The body is an empty JSON object, written and closed by use before the response is read.
        init.outputStream.use { it.write("{}".toByteArray()) }
        // The whole response is read and parsed as one JSON object; a body that is not an object
        // makes jsonObject throw.
        val session = Json.parseToJsonElement(init.inputStream.readBytes().decodeToString()).jsonObject
        // The trackingUrl value is treated as a path on the same server and prefixed with its base
        // URL; a missing key fails on !!.
        val trackingUrl = server.baseUrl + session["trackingUrl"]!!.jsonPrimitive.content

        // 25 s of stitched stream (silence here) and the ad overlay over it.
        val app = RuntimeEnvironment.getApplication()
        // Only a MetadataRenderer is created, so the silent source plays without audio or video
        // renderers, and metadata output is delivered on the handler's looper.
        val renderers = RenderersFactory { handler, _, _, _, metadata -> arrayOf(MetadataRenderer(metadata, handler.looper)) }
        val exoPlayer = ExoPlayer.Builder(app, renderers).build()
        // SilenceMediaSource takes its duration in microseconds, so 25_000_000 is 25 s.
        exoPlayer.setMediaSource(SilenceMediaSource(25_000_000))
        exoPlayer.prepare()
        val overlay = DorisAdOverlayView(app)
        val props = AmtSsaiProperties.Builder()
            .setAdTrackingUrl(trackingUrl)
            .setDzConfigId("cfg-demo")
            .setDzLogLevel(Log.WARN)
            .setMtLogLevel(Log.WARN)
            .build()
        val player = ExoDorisAmtSsaiPlayer(exoPlayer, overlay, props, false)
        // Counts AD_MARKERS_CHANGED events; the wait loop below uses a non-zero count as its
        // signal that the first tracking answer has arrived.
        var markers = 0
        player.adHandler.setAdEventListener {
            if (it.event == DorisAdEvent.Event.AD_MARKERS_CHANGED) {
                markers++
                println("Ad markers: ${it.details.adMarkers}")
            } else {
                with(it.details) { println("Doris ad event: ${it.event} $adId (ad $adIndex, $podPosition, ${durationMs / 1000.0} s)") }
            }
        }

        // The first tracking answer brings the avail; then the stream plays to its end.
        for (i in 0..1000) if (markers == 0) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        exoPlayer.play()
        var shown = ""
        while (exoPlayer.playbackState != Player.STATE_ENDED) {
            // idleFor moves Robolectric's main-looper clock on by 100 ms, which is what advances
            // playback; the 2 ms real sleep gives time to work that runs outside the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
            // The overlay reads as "(hidden)" when it is not visible, otherwise as its visible
            // TextView children joined with " | "; an overlay that is visible but has no visible
            // text gives an empty string.
            val text = if (overlay.visibility != View.VISIBLE) "(hidden)" else (0 until overlay.childCount)
                .map { overlay.getChildAt(it) }.filter { it is TextView && it.visibility == View.VISIBLE }
                .joinToString(" | ") { (it as TextView).text }
            // Printing happens only when the text differs from the last one, so each overlay state
            // is printed once, at the first 100 ms step where it was seen.
            if (text != shown) println("Overlay at ${exoPlayer.currentPosition / 1000.0} s: $text")
            shown = text
        }

        // Blocks until the collector holds an event of type pritenix_loaded, so the printed type
        // list includes it.
        collector.await("pritenix_loaded")
        println("Analytics SDK started by the player: initialized ${Pritenix.isInitialized()}, " +
            "collector received ${collector.types()}")
        println("MediaTailor beacons: ${mediaTailor.beacons.map { "${it.adId} ${it.event}" }}")
        // The player is released before the server stops, so any request it still makes during
        // release can still be answered.
        player.release()
        server.stop()
    }
}
