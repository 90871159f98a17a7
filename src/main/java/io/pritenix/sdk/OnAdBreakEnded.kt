/*
 * No-argument callback that casts its receiver to DzAdapter and calls onAdBreakEnded.
 */
package io.pritenix.sdk

internal class OnAdBreakEnded(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as DzAdapter).onAdBreakEnded()
    }
}
