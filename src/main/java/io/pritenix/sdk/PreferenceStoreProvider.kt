/*
 * Looks up the PreferenceStore in the default Koin context's root scope only when invoked, not at
 * construction, passing the stored qualifier and parameters to that lookup unchanged.
 */
package io.pritenix.sdk

import io.pritenix.sdk.data.memory.PreferenceStore
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

internal class PreferenceStoreProvider(
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> PreferenceStore {
    override fun invoke(): PreferenceStore {
        val dzHolder = KoinPlatformTools.defaultContext().get()
        return dzHolder.scopeRegistry.rootScope.get(PreferenceStore::class, qualifier, parameters)
    }
}
