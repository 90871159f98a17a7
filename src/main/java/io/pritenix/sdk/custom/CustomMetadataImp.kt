/*
 * Keeps custom metadata in a map that grows across calls until it is cleared. It also builds
 * custom events whose payload is merged into that map.
 */
package io.pritenix.sdk.custom

import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.toEvent

class CustomMetadataImp : CustomMetadata {
    private val customMetadata: HashMap<String, Any?> = HashMap()
    override fun setCustomMetadata(metadata: Map<String, Any?>) {
        customMetadata.putAll(metadata)
    }

    override fun getCustomMetadata(): Map<String, Any?> {
        // Returns a copy, so callers cannot change the stored map through it.
        return customMetadata.toMap()
    }

    override fun clearCustomMetadata() {
        customMetadata.clear()
    }

    override fun customEvent(name: String, payload: Map<String, Any?>): Event {
        val map = HashMap<String, Any?>(payload)
        // The payload is merged before the name key is added, so the stored metadata never gets
        // CustomEvent.event and only the event carries it.
        setCustomMetadata(map)
        map["CustomEvent.event"] = name
        return Event.Type.CustomEvent.toEvent(metaData = map)
    }
}
