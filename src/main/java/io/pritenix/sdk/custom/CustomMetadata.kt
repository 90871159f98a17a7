package io.pritenix.sdk.custom

import io.pritenix.sdk.model.Event

/** Custom metadata that an app sets on the SDK or a context, and the custom events it sends. */
interface CustomMetadata {
    fun setCustomMetadata(metadata: Map<String, Any?>)
    fun getCustomMetadata(): Map<String, Any?>
    fun clearCustomMetadata()
    fun customEvent(name: String, payload: Map<String, Any?>): Event
}
