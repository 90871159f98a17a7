package com.alletec.doris.ext.mediatailor.ssai

import android.util.Log
import com.amazon.mediatailorsdk.AdData
import io.pritenix.sdk.logs.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ad [index] of [count] ads of [adDur] s in the avail at [availStart] s, with id "ad<index>@<availStart>". */
fun adData(availStart: Double, index: Int, count: Int, adDur: Double = 5.0, extensions: Array<AdData.Extension>? = null) =
    AdData(
        availStart + index * adDur, 0.0, adDur, -1.0, 0, index, count, availStart, count * adDur, index * adDur, null,
        "ad$index@$availStart", null, "stub", "Ad $index", null, null, null, "c$index", "1", extensions,
        arrayOf(AdData.TrackingEvent("impression", arrayOf("http://127.0.0.1/i")), AdData.TrackingEvent("start")), null
    )

@RunWith(RobolectricTestRunner::class)
class ExoDorisAmtSsaiUtilTest {
    // The icon carries two fallback images, and the test expects the larger one, 300x200, to be
    // chosen.
    private val adChoices = """
        <Icon program="AdChoices" width="20" height="18" xPosition="right" yPosition="top" duration="00:00:10" offset="00:00:02" altText="About">
          <StaticResource creativeType="image/png">http://127.0.0.1/icon.png</StaticResource>
          <IconClicks>
            <IconClickThrough>http://127.0.0.1/about</IconClickThrough>
            <IconClickFallbackImages>
              <IconClickFallbackImage width="100" height="50"><AltText>small</AltText><StaticResource creativeType="image/png">http://127.0.0.1/s.png</StaticResource></IconClickFallbackImage>
              <IconClickFallbackImage width="300" height="200"><AltText>big</AltText><StaticResource creativeType="image/jpeg">http://127.0.0.1/b.jpg</StaticResource></IconClickFallbackImage>
            </IconClickFallbackImages>
          </IconClicks>
        </Icon>""".trimIndent()

    @Test
    fun adChoicesComeFromTheExtensionAndAdsPrintAsText() {
        // The extension of type "other" comes first, so getAdChoice has to pass over it to reach
        // the Companion_About_This_Ad one.
        val extensions = arrayOf(AdData.Extension("other", "<x/>"), AdData.Extension("Companion_About_This_Ad", adChoices))
        val ad = adData(10.0, 1, 2, extensions = extensions)
        val icon = ExoDorisAmtSsaiUtil.getAdChoice(ad).build()!!
        // Durations in hh:mm:ss become milliseconds: the 00:00:10 duration is 10 000 ms and the
        // 00:00:02 offset is 2 000 ms.
        assertEquals(listOf(20L, 18L, 10_000L, 2_000L), listOf(icon.width.toLong(), icon.height.toLong(), icon.durationMs, icon.offsetMs))
        assertEquals(listOf("right", "top", "About", "http://127.0.0.1/icon.png", "http://127.0.0.1/about"),
            listOf(icon.xPosition, icon.yPosition, icon.altText, icon.resourceUrl, icon.clickThrough!!.clickThroughUrl))
        val fallback = icon.clickFallbackImage!!
        assertEquals(listOf("big", "image/jpeg", "http://127.0.0.1/b.jpg"), listOf(fallback.altText, fallback.creativeType, fallback.resourceUrl))
        // An ad with no extensions still gives a builder, but its build() returns null.
        assertNull(ExoDorisAmtSsaiUtil.getAdChoice(adData(10.0, 0, 2)).build())

        val text = "AdData{id=ad1@10.0, idx=1 of 2, play=0, start=15.0, dur=5.0, availStart=10.0, availDur=10.0, " +
            "offset=5.0, skipOffset=-1.0, clickable=false}"
        assertEquals(text, ExoDorisAmtSsaiUtil.toText(ad))
        // toDetail appends the number of tracking events and their types; the "?" follows start,
        // the only event built without beacon URLs.
        assertEquals("$text, tracking=[2, impression, start?]", ExoDorisAmtSsaiUtil.toDetail(ad))
    }

    @Test
    fun timesAndLogLevels() {
        // getTimeMs rounds seconds to whole milliseconds (1.2346 s becomes 1 235 ms) and maps both
        // -1 and null to -1; getTimeSec rounds to three decimals as a Float.
        assertEquals(listOf(1_250L, 1_235L, -1L, -1L), listOf(1.25, 1.2346, -1.0, null).map { ExoDorisAmtSsaiUtil.getTimeMs(it) })
        assertEquals(listOf(1.235f, -1f), listOf(1.2346, null).map { ExoDorisAmtSsaiUtil.getTimeSec(it) })
        // Android log priorities map to each logger's level, and values that are not priorities,
        // such as 42 or 0, turn logging OFF.
        assertEquals(listOf(LogLevel.DEBUG, LogLevel.OFF), listOf(Log.DEBUG, 42).map { ExoDorisAmtSsaiUtil.getDzLogLevel(it) })
        assertEquals(listOf(com.amazon.mediatailorsdk.logs.LogLevel.WARN, com.amazon.mediatailorsdk.logs.LogLevel.OFF),
            listOf(Log.WARN, 0).map { ExoDorisAmtSsaiUtil.getMtLogLevel(it) })
    }
}
