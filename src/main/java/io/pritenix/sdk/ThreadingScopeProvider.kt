/*
 * Looks up the ThreadingScope in the default Koin context's root scope only when invoked, not at
 * construction, passing the stored qualifier and parameters to that lookup unchanged.
 */
package io.pritenix.sdk

import io.pritenix.sdk.threading.ThreadingScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

internal class ThreadingScopeProvider(
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ThreadingScope {
    override fun invoke(): ThreadingScope {
        val dzHolder = KoinPlatformTools.defaultContext().get()
        return dzHolder.scopeRegistry.rootScope.get(ThreadingScope::class, qualifier, parameters)
    }
}
