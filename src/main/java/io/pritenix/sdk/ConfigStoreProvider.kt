/*
 * Each time it is invoked, looks up the ConfigStore in the root scope of the default Koin context,
 * passing the stored qualifier and parameters through unchanged.
 */
package io.pritenix.sdk

import io.pritenix.sdk.data.memory.ConfigStore
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

internal class ConfigStoreProvider(
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ConfigStore {
    override fun invoke(): ConfigStore {
        val dzHolder = KoinPlatformTools.defaultContext().get()
        return dzHolder.scopeRegistry.rootScope.get(ConfigStore::class, qualifier, parameters)
    }
}
