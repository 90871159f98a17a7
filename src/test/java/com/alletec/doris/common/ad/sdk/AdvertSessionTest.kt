/*
 * Checks that BreakBuilder extends a copy of a break, and that AdvertSession finds the break under
 * a playhead and converts between seekbar, timeline and playhead positions. Every break comes from
 * advertBreak, with 5_000 ms adverts.
 */
package com.alletec.doris.common.ad.sdk

import com.alletec.doris.advertBreak
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvertSessionTest {
    @Test
    fun breakBuilderAddsToACopyOfABreak() {
        // One advert "a" from 30_000 to 35_000.
        val old = advertBreak(30_000, "a")
        val grown = AdvertBuilders.BreakBuilder(old)
            .appendBreakClip(AdvertBuilders.BreakClipBuilder().setAdId("b").setSequence(1).setBreakMs(30_000)).build()!!
        // A break's uid is its start in ms, and each advert's uid is "<break uid>/<sequence>".
        assertEquals("30000", grown.uid)
        assertEquals(listOf("30000/0", "30000/1"), grown.adverts.map { it.uid })
        // Building from old leaves old with its single advert.
        assertEquals(1, old.adverts.size)
        grown.adverts.forEach { it.isActive = false }
        // A break counts as inactive once every one of its adverts is inactive.
        assertFalse(grown.isActive())
    }

    @Test
    fun findsTheBreakAtAPlayheadAndScalesPositions() {
        // The first break covers 10_000 to 15_000 and its advert is watched. The second covers
        // 30_000 to 35_000.
        val breaks = arrayOf(advertBreak(10_000, "a", watched = 1), advertBreak(30_000, "b"))
        val session = AdvertSession(false, true, 60_000, breaks)
        // A break is found for playheads from 10_000 up to 14_999. 15_000 is already past it.
        assertEquals(0, session.getBreakIndex(14_999, breaks))
        assertEquals(-1, session.getBreakIndex(15_000, breaks))
        assertEquals(-1, session.getBreakIndex(9_999, breaks))
        assertEquals(9_000, session.scaleSeekbarToPlayheadMs(9_000))
        // Seekbar 30_000 maps to 40_000, which adds the 10_000 of both breaks. Seekbar 9_000 lies
        // before any break and is unchanged.
        assertEquals(40_000, session.scaleSeekbarToPlayheadMs(30_000))
        session.windowShiftMs = 5_000
        assertEquals(7_000, session.scaleTimelineToPlayheadMs(2_000))
        assertEquals(2_000, session.scalePlayheadToTimelineMs(7_000))
        val markers = AdvertSession.AdvertMarkers(session)
        // Both markers are 5_000 below their break starts, the window shift set above. The watched
        // break's state is true.
        assertArrayEquals(longArrayOf(5_000, 25_000), markers.breakTimesMs)
        assertArrayEquals(booleanArrayOf(true, false), markers.breakStates)
    }
}
