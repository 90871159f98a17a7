package io.pritenix.sdk.time

/** Wall-clock time in epoch milliseconds, the one clock of the SDK. */
object Time {
    fun now(): Long = System.currentTimeMillis()
}
