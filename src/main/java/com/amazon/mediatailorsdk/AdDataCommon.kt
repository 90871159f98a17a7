package com.amazon.mediatailorsdk

/**
 * What linear and nonlinear ads share: timeline start and duration in seconds, and the start as
 * a date in epoch seconds (0.0 when unknown).
 */
abstract class AdDataCommon(
    val start: Double,
    var startDate: Double,
    val duration: Double
)
