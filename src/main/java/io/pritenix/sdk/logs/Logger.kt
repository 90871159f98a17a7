package io.pritenix.sdk.logs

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
 * Writes to the Android log under the tag "Pritenix", dropping messages below [level].
 */
class Logger(var level: LogLevel = LogLevel.WARN) {
    fun v(message: String) = log(LogLevel.VERBOSE, message)
    fun d(message: String) = log(LogLevel.DEBUG, message)
    fun w(message: String) = log(LogLevel.WARN, message)
    fun e(message: String) = log(LogLevel.ERROR, message)

    private fun log(messageLevel: LogLevel, message: String) {
        if (messageLevel.level >= level.level) Log.println(messageLevel.level, "Pritenix", message)
    }
}

val logger = Logger()

@JvmName("defaultLogger")
fun getLogger(): Logger = logger
