package io.pritenix.sdk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function value for DzAdapter.onAdSkip; receiver must be a DzAdapter.
 */
internal class OnAdSkip(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, DzAdapter::class.java, "onAdSkip", "onAdSkip()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as DzAdapter).onAdSkip()
    }
}
