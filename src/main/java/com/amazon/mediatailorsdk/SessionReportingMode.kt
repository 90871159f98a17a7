package com.amazon.mediatailorsdk

/**
 * Represents the session reporting mode.
 */
enum class SessionReportingMode(internal val modeString: String) {
    /**
     * The SESSION_CREATED event is sent when the MediaTailor server creates the session.
     * The SESSION_STARTED and SESSION_ENDED events are sent if the player has responsibility for turning on
     * an access token or other media to keep the stream alive.
     */
    SERVER("server")
}
