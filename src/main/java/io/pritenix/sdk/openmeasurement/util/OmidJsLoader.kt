package io.pritenix.sdk.openmeasurement.util

import android.content.Context
import io.pritenix.sdk.openmeasurement.R

/** Reads the bundled Open Measurement service script (res/raw/omsdk_v1). */
object OmidJsLoader {
    fun getOmidJs(context: Context?): String? =
        context?.resources?.openRawResource(R.raw.omsdk_v1)?.use { it.readBytes().decodeToString() }
}
