/*
 * Checks AdUtil's lookups of breaks and adverts by uid, index and ad id, its conversions and
 * parsers with their defaults, its text dump, and its opening of click-through URLs. A Robolectric
 * activity records the intents it starts.
 */
package com.alletec.doris.common.ad.util

import android.app.Activity
import android.content.Intent
import com.alletec.doris.advertBreak
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdUtilTest {
    @Test
    fun convertsTimesFindsBreaksAndAdsAndOpensClickThrough() {
        // Break "0" holds "a" and "b", and break "30000" holds "c" and "a". Ad id "a" therefore
        // appears in both breaks.
        val breaks = arrayOf(advertBreak(0, "a", "b"), advertBreak(30_000, "c", "a"))
        val second = AdUtil.getAdBreak("30000", breaks)
        assertEquals(1, AdUtil.getBreakIndex("30000", breaks))
        // Clip uid "30000/1" is the second clip of that break, whose ad id is "a".
        assertEquals("a", AdUtil.getBreakClip("30000/1", second).adId)
        assertEquals(1, AdUtil.getAdIndex(1, "a", second))
        // 3_661_000 ms is 1 h, 1 min and 1 s.
        assertEquals("01:01:01", AdUtil.msToHms(3_661_000))
        // 1*3600 + 2*60 + 3 = 3_723 s. The -1 is the value given back on bad input, as the last
        // test shows.
        assertEquals(3_723_000, AdUtil.hmsToMs("01:02:03", -1))
        // Only the first break is dumped. Its start and duration are shown in seconds, 10.0 for
        // two 5 s adverts.
        assertEquals("Breaks{breakCount=1, Break{uid=0, start=0.0, dur=10.0, ads=2, active=true}}", AdUtil.toText(breaks.copyOf(1)))

        val app = Robolectric.buildActivity(Activity::class.java).get()
        // An empty URL starts no activity. A real URL starts an ACTION_VIEW intent on it.
        AdUtil.openClickThroughUrl(app, "")
        assertNull(shadowOf(app).nextStartedActivity)
        AdUtil.openClickThroughUrl(app, "http://localhost/ad")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://localhost/ad", intent.dataString)
    }

    @Test
    fun lookupsGiveUnsetOrNullOutsideAndMatchPrefixOrNearestAdId() {
        // Ad id "x" sits at indexes 0 and 2.
        val brk = advertBreak(30_000, "x", "y", "x")
        assertEquals(-1, AdUtil.getBreakIndex(null, arrayOf(brk)))
        assertEquals(-1, AdUtil.getBreakIndex("30000", null))
        assertNull(AdUtil.getAdBreak(1, arrayOf(brk)))
        assertNull(AdUtil.getAdBreak(-1, null))
        // An empty uid gives the first advert, 0, while a null uid gives -1.
        assertEquals(0, AdUtil.getAdIndex("", brk))
        assertEquals(-1, AdUtil.getAdIndex(null, brk))
        // With hint 9, "x" resolves to index 2. Hint 1 is equally far from 0 and 2 and gives 0. A
        // negative hint gives -1 even though "x" exists.
        assertEquals(2, AdUtil.getAdIndex(9, "x", brk))
        assertEquals(0, AdUtil.getAdIndex(1, "x", brk))
        assertEquals(-1, AdUtil.getAdIndex(-1, "x", brk))
        assertEquals(-1, AdUtil.getAdIndex(2, "z", brk))
        // Index 3 is past the break's three adverts.
        assertNull(AdUtil.getBreakClip(3, brk))
        assertNull(AdUtil.getBreakUid(null))
    }

    @Test
    fun parsesNumbersAndTimesWithDefaults() {
        // Unparsable text gives the passed default. A null int with no default gives 0.
        assertEquals(7L, AdUtil.getLong("x", 7))
        assertEquals(0, AdUtil.getInt(null))
        // A two-part time is rejected. A fourth part is ignored, as "00:00:03:99" gives 3_000.
        assertEquals(-1L, AdUtil.hmsToMs("02:03", -1))
        assertEquals(-1L, AdUtil.hmsToMs(null, -1))
        assertEquals(3_000L, AdUtil.hmsToMs("00:00:03:99", -1))
        // An unparsable seconds field counts as 0 rather than failing the whole value.
        assertEquals(60_000L, AdUtil.hmsToMs("00:01:xx", -1))
        // The sign is kept, and a magnitude of 1.5 s shows as 2 s.
        assertEquals("-00:00:02", AdUtil.msToHms(-1_500))
        // Microseconds are truncated: 1_999 µs is 1 ms.
        assertEquals(1L, AdUtil.usToMs(1_999))
        assertEquals(1_500L, AdUtil.secToMs(1.5))
        assertEquals(1_500_000L, AdUtil.secToUs(1.5))
    }
}
