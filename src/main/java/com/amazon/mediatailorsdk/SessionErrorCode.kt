package com.amazon.mediatailorsdk

/**
 * Enum for specific error codes.
 */
enum class SessionErrorCode(val value: Int) {
    /**
     * The session config is invalid.
     */
    INVALID_CONFIG(0),

    /**
     * The init response is invalid.
     */
    INVALID_INIT_RESPONSE(1),

    /**
     * The init response failed.
     */
    FAILED_INIT_RESPONSE(2),

    /**
     * MediaTailor error code (init request HTTP status or MediaTailor error).
     */
    INIT_ERROR(3)
}
