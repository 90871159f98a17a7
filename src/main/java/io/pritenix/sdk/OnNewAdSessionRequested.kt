package io.pritenix.sdk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps DzAdapter.onNewAdSessionRequested as a one-argument function value; receiver must be a
 * DzAdapter.
 */
internal class OnNewAdSessionRequested(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, DzAdapter::class.java, "onNewAdSessionRequested", "onNewAdSessionRequested(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as DzAdapter).onNewAdSessionRequested(p0)
    }
}
