/*
 * Connects a MediaTailor session to a Pritenix player context with Open Measurement enabled. It
 * starts the local server and the collector, initializes Pritenix and OMManager, and opens a
 * session without a PAL nonce. It passes the session, a plain View and the playback URL to
 * setupAdSession. It then plays 8 s of silence and, at set positions, makes a click, a pause with
 * an immediate resume, and a skip. After removing the session it prints the ad-related collector
 * events in timestamp order, each recorded AdSession with its calls, and the MediaTailor beacons.
 */
package io.pritenix.sdk.mediatailor

import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.metadata.MetadataRenderer
import androidx.media3.exoplayer.source.SilenceMediaSource
import com.amazon.mediatailorsdk.PalNonceManagerWrapper
import com.amazon.mediatailorsdk.Session
import com.amazon.mediatailorsdk.SessionConfiguration
import com.amazon.mediatailorsdk.initSession
import com.iab.omid.library.datazoomio.adsession.AdSession
import io.pritenix.sdk.Config
import io.pritenix.sdk.Pritenix
import io.pritenix.sdk.media3.ExoPlayerImpl
import io.pritenix.sdk.openmeasurement.OMManager
import io.pritenix.sdk.player.PlayerAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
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
import java.io.File
import java.time.Duration

/**
 * README example: a MediaTailor session (one avail of two 2 s ads at 2 s) set up on a player context with
 * Open Measurement; prints the ad events the collector stand-in received and the OM calls made.
 */
@RunWith(RobolectricTestRunner::class)
class AdSessionExample {
    /**
     * Reads section.key as string content and gives null when either the section or the key is
     * absent; a value of another JSON kind makes jsonObject or jsonPrimitive throw.
     */
    private fun JsonObject.at(section: String, key: String) = this[section]?.jsonObject?.get(key)?.jsonPrimitive?.content

    @Test
    fun mediaTailorAdsWithOpenMeasurement() {
        val app = RuntimeEnvironment.getApplication()
        val server = StubServer().start()
        // One avail at 2 s of two 2 s ads covers 2 to 6 s of the 8 s stream, so the actions at 3,
        // 4.6 and 5.2 s fall inside it.
        val mediaTailor = MediaTailorStub(server, listOf(MediaTailorStub.Avail(2.0, listOf(2.0, 2.0))))
        val collector = CollectorStub(File("src/test/resources/collector")).start()
        runBlocking {
            val sdkEvent = async(Dispatchers.Unconfined) { Pritenix.sdkEvents.first() }
            Pritenix.init(Config.Builder("cfg-demo").apiUrl(collector.apiUrl).build())
            println("SDK: ${sdkEvent.await()}")
        }
        // OM is initialized before setupAdSession is called with enableOm = true.
        OMManager.init(app)

        var session: Session? = null
        // A PalNonceManagerWrapper whose calls do nothing and whose nonce is empty; it goes to
        // initSession together with a null nonce.
        val noPal = object : PalNonceManagerWrapper {
            override fun getNonce() = ""
            override fun sendPlaybackStart() {}
            override fun sendPlaybackEnd() {}
            override fun sendAdClick() {}
        }
        runBlocking {
            // runBlocking waits for initSession itself; the session arrives through the success
            // callback, which the loop below waits for.
            initSession(SessionConfiguration.Builder().sessionInitUrl(mediaTailor.sessionInitUrl).build(), null, noPal,
                { s, _ -> session = s; Job() }, { code, reason -> println("session failed: $code $reason"); Job() })
        }
        // Idles the main looper without sleeping until the success callback has set session.
        while (session == null) shadowOf(Looper.getMainLooper()).idle()
        println("MediaTailor session: ${session!!.playbackUrl}")

        // 8 s of silence; under Robolectric the player needs no more than a metadata renderer.
        val exoPlayer = ExoPlayer.Builder(app, RenderersFactory { handler, _, _, _, metadata ->
            arrayOf(MetadataRenderer(metadata, handler.looper))
        }).build()
        val context = Pritenix.createContext(PlayerAdapter(ExoPlayerImpl(exoPlayer), Pritenix.createBaseContext()))
        // playbackUrl!! throws if the session has no playback URL.
        context.setupAdSession(session!!, View(app), session!!.playbackUrl!!, enableOm = true)
        exoPlayer.setMediaSource(SilenceMediaSource(8_000_000))
        exoPlayer.prepare()
        exoPlayer.play()
        val done = mutableSetOf<String>()
        // Runs action at most once per key, because done.add returns false for a key already
        // present; the position test is >=, so a step that jumps past atMs still fires.
        fun once(what: String, atMs: Long, action: () -> Unit) {
            if (exoPlayer.currentPosition >= atMs && done.add(what)) action()
        }
        while (exoPlayer.playbackState != Player.STATE_ENDED) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the player's clock
            Thread.sleep(60) // the SDK's timer runs in real time
            once("click", 3_000) { context.trackAdClick() } // the viewer clicks the first ad
            once("pause", 4_600) { exoPlayer.pause() } // and pauses the second one
            // Resume shares the 4_600 mark with pause under another key, so both run in the same
            // loop pass, the pause first.
            once("resume", 4_600) { exoPlayer.play() }
            once("skip", 5_200) { context.trackAdSkip() } // then skips it
        }
        // The session is removed once playback has ended and before the events are read.
        context.removeSession()

        println("Ad events the collector received:")
        // Keeps events whose video.media_type is AD or whose event type starts with ad_; because
        // || short-circuits, event.type is read, and !! can throw, only for events that fail the
        // first test.
        collector.events.filter { it.at("video", "media_type") == "AD" || it.at("event", "type")!!.startsWith("ad_") }
            .sortedBy { it.at("event", "timestamp")!!.toLong() }
            .forEach { println("  ${it.at("event", "type")} ${it.at("ad", "ad_id") ?: ""} ${it.at("ad", "ad_position") ?: ""}") }
        println("Open Measurement sessions:")
        // Each OM session recorded by AdSession is printed with its reference data, partner name,
        // verification script URLs, whether it finished, and the calls made on it.
        AdSession.sessions.forEach {
            println("  ad ${it.context.customReferenceData}, partner ${it.context.partner.name}, " +
                "verification ${it.context.verificationScriptResources.map { r -> r.url }}, finished ${it.isFinished}")
            println("    calls: ${it.events}")
        }
        println("Beacons: ${mediaTailor.beacons.map { "${it.adId} ${it.event}" }}")
        // Teardown order: context, then player, then collector, then server.
        Pritenix.removeContext(context)
        exoPlayer.release()
        collector.stop()
        server.stop()
    }
}
