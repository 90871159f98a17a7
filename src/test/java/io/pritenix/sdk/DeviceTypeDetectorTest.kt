package io.pritenix.sdk

import android.content.pm.PackageManager
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.domain.usecases.GetDeviceInfoUseCase
import io.pritenix.sdk.domain.usecases.GetNetworkInfoUseCase
import io.pritenix.sdk.model.MetaData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** P10: the device type and connection the info use cases report. */
@RunWith(RobolectricTestRunner::class)
class DeviceTypeDetectorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aPhoneIsMobileAndTheUseCasesReportIt() {
        assertEquals("Mobile", DeviceTypeDetector(context).getDeviceType())
        val store = MetaDataStore()
        GetDeviceInfoUseCase(context, store)()
        GetNetworkInfoUseCase(context, store)()
        assertEquals("Mobile", store[MetaData.Type.DEVICE_TYPE])
        assertEquals(true, store[MetaData.Type.MOBILE_CONNECTION])
    }

    @Test
    fun aLeanbackDeviceIsATvBeforeAnythingElse() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals("Android TV", DeviceTypeDetector(context).getDeviceType())
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun aLargeScreenIsATablet() {
        assertEquals("Tablet", DeviceTypeDetector(context).getDeviceType())
    }
}
