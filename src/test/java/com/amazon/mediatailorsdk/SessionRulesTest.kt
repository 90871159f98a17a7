/*
 * Tests session rules against a local stub ad server with two avails: a 4 s ad at 4 s and a 2 s ad
 * at 10 s. It covers how a raw tracking-response ad becomes AdData, and which events and beacons
 * come from jumps and replays. It also checks how paged and playhead-mode tracking requests are
 * parameterised, and which error codes initSession reports. The fixture is closed after each test
 * so that the server stops.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.MediaTailorStub.Avail
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * pageSize = 1 puts one avail in each tracking response, so the second ad appears only after a
     * follow-up request.
     */
    private val fixture = Fixture(listOf(Avail(4.0, listOf(4.0)), Avail(10.0, listOf(2.0))), pageSize = 1)
    private val rec = fixture.recorder

    @After
    fun close() = fixture.close()

    @Test
    fun availParsesIntoAdData() {
        // An escaped quote, so that the XML attributes inside the JSON strings keep the JSON
        // valid.
        val q = "\\\""
        val json = """{"adId":"7","durationInSeconds":15,"startTimeInSeconds":130,"skipOffset":"00:00:05",
            "adProgramDateTime":"2024-01-01T00:00:10Z","adVerifications":[{"vendor":"raw"}],
            "trackingEvents":[{"eventType":"impression","beaconUrls":["b1"]},{"eventType":"clickThrough","beaconUrls":["https://click"]}],
            "extensions":[
             {"type":"AdVerifications","content":"<AdVerifications><Verification vendor=${q}v1${q}><JavaScriptResource apiFramework=${q}omid${q}>https://v.js</JavaScriptResource><VerificationParameters>p=1</VerificationParameters></Verification></AdVerifications>"},
             {"type":"companion_about_this_ad","content":"<Icon program=${q}AdChoices${q} width=${q}20${q}><StaticResource>https://i.png</StaticResource><IconClicks><IconClickThrough>https://why</IconClickThrough></IconClicks></Icon>"}],
            "unknownField":1}"""
        // ignoreUnknownKeys lets the extra unknownField be decoded without an error.
        val raw = Json { ignoreUnknownKeys = true }.decodeFromString<AdTrackingResponse.Ad>(json)
        // The ad starts at 130 s, 10 s after the avail start of 120 s, which gives
        // inAvailStartOffset 10.0; the 00:00:05 skip offset becomes 5.0 s.
        val ad = createAdData(130.0, 1, 3, 120.0, 60.0, raw)!!

        assertEquals(130.0, ad.start, 0.0)
        assertEquals(15.0, ad.duration, 0.0)
        assertEquals(10.0, ad.inAvailStartOffset!!, 0.0)
        assertEquals(5.0, ad.skipOffset, 0.0)
        assertEquals(1704067210.0, ad.startDate, 0.0)
        // The clickThrough event supplies videoClickThrough and is left out of trackingEvents,
        // which keeps only impression.
        assertEquals("https://click", ad.videoClickThrough)
        assertEquals(listOf("impression"), ad.trackingEvents!!.map { it.eventType })
        // Verifications come from both the adVerifications list and the AdVerifications extension
        // XML, in that order.
        assertEquals(listOf("raw", "v1"), ad.adVerifications!!.map { it.vendor })
        assertEquals("https://v.js", ad.adVerifications!![1].javaScriptResource!![0].uri)
        assertEquals("p=1", ad.adVerifications!![1].verificationParameters)
        // The companion_about_this_ad extension gives the single icon, with its width, image and
        // click-through.
        val icon = ad.icons!!.single()
        assertEquals(20, icon.width)
        assertEquals("https://i.png", icon.staticResource)
        assertEquals("https://why", icon.clickThrough)

        // With no skip offset, program date time or avail values, the defaults are -1, 0 and null.
        val plain = createAdData(0.0, 0, 1, null, null, AdTrackingResponse.Ad(durationInSeconds = 3.0))!!
        assertEquals(-1.0, plain.skipOffset, 0.0)
        assertEquals(0.0, plain.startDate, 0.0)
        assertNull(plain.inAvailStartOffset)
        // A zero-duration ad yields no AdData at all.
        assertNull(createAdData(0.0, 0, 1, null, null, AdTrackingResponse.Ad(durationInSeconds = 0.0)))
    }

    @Test
    fun quartilesAndCompleteNeedContinuousPlaybackAndReplaysSendNoBeacons() {
        val session = fixture.open().first!!
        await { fixture.ads(session).size == 1 }
        fixture.play(session, 0.0, 2.0)
        fixture.play(session, 5.5, 9.0) // the jump to 5.5 is ignored; the ad is entered late at 6.0
        await { rec.of("end").size == 1 }
        fixture.play(session, 3.0, 5.0) // seek back and replay: the second play counts no beacons
        settle()

        // Entering at 6 s, already past the first quartile at 5 s, gives no quartile or COMPLETE
        // events. The replay from 3 s reaches FIRST_QUARTILE at 5 s but sends no beacons, so the
        // server sees loaded only once, from the first play.
        assertEquals(
            listOf("LOADED", "START", "IMPRESSION", "LOADED", "START", "IMPRESSION", "FIRST_QUARTILE").map { "event $it a0-0" },
            rec.of("event")
        )
        // playCount counts both entries into the ad.
        assertEquals(2, fixture.ads(session)[0].playCount)
        assertEquals(listOf("a0-0"), fixture.stub.hits("loaded"))
        assertEquals(emptyList<String>(), fixture.stub.hits("firstQuartile") + fixture.stub.hits("complete"))
    }

    @Test
    fun paginationTokenAndPlayheadPosition() {
        // trackingRequests records the query parameters of each tracking request.
        val requests = fixture.stub.trackingRequests
        val session = fixture.open().first!!
        await { fixture.ads(session).size == 1 }
        session.updateAdTrackingInfo()
        await { fixture.ads(session).size == 2 }
        // The first request has no parameters, and the follow-up passes the next-page token from
        // the first response.
        assertEquals(listOf(emptyMap(), mapOf("aws.nextToken" to "1")), requests.toList())

        requests.clear()
        // In PLAYHEAD mode, requests carry a playhead position instead of a page token.
        val playhead = fixture.open(fixture.config().adTrackingUpdateMode(AdTrackingUpdateMode.PLAYHEAD).build()).first!!
        await { fixture.ads(playhead).size == 1 }
        // Playheads 9.0 and 9.6 set off a second request, which reports 10 even though the fed
        // playheads stop at 9.6.
        fixture.play(playhead, 9.0, 9.6, 0.6)
        await { requests.size == 2 }
        assertEquals(
            listOf(mapOf("aws.playheadPositionInSeconds" to "0"), mapOf("aws.playheadPositionInSeconds" to "10")),
            requests.toList()
        )
        // Once that request is answered, the session knows the ads of both avails.
        await { fixture.ads(playhead).map { it.start } == listOf(4.0, 10.0) }
    }

    @Test
    fun initSessionErrorCodes() {
        // A 404 at init gives FAILED_INIT_RESPONSE, and a 200 with an empty object gives
        // INVALID_INIT_RESPONSE.
        fixture.server.handle("/fail") { StubServer.respond(it, 404, "") }
        fixture.server.handle("/empty") { StubServer.respond(it, 200, "{}") }
        val base = fixture.server.baseUrl
        fun code(url: String) = fixture.open(SessionConfiguration.Builder().sessionInitUrl(url).build()).second
        assertEquals(SessionErrorCode.FAILED_INIT_RESPONSE.value, code("$base/fail"))
        assertEquals(SessionErrorCode.INVALID_INIT_RESPONSE.value, code("$base/empty"))
    }
}
