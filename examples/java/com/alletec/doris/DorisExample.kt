package com.alletec.doris

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.metadata.MetadataRenderer
import androidx.media3.exoplayer.source.SilenceMediaSource
import com.alletec.doris.common.ad.sdk.AdvertBuilders
import com.alletec.doris.common.ad.sdk.AdvertSession
import com.alletec.doris.ext.imadai.ExoDorisImaDaiListener
import com.alletec.doris.ext.imadai.entity.AdInfo
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubima.StubAd
import stubima.StubStreamManager

/** The player ad extensions as an app uses them: IMA DAI events and snap-back seeking. */
@RunWith(RobolectricTestRunner::class)
class DorisExample {
    @Test
    fun run() {
        // A player over one minute of silence; the app listens to its Doris ad events.
        val renderers = RenderersFactory { handler, _, _, _, metadata -> arrayOf(MetadataRenderer(metadata, handler.looper)) }
        val exoPlayer = ExoPlayer.Builder(RuntimeEnvironment.getApplication(), renderers).build()
        val doris = ExoDoris(exoPlayer)
        doris.adHandler.setAdEventListener { println("Doris ad event: ${it.event} ${it.details}") }
        exoPlayer.setMediaSource(SilenceMediaSource(60_000_000))
        exoPlayer.prepare()

        // IMA DAI: the stream manager plays a break of two ads; its events go through the listener.
        val streamManager = StubStreamManager("dai-stream-1")
        val imaDai = ExoDorisImaDaiListener(doris.adHandler)
        imaDai.setStreamManager(streamManager)
        streamManager.addAdEventListener { imaDai.onAdEvent(it, AdInfo(streamManager.cuePoints)) }
        streamManager.playBreak(0, listOf(StubAd("ad-1", 10.0, 1, 2), StubAd("ad-2", 5.0, 2, 2)))

        // Snap-back: a watched break at 10 s and an unwatched one at 30 s, 5 s each.
        fun adBreak(startMs: Long, adId: String) = AdvertBuilders.BreakBuilder(1)
            .appendBreakClip(AdvertBuilders.BreakClipBuilder().setAdId(adId).setBreakMs(startMs).setDurationMs(5_000))
            .setStartMs(startMs).setDurationMs(5_000).build()!!
        val watched = adBreak(10_000, "watched-ad").also { it.adverts[0].isActive = false }
        val seekHandler = doris.seekHandler
        seekHandler.onSessionPrepared(AdvertSession(false, false, 60_000, arrayOf(watched, adBreak(30_000, "unwatched-ad"))))

        val snapBackMs = seekHandler.setupSnapBackAds(5_000, 45_000)
        println("Seek from 5 s to 45 s snaps back to ${snapBackMs / 1000.0} s, the unwatched break; " +
            "after it the player goes on to ${seekHandler.pendingSnapSeekMs / 1000.0} s")
        exoPlayer.seekTo(snapBackMs)
        exoPlayer.play()
        while (exoPlayer.currentPosition < 35_000) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        seekHandler.onAdvertBreakEnd()
        println("The unwatched break has played; at its end the player moves on to ${exoPlayer.currentPosition / 1000.0} s")
        exoPlayer.release()
    }
}
