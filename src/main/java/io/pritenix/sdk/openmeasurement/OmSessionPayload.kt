/*
 * Holds everything `OMManager.initialiseSession` needs to build one session.
 */
package io.pritenix.sdk.openmeasurement

import android.view.View

data class OmSessionPayload(
    val ad: OmAdData,
    val adView: View,
    val contentUrl: String,
    val vendor: String
)
