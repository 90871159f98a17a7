/*
 * Classifies the running Android device from package-manager features, Build fields and the screen
 * configuration. Each check reads fresh values from the Context on every call, so nothing is
 * cached. getDeviceType tries the checks in a fixed priority order and returns the first label
 * that matches.
 */
package io.pritenix.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

class DeviceTypeDetector(private val context: Context) {

    fun isAndroidTV(): Boolean {
        val packageManager: PackageManager = context.packageManager
        // Either the leanback or the television feature is enough, so a TV that declares only one
        // still matches.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    fun isGoogleTV(): Boolean {
        return Build.MANUFACTURER.equals("Google", ignoreCase = true)
    }

    fun isFireTV(): Boolean {
        val packageManager: PackageManager = context.packageManager
        return packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    }

    fun isFireTV3rdGen(): Boolean {
        // Third generation Fire TVs have the model AFTN
        return Build.MODEL == "AFTN"
    }

    fun isTablet(): Boolean {
        // Masking keeps only the size bits; LARGE and XLARGE both pass, while SMALL and NORMAL
        // fail.
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun isFoldable(): Boolean {
        // All four must hold: API R or later, smallest width at least 600dp, size bits exactly
        // LARGE (XLARGE fails), and a hinge angle sensor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                context.resources.configuration.smallestScreenWidthDp >= 600 &&
                (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
    }

    fun isMobile(): Boolean {
        // Assuming a mobile device is a device that is not a Fire TV, Android TV, or tablet
        return !isFireTV() && !isAndroidTV() && !isTablet()
    }

    fun getDeviceType(): String {
        return when {
            // The Google TV label depends only on the manufacturer, so any Google-made device with
            // a TV feature gets it.
            isAndroidTV() -> if (isGoogleTV()) "Google TV" else "Android TV"
            isFireTV() -> if (isFireTV3rdGen()) "Fire TV 3rd Gen" else "Fire TV"
            isTablet() -> "Tablet"
            isFoldable() -> "Foldable"
            isMobile() -> "Mobile"
            else -> "Unknown Device"
        }
    }
}
