/*
 * Builds one React Native map through putAny from values of several kinds: results of
 * CastState.getState and StreamType.getType, a list of SetPlayerAnnotationsInfo.PlayerAnnotation,
 * and a nested Kotlin map holding a Float and an Array. It then prints the map as a HashMap. After
 * that, it switches an EpgViewConfig to 12-hour time and formats the current date with the pattern
 * that createDateFormat gives for Locale.UK.
 */
package com.telrorix

import com.facebook.react.bridge.Arguments
import com.ixvolio.utils.putAny
import com.telrorix.dicemessaging.CastState
import com.telrorix.dicemessaging.SetPlayerAnnotationsInfo
import com.telrorix.dicemessaging.StreamType
import com.telrorix.vespergrid.EpgViewConfig
import java.util.Date
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The small utilities as an app uses them: player messaging states, EPG config, React Native maps. */
@RunWith(RobolectricTestRunner::class)
class UtilitiesExample {
    @Test
    fun run() {
        val message = Arguments.createMap()
        message.putAny("cast", CastState.getState(isCasting = false))
        message.putAny("stream", StreamType.getType(isLive = true))
        message.putAny("annotations", listOf(SetPlayerAnnotationsInfo.PlayerAnnotation(text = "Goal!", position = 42_000)))
        message.putAny("extra", mapOf("volume" to 0.5f, "tags" to arrayOf("a", "b")))
        println("message to React Native: ${message.toHashMap()}")

        val epg = EpgViewConfig()
        // The flag is written through the state holder before createDateFormat reads
        // is24HourFormat, so the format is chosen after the change.
        epg.is24HourFormatState.value = false
        val format = EpgViewConfig.createDateFormat(epg.is24HourFormat, Locale.UK)
        println("EPG: now is ${format.format(Date())}, channel width ${epg.channelWidthState.value} dp")
    }
}
