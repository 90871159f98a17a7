/*
 * These are Koin modules. In appModule, single creates one shared instance per Koin context, and
 * koinGet calls such as those in PritenixInit get that instance back. In shortLiveScope, factory
 * builds a new use case on every get. The GLOBAL_ qualifiers register the flux and preference
 * stores only by name.
 */
package io.pritenix.sdk.di

import android.app.ActivityThread
import android.content.Context
import io.pritenix.sdk.data.memory.ConfigStore
import io.pritenix.sdk.data.memory.ConfigStoreImp
import io.pritenix.sdk.data.memory.FlagsPersistence
import io.pritenix.sdk.data.memory.FlagsPersistenceImp
import io.pritenix.sdk.data.memory.FluxDataStore
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.data.memory.PreferenceStore
import io.pritenix.sdk.domain.EventManager
import io.pritenix.sdk.domain.SessionManager
import io.pritenix.sdk.domain.usecases.AppInfoUseCase
import io.pritenix.sdk.domain.usecases.GetDeviceInfoUseCase
import io.pritenix.sdk.domain.usecases.GetNetworkInfoUseCase
import io.pritenix.sdk.network.NetworkClient
import io.pritenix.sdk.network.config.GetConfigUseCase
import io.pritenix.sdk.network.events.SendEventUseCase
import io.pritenix.sdk.threading.ThreadingScope
import io.pritenix.sdk.threading.ThreadingScopeImp
import org.koin.core.qualifier.named
import org.koin.dsl.module

enum class DiName { APP_SESSION_MANAGER }

/** The SDK's process-wide stores and services. */
val appModule = module {
    // The Context comes from the hidden ActivityThread API, so the module needs no Context passed
    // in from the app.
    single<Context> { ActivityThread.currentApplication() }
    single<ThreadingScope> { ThreadingScopeImp() }
    single { MetaDataStore() }
    single<ConfigStore> { ConfigStoreImp() }
    single<FlagsPersistence> { FlagsPersistenceImp() }
    single(named("GLOBAL_FLUX_STORE")) { FluxDataStore() }
    single(named("GLOBAL_PREF_MANAGER")) { PreferenceStore() }
    single(named(DiName.APP_SESSION_MANAGER)) { SessionManager() }
    single { NetworkClient() }
    // Each get() resolves by parameter type. The flux store and the session manager need their
    // qualifiers, because they are registered only under names.
    single {
        EventManager(
            get(), get(), get(), get(named("GLOBAL_FLUX_STORE")), get(),
            get(named(DiName.APP_SESSION_MANAGER)), get()
        )
    }
}

/** Use cases, made anew for each use. */
val shortLiveScope = module {
    // These factories resolve get() against appModule's singletons, so appModule must be loaded in
    // the same Koin context. Each use case is new, but the stores it writes to are shared.
    factory { GetConfigUseCase(get(), get()) }
    factory { SendEventUseCase(get()) }
    factory { GetDeviceInfoUseCase(get(), get()) }
    factory { GetNetworkInfoUseCase(get(), get()) }
    factory { AppInfoUseCase(get(), get()) }
}
