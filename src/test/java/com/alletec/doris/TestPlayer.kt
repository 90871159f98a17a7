package com.alletec.doris

import android.os.Looper
import androidx.media3.common.Player
import com.alletec.doris.common.ad.sdk.AdvertBreak
import com.alletec.doris.common.ad.sdk.AdvertBuilders
import io.pritenix.sdk.exoPlayer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** A break at [startMs] with one [adMs] long advert per id; the first [watched] adverts are watched. */
fun advertBreak(startMs: Long, vararg adIds: String, adMs: Long = 5_000, watched: Int = 0): AdvertBreak {
    val builder = AdvertBuilders.BreakBuilder(adIds.size)
    adIds.forEachIndexed { i, id ->
        builder.appendBreakClip(AdvertBuilders.BreakClipBuilder().setAdId(id).setSequence(i).setBreakMs(startMs)
            .setStartInBreakMs(i * adMs).setDurationMs(adMs))
    }
    return builder.setStartMs(startMs).setDurationMs(adIds.size * adMs).build()!!
        .also { b -> b.adverts.take(watched).forEach { it.isActive = false } }
}

/** An ExoDoris over a real ExoPlayer with [seconds] of silence, prepared and paused at 0. */
fun exoDoris(seconds: Long = 60): ExoDoris {
    val exo = exoPlayer(seconds * 1_000)
    exo.prepare()
    while (exo.playbackState != Player.STATE_READY) idle(100)
    return ExoDoris(exo)
}

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
