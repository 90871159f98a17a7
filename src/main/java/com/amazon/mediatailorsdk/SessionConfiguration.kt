package com.amazon.mediatailorsdk

/**
 * Represents session configurations.
 */
class SessionConfiguration private constructor(builder: Builder) {
    /**
     * The session initialization URL.
     */
    val sessionInitUrl: String? = builder.sessionInitUrl

    /**
     * The session configuration parameters.
     */
    val sessionFeatures: SessionFeatures? = builder.sessionFeatures

    /**
     * The player-provided key-value list to be used to personalize this session.
     */
    val playerParams: Map<String, String>? = builder.playerParams

    /**
     * The origin-provided key-value list to be returned with MediaTailor requests.
     */
    val originParams: Map<String, String>? = builder.originParams

    /**
     * PAL nonce string.
     */
    val palNonceString: String? = builder.palNonceString

    /**
     * Configuration parameters for PAL nonce.
     */
    val palNonceRequestParams: PalNonceRequestParams? = builder.palNonceRequestParams

    /**
     * The session tracking URL from existing session.
     */
    val trackingUrl: String? = builder.trackingUrl

    /**
     * The default tracking request interval.
     */
    val defaultTrackingRequestInterval: Double? = builder.defaultTrackingRequestInterval

    /**
     * The incoming ad countdown interval.
     */
    val incomingAdCountdownInterval: Double? = builder.incomingAdCountdownInterval

    /**
     * The ad tracking update mode.
     */
    val adTrackingUpdateMode: AdTrackingUpdateMode? = builder.adTrackingUpdateMode

    /**
     * Builder class for [SessionConfiguration].
     */
    class Builder {
        /**
         * Every field starts null and can only be written through the fluent setters below.
         * Setters take non-null values, so once a field is set on this builder it cannot go back
         * to null.
         */
        var sessionInitUrl: String? = null
            private set
        var sessionFeatures: SessionFeatures? = null
            private set
        /**
         * The map is stored by reference, not copied, so later changes to the caller's map are
         * visible here and in built configurations.
         */
        var playerParams: Map<String, String>? = null
            private set
        var originParams: Map<String, String>? = null
            private set
        var palNonceString: String? = null
            private set
        var palNonceRequestParams: PalNonceRequestParams? = null
            private set
        /**
         * A non-blank value makes initSession skip the init request entirely, so sessionInitUrl is
         * then not required. A blank value is treated as unset.
         */
        var trackingUrl: String? = null
            private set
        var defaultTrackingRequestInterval: Double? = null
            private set
        var incomingAdCountdownInterval: Double? = null
            private set
        var adTrackingUpdateMode: AdTrackingUpdateMode? = null
            private set

        /**
         * Sets the session initialization URL.
         *
         * @param value The URL string.
         * @return The [Builder] instance.
         */
        fun sessionInitUrl(value: String) = apply { sessionInitUrl = value }

        /**
         * Sets the session configuration parameters.
         *
         * @param value The [SessionFeatures] instance.
         * @return The [Builder] instance.
         */
        fun sessionFeatures(value: SessionFeatures) = apply { sessionFeatures = value }

        /**
         * Sets the player-provided key-value list to be used to personalize this session.
         *
         * @param value A map of player key-value pairs.
         * @return The [Builder] instance.
         */
        fun playerParams(value: Map<String, String>) = apply { playerParams = value }

        /**
         * Sets the origin-provided key-value list to be returned with MediaTailor requests.
         *
         * @param value A map of origin parameters.
         * @return The [Builder] instance.
         */
        fun originParams(value: Map<String, String>) = apply { originParams = value }

        /**
         * Sets the PAL nonce string for ad tracking.
         *
         * @param value The nonce string.
         * @return The [Builder] instance.
         */
        fun palNonceString(value: String) = apply { palNonceString = value }

        /**
         * Sets the configuration parameters for the PAL nonce.
         *
         * @param value The [PalNonceRequestParams] instance.
         * @return The [Builder] instance.
         */
        fun palNonceRequestParams(value: PalNonceRequestParams) =
            apply { palNonceRequestParams = value }

        /**
         * Sets the session tracking URL.
         *
         * If provided, it will be used instead of making an init request.
         *
         * @param value The tracking URL string.
         * @return The [Builder] instance.
         */
        fun trackingUrl(value: String) = apply { trackingUrl = value }

        /**
         * Sets the default tracking request interval.
         *
         * If set to a value less than 0, tracking requests will be ignored.
         *
         * @param value The interval in seconds.
         * @return The [Builder] instance.
         */
        fun defaultTrackingRequestInterval(value: Double) =
            apply { defaultTrackingRequestInterval = value }

        /**
         * Sets the time interval before the avail starts.
         *
         * Use to override the default update rate for incoming ad countdown events.
         *
         * @param value The interval in seconds.
         * @return The [Builder] instance.
         */
        fun incomingAdCountdownInterval(value: Double) =
            apply { incomingAdCountdownInterval = value }

        /**
         * Sets the ad tracking update behavior to filter ad tracking events.
         *
         * @param value The [AdTrackingUpdateMode].
         * @return The [Builder] instance.
         */
        fun adTrackingUpdateMode(value: AdTrackingUpdateMode) =
            apply { adTrackingUpdateMode = value }

        /**
         * Builds the [SessionConfiguration] instance.
         *
         * @return The [SessionConfiguration] instance.
         */
        fun build() = SessionConfiguration(this)
    }
}
