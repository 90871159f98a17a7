package com.amazon.mediatailorsdk.network.session.model

import kotlinx.serialization.Serializable

/**
 * Represents the response received from a session initialization request.
 *
 * @property manifestUrl The URL of the content manifest.
 * @property trackingUrl The URL used for tracking/monitoring purposes.
 */
@Serializable
class SessionInitResponse {

    /** The URL pointing to the content manifest. */
    var manifestUrl: String? = null

    /** The URL used for tracking or monitoring session events. */
    var trackingUrl: String? = null

}
