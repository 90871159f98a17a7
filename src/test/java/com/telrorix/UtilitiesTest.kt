/*
 * Checks small helpers under Robolectric: the string-state helpers of the messaging types, the
 * defaults of a player annotation, the EPG view config's values read live from its state holders,
 * and the time format it builds for 24- or 12-hour mode. Only the date-format test changes the JVM
 * default locale, and it restores it in a finally block.
 */
package com.telrorix

import com.telrorix.dicemessaging.CastState
import com.telrorix.dicemessaging.EnableState
import com.telrorix.dicemessaging.SetPlayerAnnotationsInfo
import com.telrorix.dicemessaging.StreamType
import com.telrorix.dicemessaging.VisibleState
import com.telrorix.vespergrid.EpgViewConfig
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun stateHelpersRoundTripAndMatchCaseInsensitively() {
        assertTrue(CastState.isCasting(CastState.getState(true)))
        assertFalse(CastState.isCasting(CastState.getState(false)))
        assertTrue(EnableState.isEnabled("enabled"))
        assertFalse(EnableState.isEnabled(null))
        assertEquals("live", StreamType.getType(true))
        // Upper-case "LIVE" still matches, so isLive ignores case, while getType(true) gives the
        // lower-case form.
        assertTrue(StreamType.isLive("LIVE"))
        assertFalse(StreamType.isLive(StreamType.VOD))
        assertEquals("invisible", VisibleState.getState(false))
        assertFalse(VisibleState.isVisible("shown"))
    }

    @Test
    fun annotationDefaults() {
        val a = SetPlayerAnnotationsInfo.PlayerAnnotation()
        assertEquals(SetPlayerAnnotationsInfo.AnnotationType.RECTANGLE, a.type)
        assertEquals("TOP", a.verticalPosition)
        assertEquals("CENTER", a.horizontalPosition)
        assertTrue(a.scrubSticky)
        assertFalse(a.clickable)
        assertNull(a.text)
    }

    @Test
    fun epgConfigReadsTheFlowsLiveValue() {
        val config = EpgViewConfig()
        assertTrue(config.isStickyTimeLineEnabled)
        assertEquals(0xFF369fd8.toInt(), config.primaryColor)
        // Writing the state holders changes what the plain getters return, so the getters read the
        // current value each time.
        config.stickyTimeLineEnabledState.value = false
        config.localeState.value = Locale.FRANCE
        assertFalse(config.isStickyTimeLineEnabled)
        assertEquals(Locale.FRANCE, config.locale)
    }

    @Test
    fun dateFormatFollowsHourModeAndLocale() {
        val time = Calendar.getInstance().apply { set(2024, 0, 1, 15, 5) }.time
        assertEquals("15:05", EpgViewConfig.createDateFormat(true, Locale.US).format(time))
        assertEquals("03:05 PM", EpgViewConfig.createDateFormat(false, Locale.US).format(time))
        val default = Locale.getDefault()
        // A null locale falls back to the JVM default, so the default is switched to make the
        // day-period marker differ; finally restores it even when the assert fails.
        Locale.setDefault(Locale.KOREA)
        try {
            assertEquals("03:05 오후", EpgViewConfig.createDateFormat(false, null).format(time))
        } finally {
            Locale.setDefault(default)
        }
    }
}
