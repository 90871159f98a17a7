package io.pritenix.sdk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function value for DzAdapter.onAdBreakEnded; receiver must be a DzAdapter.
 */
internal class OnAdBreakEnded(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, DzAdapter::class.java, "onAdBreakEnded", "onAdBreakEnded\$base_release()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as DzAdapter).onAdBreakEnded()
    }
}
