package com.amazon.mediatailorsdk.logs

import android.util.Log

/**
 * Log levels of the SDK; [level] is the Android log priority. OFF silences the SDK.
 */
enum class LogLevel(val level: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    OFF(Int.MAX_VALUE)
}

/**
 * Writes to the Android log under the tag "MediaTailor", dropping messages below [level].
 */
class Logger(var level: LogLevel = LogLevel.WARN) {
    fun d(message: String) = log(LogLevel.DEBUG, message)
    fun w(message: String) = log(LogLevel.WARN, message)

    private fun log(messageLevel: LogLevel, message: String) {
        if (messageLevel.level >= level.level) Log.println(messageLevel.level, "MediaTailor", message)
    }
}

val logger = Logger()
