/*
 * Builds an AdBeaconManager that reports each beacon result to the given callback.
 */
@file:JvmName("AdBeaconManagerKt")

package com.amazon.mediatailorsdk

internal fun createAdBeaconManager(
    onAdBeaconResponse: (AdData, AdData.TrackingEvent, String, Int) -> Unit
) = AdBeaconManager(onAdBeaconResponse)
