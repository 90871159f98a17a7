/*
 * No-argument callback that casts its receiver to DzAdapter and calls onAdSkip.
 */
package io.pritenix.sdk

internal class OnAdSkip(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as DzAdapter).onAdSkip()
    }
}
