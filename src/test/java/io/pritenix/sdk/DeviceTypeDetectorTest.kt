/*
 * Checks how DeviceTypeDetector classifies the Robolectric device from its system features and
 * screen qualifiers, and that the device and network info use cases write the type and a mobile
 * connection into a MetaDataStore. Each test builds a fresh detector from the application context,
 * after setting features on the shadow package manager or screen size through @Config qualifiers.
 */
package io.pritenix.sdk

import android.app.Activity
import android.content.pm.PackageManager
import android.view.WindowManager
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.domain.usecases.GetDeviceInfoUseCase
import io.pritenix.sdk.domain.usecases.GetNetworkInfoUseCase
import io.pritenix.sdk.model.MetaData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The device type and connection the info use cases report. */
@RunWith(RobolectricTestRunner::class)
class DeviceTypeDetectorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aPhoneIsMobileAndTheUseCasesReportIt() {
        assertEquals("Mobile", DeviceTypeDetector(context).getDeviceType())
        val store = MetaDataStore()
        // Each use case is invoked as a function and fills the shared store, which is then read by
        // MetaData.Type key.
        GetDeviceInfoUseCase(context, store)()
        GetNetworkInfoUseCase(context, store)()
        assertEquals("Mobile", store[MetaData.Type.DEVICE_TYPE])
        assertEquals(true, store[MetaData.Type.MOBILE_CONNECTION])
    }

    @Test
    fun aLeanbackDeviceIsATvBeforeAnythingElse() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // Leanback is set on the default screen, so the TV answer wins without any large-screen
        // qualifier.
        assertEquals("Android TV", DeviceTypeDetector(context).getDeviceType())
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun aLargeScreenIsATablet() {
        assertEquals("Tablet", DeviceTypeDetector(context).getDeviceType())
    }

    @Test
    @Config(qualifiers = "sw600dp-large-long")
    fun aLargeLongScreenWithAHingeIsFoldable() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        assertTrue(DeviceTypeDetector(context).isFoldable())
    }

    @Test
    fun fullScreenFollowsTheActivityWindowFlags() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // isFUllScreen follows the activity's window flags, and the application context, not being
        // an activity, reads as not full screen.
        assertFalse(activity.isFUllScreen())
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertTrue(activity.isFUllScreen())
        assertFalse(context.isFUllScreen())
    }
}
