/*
 * Checks the AmtSsaiProperties and YoSsaiProperties builders, YoSsaiProperties' appending of
 * manifest parameters, and DorisAdEvent's text form. The builders build only once, and give null
 * when their key value is missing.
 */
package com.alletec.doris.entity

import com.alletec.doris.entity.YoSsaiProperties.YoVideoType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.test.assertFailsWith

@RunWith(RobolectricTestRunner::class)
class AdPropertiesTest {
    @Test
    fun buildsAdPropertiesAppendsManifestParamsAndDescribesEvents() {
        val amt = AmtSsaiProperties.Builder().setAdTrackingUrl("http://localhost/track").setDzConfigId("cfg")
            .setDzLogLevel(2).setProduction(false).build()!!
        assertEquals("http://localhost/track", amt.adTrackingUri.toString())
        // Two builds with the same settings compare equal.
        assertEquals(AmtSsaiProperties.Builder().setAdTrackingUrl("http://localhost/track").setDzConfigId("cfg")
            .setDzLogLevel(2).setProduction(false).build(), amt)

        val yo = YoSsaiProperties.Builder().setYoVideoType(YoVideoType.VOD)
            .addAdManifestParam("a", "1").addAdManifestParam("", "x").addAdManifestParam("n", null).build()!!
        // The parameter joins an existing query with "&", or starts one with "?".
        assertEquals("http://localhost/m.m3u8?x=0&a=1", yo.appendAdManifestParams("http://localhost/m.m3u8?x=0"))
        assertEquals("http://localhost/m.m3u8?a=1", yo.appendAdManifestParams("http://localhost/m.m3u8"))

        val event = DorisAdEvent.of(DorisAdEvent.Event.AD_STARTED)
        event.details.adId = "ad1"
        event.details.error = Exception("boom")
        // The text lists only adType and the error's message. The adId set above does not appear.
        assertEquals("DorisAdEvent{type=AD_STARTED, details=Details{adType=null, error=boom}}", event.toString())
    }

    @Test
    fun buildersAreSingleUseAndBuildNullWithoutTheirKeyValue() {
        val amt = AmtSsaiProperties.Builder()
        // Without a tracking URL the build is null, and the builder then rejects further setters
        // with IllegalStateException.
        assertNull(amt.build())
        assertFailsWith<IllegalStateException> { amt.setDzLogLevel(1) }
        // setInitialized(false) builds even without a tracking URL, leaving adTrackingUri null.
        val uninitialized = AmtSsaiProperties.Builder().setInitialized(false).build()!!
        assertNull(uninitialized.adTrackingUri)
        // A NONE video type builds null, as does no type at all. LIVE builds.
        assertNull(YoSsaiProperties.Builder().setYoVideoType(YoVideoType.NONE).build())
        val yo = YoSsaiProperties.Builder()
        assertNull(yo.build())
        assertFailsWith<IllegalStateException> { yo.addAdManifestParam("a", "1") }
        assertNotNull(YoSsaiProperties.Builder().setYoVideoType(YoVideoType.LIVE).build())
    }
}
