package io.pritenix.sdk.domain.usecases

import android.content.Context
import android.os.Build
import io.pritenix.sdk.DeviceTypeDetector
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.data.memory.to
import io.pritenix.sdk.getMyDeviceId
import io.pritenix.sdk.isMobileNetwork
import io.pritenix.sdk.model.MetaData
import java.util.TimeZone

/** Puts the device's id, type, maker, model and OS into the global metadata. */
class GetDeviceInfoUseCase(private val context: Context, private val store: MetaDataStore) {
    operator fun invoke() {
        // A host without an ANDROID_ID (an emulated one) has no device id to report.
        runCatching { context.getMyDeviceId() }.getOrNull()?.let { store.put(MetaData.Type.DEVICE_ID to it) }
        store.put(MetaData.Type.DEVICE_TYPE to DeviceTypeDetector(context).getDeviceType())
        store.put(MetaData.Type.DEVICE_MFG to Build.MANUFACTURER)
        store.put(MetaData.Type.DEVICE_NAME to Build.MODEL)
        store.put(MetaData.Type.OS_NAME to "Android")
        store.put(MetaData.Type.OS_VERSION to Build.VERSION.RELEASE)
        store.put(MetaData.Type.TIMEZONE_NAME to TimeZone.getDefault().id)
        store.put(MetaData.Type.TIMEZONE_OFFSET to TimeZone.getDefault().rawOffset / 3_600_000)
    }
}

/** Puts the connection type (Mobile when only a mobile network is connected, else Wifi) into the global metadata. */
class GetNetworkInfoUseCase(private val context: Context, private val store: MetaDataStore) {
    operator fun invoke() {
        val mobile = context.isMobileNetwork()
        store.put(MetaData.Type.MOBILE_CONNECTION to mobile)
        store.put(MetaData.Type.CONNECTION_TYPE to if (mobile) "Mobile" else "Wifi")
    }
}

/** Puts the app's name and package into the global metadata as its page. */
class AppInfoUseCase(private val context: Context, private val store: MetaDataStore) {
    operator fun invoke() {
        store.put(MetaData.Type.PAGE_TITLE to context.applicationInfo.loadLabel(context.packageManager).toString())
        store.put(MetaData.Type.SITE_DOMAIN to context.packageName)
    }
}
