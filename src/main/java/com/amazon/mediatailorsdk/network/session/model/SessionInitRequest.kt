package com.amazon.mediatailorsdk.network.session.model

import kotlinx.serialization.KSerializer

/**
 * A class representing the request for session initialization.
 *
 * It contains two maps to handle both root-level fields and player-specific fields.
 *
 * @property rootParams HashMap containing root level field key-value pairs to be included in the request body.
 * @property playerParams HashMap containing player level field key-value pairs to be included in the request body.
 */
class SessionInitRequest(
    val rootParams: HashMap<String, String>,
    val playerParams: HashMap<String, String>
) {

    companion object {
        /**
         * Returns the custom serializer for [SessionInitRequest].
         */
        fun serializer(): KSerializer<SessionInitRequest> {
            // Returning the object itself means callers of SessionInitRequest.serializer() get the
            // custom layout: root params as top-level fields and player params nested under
            // playerParams.
            return SessionInitRequestSerializer
        }
    }

}
