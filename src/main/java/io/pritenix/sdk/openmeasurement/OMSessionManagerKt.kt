/*
 * Converts `OMVastProperties` into the Omid `VastProperties`. When `skipAble` is true it uses the
 * skippable variant with `skipOffset`; otherwise `skipOffset` is dropped.
 */
@file:JvmName("OMSessionManagerKt")

package io.pritenix.sdk.openmeasurement

import com.iab.omid.library.datazoomio.adsession.media.VastProperties

internal fun OMVastProperties.toVastProperties(): VastProperties {
    return if (skipAble) {
        VastProperties.createVastPropertiesForSkippableMedia(
            skipOffset,
            autoStart,
            position.toOMPosition()
        )
    } else {
        VastProperties.createVastPropertiesForNonSkippableMedia(autoStart, position.toOMPosition())
    }
}
