/*
 * Converts arbitrary values to and from JSON elements for the kotlinx Json format. The encoder and
 * decoder are cast to their Json types, so any other format fails with ClassCastException. Maps
 * become objects, lists become arrays, and numbers and booleans stay primitives. Anything else
 * becomes the string from toString, so null becomes the text "null". Decoding does not restore the
 * original types: objects come back as maps, arrays as lists and every primitive as a string.
 */
package io.pritenix.sdk.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object AnySerializer : KSerializer<Any> {
    /**
     * The descriptor lists no elements, because the shape comes from the JSON element written in
     * serialize.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun serialize(encoder: Encoder, value: Any) {
        val jsonEncoder = encoder as JsonEncoder
        jsonEncoder.encodeJsonElement(serializeAny(value))
    }

    private fun serializeAny(value: Any?): JsonElement = when (value) {
        is Map<*, *> -> {
            val jsonObjectContent = mutableMapOf<String, JsonElement>()
            // Keys are turned into strings, so the keys 1 and "1" collide and the later one wins.
            value.forEach { (k, v) ->
                jsonObjectContent[k.toString()] = serializeAny(v)
            }
            JsonObject(jsonObjectContent)
        }

        is List<*> -> {
            val jsonArrayContent = mutableListOf<JsonElement>()
            value.forEach { v ->
                jsonArrayContent.add(serializeAny(v))
            }
            JsonArray(jsonArrayContent)
        }

        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }


    override fun deserialize(decoder: Decoder): Any {
        val jsonDecoder = decoder as JsonDecoder
        val jsonElement = jsonDecoder.decodeJsonElement()
        return deserializeJsonElement(jsonElement)
    }

    private fun deserializeJsonElement(element: JsonElement): Any = when (element) {
        is JsonObject -> element.mapValues { deserializeJsonElement(it.value) }
        is JsonArray -> element.map { deserializeJsonElement(it) }
        is JsonPrimitive -> element.toString()
    }
}
