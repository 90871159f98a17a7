/*
 * Reads orientation, the Android ID, window fullscreen flags and network connectivity from a
 * Context.
 */
package io.pritenix.sdk

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.WindowManager

/**
 * Square or undefined orientations count as not portrait.
 */
fun Context.isPortrait(): Boolean {
    return this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

fun Context.getMyDeviceId(): String = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)

fun Context.isFUllScreen(): Boolean {
    // Reads the window's layout flags, so it returns false for a context that has no window (not an Activity).
    return (this as? Activity)?.window?.attributes?.let { attributes ->
        val flags = attributes.flags
        (flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 || (flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0
    } ?: false
}

/**
 * Checks every network known to the ConnectivityManager. A connected Wi-Fi network anywhere makes
 * the result false, e.g. Wi-Fi and mobile both connected gives false, and mobile alone gives true.
 */
fun Context.isMobileNetwork(): Boolean {
    val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    var wifi = false
    var mobile = false


    cm.allNetworks.forEach {
        val network = cm.getNetworkInfo(it)
        // Networks whose info is null are skipped and affect neither flag.
        if (network != null) {
            if (network.type == ConnectivityManager.TYPE_WIFI)
                wifi = wifi or network.isConnected

            if (network.type == ConnectivityManager.TYPE_MOBILE)
                mobile = mobile or network.isConnected
        }
    }
    return mobile && !wifi

}
