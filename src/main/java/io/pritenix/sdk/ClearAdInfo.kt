/*
 * Wraps a receiver as a no-argument callback that casts it to DzAdapter and calls clearAdInfo.
 */
package io.pritenix.sdk

internal class ClearAdInfo(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as DzAdapter).clearAdInfo()
    }
}
