package io.pritenix.sdk

import io.pritenix.sdk.data.memory.ConfigStore
import io.pritenix.sdk.data.memory.FlagsPersistence
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.data.memory.to
import io.pritenix.sdk.domain.EventManager
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.PendingFlag
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatformTools

private inline fun <reified T : Any> koinGet(): T = KoinPlatformTools.defaultContext().get().get()

// A failed init leaves its releaseEventsOnConfig waiting, so a later init's config releases two at once.
private val releaseLock = Mutex()

/** Waits for the config, then releases the events held for it. */
internal suspend fun Pritenix.releaseEventsOnConfig() {
    koinGet<ConfigStore>().configDtoState.first()
    releaseLock.withLock {
        koinGet<FlagsPersistence>().removeFlag(PendingFlag.CONFIG)
        koinGet<EventManager>().configArrived()
    }
}

/** Records the SDK's version in the global metadata. */
internal fun Pritenix.recordSdkVersion() {
    koinGet<MetaDataStore>().put(MetaData.Type.DZ_SDK_VERSION to getPlatform().version)
}
