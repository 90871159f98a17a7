/*
 * Holds the EPG grid's display settings as mutable state flows and exposes each of the listed ones
 * through a read-only getter that returns the flow's current value. Any holder of the config can
 * change a flow, and later getter reads see the new value. The companion object supplies the clock
 * and day-header patterns, time and scale constants, and a factory for a clock formatter in 12- or
 * 24-hour mode.
 */
package com.telrorix.vespergrid

import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * EPG View Configuration and Constants
 */

data class EpgViewConfig(
    val stickyTimeLineEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val stickyTimeLineOffsetState: MutableStateFlow<Int> = MutableStateFlow(0),
    val cellDimmingEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val stickyProgramEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(false),
    val showBackToNowState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val showContentRatingState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val showPlayIconState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val programPlaybackEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val timeLineHeightState: MutableStateFlow<Float> = MutableStateFlow(45f),
    val daySelectorHeightState: MutableStateFlow<Float> = MutableStateFlow(45f),
    val categoryHeightState: MutableStateFlow<Float> = MutableStateFlow(40f),
    val channelWidthState: MutableStateFlow<Float> = MutableStateFlow(95f),
    val channelLeftPaddingState: MutableStateFlow<Float> = MutableStateFlow(20f),
    val itemHeightState: MutableStateFlow<Float> = MutableStateFlow(60f),
    val primaryColorState: MutableStateFlow<Int> = MutableStateFlow(Color.parseColor("#FF369fd8")),
    val liveNowColorState: MutableStateFlow<Int> = MutableStateFlow(Color.parseColor("#FFFF0D0E")),
    val backgroundColorState: MutableStateFlow<Int> = MutableStateFlow(Color.parseColor("#FF171717")),
    val is24HourFormatState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val epgDvrHoursState: MutableStateFlow<Float?> = MutableStateFlow(null),
    val localeState: MutableStateFlow<Locale?> = MutableStateFlow(null)
) {
    // Each getter reads the flow at the moment it is called and returns a snapshot. Code that must
    // react to later changes has to collect the flow instead.
    val isStickyTimeLineEnabled: Boolean get() = stickyTimeLineEnabledState.value
    val stickyTimeLineOffset: Int get() = stickyTimeLineOffsetState.value
    val stickyProgramEnabled: Boolean get() = stickyProgramEnabledState.value
    val cellDimmingEnabled: Boolean get() = cellDimmingEnabledState.value
    val showBackToNow: Boolean get() = showBackToNowState.value
    val showContentRating: Boolean get() = showContentRatingState.value
    val showPlayIcon: Boolean get() = showPlayIconState.value
    val programPlaybackEnabled: Boolean get() = programPlaybackEnabledState.value
    val timeLineHeight: Float get() = timeLineHeightState.value
    val daySelectorHeight: Float get() = daySelectorHeightState.value
    val categoryHeight: Float get() = categoryHeightState.value
    val primaryColor: Int get() = primaryColorState.value
    val liveNowColor: Int get() = liveNowColorState.value
    val backgroundColor: Int get() = backgroundColorState.value
    val is24HourFormat: Boolean get() = is24HourFormatState.value
    val epgDvrHours: Float? get() = epgDvrHoursState.value
    // A null locale makes createDateFormat fall back to Locale.getDefault().
    val locale: Locale? get() = localeState.value

    companion object {
        /**
         * "hh" gives hours 01–12 and needs the "a" am/pm marker, so 14:05 prints as "02:05 PM" in
         * an English locale. "HH" prints 00–23, giving "14:05".
         */
        const val timeFormat12Hour = "hh:mm a"
        const val timeFormat24Hour = "HH:mm"
        /**
         * Full weekday name, day of month without padding, then abbreviated month name. All of
         * these follow the formatter's locale.
         */
        const val daySelectorTimeFormat = "EEEE, d MMM"

        /*
        ** Threshold in dp for showing history EPG
        **/
        const val showHistoryEpgThresholdDp = 20f

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 fits in an Int. It must be widened to combine with the
         * Long constants below.
         */
        const val oneDayMillis = 86400000

        /**
         * Threshold in milliseconds (60 minutes) for approaching the end of loaded EPG
         */
        const val approachingEpgEndThreshold = 60 * 60 * 1000L

        /**
         * Sets the horizontal scale. One hour spans 240 dp, a 30-minute slot 120 dp, and a full
         * day 1440 × 4 = 5760 dp.
         */
        const val dpPerMinute = 4f


        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        const val timeSlotInterval = 30 * 60 * 1000L

        fun getTimeFormatStr(is24HourFormat: Boolean) =
            if (is24HourFormat) timeFormat24Hour else timeFormat12Hour

        /**
         * Builds a new formatter on every call. Callers that format often should keep the result
         * rather than call this repeatedly.
         */
        fun createDateFormat(is24HourFormat: Boolean, locale: Locale?) =
            SimpleDateFormat(getTimeFormatStr(is24HourFormat), locale ?: Locale.getDefault())
    }
}
