/*
 * Keeps flux values in a map keyed by the type's value string. put leaves out zeros for types in
 * ignoreIfZero, while merge writes raw keys with no such filter.
 */
package io.pritenix.sdk.data.memory

import io.pritenix.sdk.model.FluxData
import io.pritenix.sdk.model.ignoreIfZero

class FluxDataStore {
    private val store = HashMap<String, Any?>()

    fun put(fd: FluxData) {
        // Zero values of types listed in ignoreIfZero are not stored
        if (!ignoreIfZero.contains(fd.type) || (fd.data !=0L && fd.data != 0 && fd.data != 0f)) {
            store[fd.type.value] = fd.data
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: FluxData.Type): T? {
        return store[type.value] as T?
    }
     fun clear(type: FluxData.Type) = store.remove(type.value)
     /**
      * Returns the live map, not a copy.
      */
     fun getAll() = store
     fun clear() = store.clear()

    fun merge(data: HashMap<String, Any>)  {
        data.forEach {
            store[it.key] = it.value
        }
    }
}
