package io.pritenix.sdk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function value for DzAdapter.clearAdInfo; a receiver that is not a DzAdapter fails on invoke.
 */
internal class ClearAdInfo(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, DzAdapter::class.java, "clearAdInfo", "clearAdInfo\$base_release()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as DzAdapter).clearAdInfo()
    }
}
