package com.amazon.mediatailorsdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.MediaTailorStub.Avail
@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test fun t() {
        val t0 = System.currentTimeMillis()
        fun p(s: String) = println("T ${System.currentTimeMillis() - t0} $s")
        val f = Fixture(listOf(Avail(4.0, listOf(4.0, 4.0))))
        p("fixture")
        val session = f.open(f.config().incomingAdCountdownInterval(2.0).build()).first!!
        p("open")
        await { f.ads(session).size == 2 }
        p("ads")
        f.play(session, 0.0, 5.0)
        p("play")
        settle()
        p("settle")
    }
}
