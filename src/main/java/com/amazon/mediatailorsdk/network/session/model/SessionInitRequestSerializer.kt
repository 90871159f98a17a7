/*
 * Converts a SessionInitRequest to and from a single JSON object. Root params become top-level
 * string fields, and player params, when there are any, become a nested "playerParams" object. On
 * decoding, the "playerParams" object is split back out and every other field goes to the root
 * map. When player params are present, a root param that is also keyed "playerParams" is replaced
 * by the nested object.
 */
package com.amazon.mediatailorsdk.network.session.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Custom serializer for SessionInitRequest that writes the root params as top-level fields
 * of a single JsonObject and nests the player params under a "playerParams" field.
 */
object SessionInitRequestSerializer : KSerializer<SessionInitRequest> {

  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SessionInitRequest")

  override fun serialize(encoder: Encoder, value: SessionInitRequest) {
    // Because of this cast, only a JSON format can use this serializer, and any other encoder
    // throws ClassCastException.
    val jsonEncoder = encoder as JsonEncoder

    // Convert the map values to JsonPrimitives
    val rootJson = value.rootParams.mapValues { JsonPrimitive(it.value) }.toMutableMap<String, JsonElement>()

    // An empty player map leaves the field out entirely, so decoding gives an empty player map in
    // both cases.
    if (value.playerParams.isNotEmpty()) {
      rootJson["playerParams"] = JsonObject(value.playerParams.mapValues { JsonPrimitive(it.value) })
    }

    // Encode the combined JsonObject
    jsonEncoder.encodeJsonElement(
      JsonObject(rootJson)
    )
  }

  override fun deserialize(decoder: Decoder): SessionInitRequest {
    val jsonDecoder = decoder as JsonDecoder
    val jsonObject = jsonDecoder.decodeJsonElement() as JsonObject

    val rootParams = HashMap<String, String>()
    val playerParams = HashMap<String, String>()

    jsonObject.entries.forEach { entry ->
      val value = entry.value
      // A "playerParams" value that is not an object falls through to the else branch and is kept
      // as a root string.
      if (entry.key == "playerParams" && value is JsonObject) {
        value.entries.forEach { playerEntry ->
          playerParams[playerEntry.key] = (playerEntry.value as? JsonPrimitive)?.content ?: playerEntry.value.toString()
        }
      } else {
        // Primitives keep their content, so the number 5 becomes "5", while arrays or objects keep
        // their JSON text, such as "[1,2]".
        rootParams[entry.key] = (value as? JsonPrimitive)?.content ?: value.toString()
      }
    }

    return SessionInitRequest(rootParams, playerParams)
  }
}
