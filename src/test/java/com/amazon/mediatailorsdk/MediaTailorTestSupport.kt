package com.amazon.mediatailorsdk

import android.os.Looper
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubserver.MediaTailorStub
import stubserver.StubServer
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper until [done] holds (observers and PAL answer on the main thread). */
fun await(timeoutMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** Lets pending work settle, for checks that something did not happen: runs the main looper, waits, runs it again. */
fun settle() {
    await { true }
    Thread.sleep(300)
    await { true }
}

object NoPal : PalNonceManagerWrapper {
    override fun getNonce() = ""
    override fun sendPlaybackStart() {}
    override fun sendPlaybackEnd() {}
    override fun sendAdClick() {}
}

/** Writes each callback as a line: "load a0-0", "event START a0-0", "beacon start a0-0 200"... */
class Recorder : AdObserver() {
    val lines = CopyOnWriteArrayList<String>()
    override fun onNewAd(adData: AdData) { lines += "new ${adData.adId}" }
    override fun onAdLoad(adData: AdData) { lines += "load ${adData.adId}" }
    override fun onAdStart(adData: AdData, adElapsedTime: Double, playhead: Double) { lines += "start ${adData.adId}" }
    override fun onAdProgress(adData: AdData, adElapsedTime: Double, playhead: Double) { lines += "progress ${adData.adId}" }
    override fun onAdEnd(adData: AdData) { lines += "end ${adData.adId}" }
    override fun onAdClick(adData: AdData) { lines += "click ${adData.adId}" }
    override fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) { lines += "event $adTrackingEvent ${adData.adId}" }
    override fun onAdBeaconResponse(adData: AdData, beaconInfo: AdData.TrackingEvent, beaconUrl: String, status: Int) {
        lines += "beacon ${beaconInfo.eventType} ${adData.adId} $status"
    }
    override fun onNewNonLinearAds(adData: NonLinearAdsData) { lines += "newNonLinear ${adData.start}" }
    override fun onNonLinearAdsStart(adData: NonLinearAdsData, adElapsedTime: Double, playhead: Double) { lines += "nonLinearStart ${adData.start}" }
    override fun onNonLinearAdsEnd(adData: NonLinearAdsData) { lines += "nonLinearEnd ${adData.start}" }

    fun of(prefix: String) = lines.filter { it.startsWith(prefix) }
}

/** A stub server with [avails]; closes with [close]. */
class Fixture(avails: List<MediaTailorStub.Avail>, pageSize: Int = Int.MAX_VALUE) {
    val server = StubServer().start()
    val stub = MediaTailorStub(server, avails, pageSize)
    val recorder = Recorder()

    fun config() = SessionConfiguration.Builder().sessionInitUrl(stub.sessionInitUrl)

    /** initSession as an app calls it; the recorder observes the session. Returns the session or the error code. */
    fun open(
        config: SessionConfiguration = config().build(),
        nonce: String? = null,
        pal: PalNonceManagerWrapper = NoPal
    ): Pair<Session?, Int?> {
        var result: Pair<Session?, Int?>? = null
        runBlocking {
            initSession(config, nonce, pal, { session, _ ->
                session.addAdObserver(recorder)
                result = session to null
                Job()
            }, { code, _ -> result = null to code; Job() })
        }
        await { result != null }
        return result!!
    }

    fun ads(session: Session): List<AdData> {
        var ads: List<AdData>? = null
        session.getAllAds { ads = it }
        await { ads != null }
        shadowOf(Looper.getMainLooper()).idle() // the observer calls posted before the answer
        return ads!!
    }

    /** Feeds playheads from [from] to [to] in [step]s. */
    fun play(session: Session, from: Double, to: Double, step: Double = 0.5) {
        var p = from
        while (p <= to + 1e-9) {
            session.onPlayheadUpdate(p)
            p += step
        }
        ads(session) // the updates above are handled before this answers
    }

    fun close() = server.stop()
}
