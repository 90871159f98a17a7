/*
 * Uses the MediaTailor SDK with no player at all: a PAL nonce is requested, and from its callback
 * a session is opened on an IO coroutine, with ad observers and an AD_INCOMING listener registered
 * before the session is published. The test thread waits for that session by pumping the main
 * looper in real time. It then feeds playhead positions by hand from 0 to 17 s, reporting one
 * pause, and prints the beacon hits MediaTailorStub recorded.
 */
package com.amazon.mediatailorsdk

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.MediaTailorStub
import stubserver.StubServer

/**
 * An app's use of the MediaTailor SDK against the local MediaTailor stand-in: a PAL nonce,
 * initSession, observers and playhead updates; prints the callbacks and the beacon hits.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTailorExample {
    /**
     * Runs the main looper for ms milliseconds of wall-clock time; idle() runs only tasks already
     * due and does not move the looper clock, and the 5 ms sleeps let other threads post work in
     * between.
     */
    private fun runMainLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        val server = StubServer().start()
        // One avail of two 4 s ads at 4 s, an overlay at 14 s
        val mediaTailor = MediaTailorStub(
            server,
            listOf(MediaTailorStub.Avail(4.0, listOf(4.0, 4.0)), MediaTailorStub.Avail(14.0, nonLinearDuration = 2.0))
        )
        // initSession is called from this scope, off the main thread, because the main thread
        // stays busy pumping its looper.
        val scope = CoroutineScope(Dispatchers.IO)

        // PAL is initialized before the nonce request, with storage consent allowed.
        palInit(RuntimeEnvironment.getApplication(), PalConsentSettings(allowStorage = true))
        var session: Session? = null
        // nonceManager!! throws inside the coroutine if the callback gives no manager; the nonce
        // and any error are printed first.
        palRequestNonceManager(PalNonceRequestParams(playerType = "example")) { nonce, nonceManager, error ->
            println("PAL nonce $nonce ${error ?: ""}")
            val config = SessionConfiguration.Builder()
                .sessionInitUrl(mediaTailor.sessionInitUrl)
                .incomingAdCountdownInterval(2.0)
                .build()
            scope.launch {
                initSession(config, nonce, nonceManager!!, { newSession, reason ->
                    println("session ready ($reason): playback ${newSession.playbackUrl}")
                    newSession.addAdObserver(object : AdObserver() {
                        override fun onNewAd(adData: AdData) = println("  new ad ${adData.adId} at ${adData.start}s for ${adData.duration}s")
                        override fun onAdStart(adData: AdData, adElapsedTime: Double, playhead: Double) = println("  ad start ${adData.adId} at $playhead")
                        override fun onAdEnd(adData: AdData) = println("  ad end ${adData.adId}")
                        override fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) = println("  tracking $adTrackingEvent ${adData.adId}")
                        override fun onNonLinearAdsStart(adData: NonLinearAdsData, adElapsedTime: Double, playhead: Double) =
                            println("  overlay ${adData.adList?.firstOrNull()?.adId} shown at $playhead")
                        override fun onNonLinearAdsEnd(adData: NonLinearAdsData) = println("  overlay hidden")
                    })
                    newSession.addUiEventListener(SessionUiEvent.AD_INCOMING) { _, data -> println("  ad in ${data.ttlInSecs}s") }
                    // session is assigned only after the observers and listener are added, so the
                    // wait loop below cannot go on before they are in place.
                    session = newSession
                    // Each callback has to return a Job, and a fresh empty one is returned.
                    Job()
                }, { code, reason -> println("session failed: $code $reason"); Job() })
            }
        }
        while (session == null) runMainLooper(50)

        // The player reports its position every half second
        var playhead = 0.0
        // The playhead runs from 0.0 to 17.0 in 0.5 s steps, which makes 35 updates; halves are
        // exact in binary floating point, so the == 6.0 test matches exactly once.
        while (playhead <= 17.0) {
            session!!.onPlayheadUpdate(playhead)
            // PAUSE is reported at 6.0, inside the avail that starts at 4 s with 8 s of ads; no
            // resume event follows.
            if (playhead == 6.0) session!!.onPlaybackEvent(PlaybackEvent.PAUSE)
            // Each step takes about 20 ms of real time, so the reported playhead runs far faster
            // than the wall clock.
            runMainLooper(20)
            playhead += 0.5
        }
        // A further 500 ms of looper time lets pending callbacks and beacon requests finish before
        // the beacon list is read.
        runMainLooper(500)
        println("beacon hits:")
        mediaTailor.beacons.forEach { println("  ${it.adId} ${it.event}") }
        server.stop()
    }
}
