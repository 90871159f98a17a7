/*
 * Looks up the MetaDataStore in the default Koin context's root scope only when invoked, not at
 * construction, passing the stored qualifier and parameters to that lookup unchanged.
 */
package io.pritenix.sdk

import io.pritenix.sdk.data.memory.MetaDataStore
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

internal class MetaDataStoreProvider(
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> MetaDataStore {
    override fun invoke(): MetaDataStore {
        val dzHolder = KoinPlatformTools.defaultContext().get()
        return dzHolder.scopeRegistry.rootScope.get(MetaDataStore::class, qualifier, parameters)
    }
}
