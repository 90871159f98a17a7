/*
 * Maps each player-level tracking event to the beacon types it triggers, which AdBeaconManager
 * looks up in array order and sends; debugName repeats the constant's name.
 */
package com.amazon.mediatailorsdk

enum class AdTrackingEvent(val debugName: String, val beacons: Array<AdBeaconType>) {
    IMPRESSION("IMPRESSION", arrayOf(AdBeaconType.IMPRESSION)),
    CLICK_THROUGH("CLICK_THROUGH", arrayOf(AdBeaconType.CLICK_THROUGH)),
    LOADED("LOADED", arrayOf(AdBeaconType.LOADED)),
    /**
     * Starting an ad fires both start and creativeView beacons; FULLSCREEN and EXIT_FULLSCREEN
     * likewise pair with playerExpand and playerCollapse.
     */
    START("START", arrayOf(AdBeaconType.START, AdBeaconType.CREATIVE_VIEW)),
    FIRST_QUARTILE("FIRST_QUARTILE", arrayOf(AdBeaconType.FIRST_QUARTILE)),
    MID_POINT("MID_POINT", arrayOf(AdBeaconType.MID_POINT)),
    THIRD_QUARTILE("THIRD_QUARTILE", arrayOf(AdBeaconType.THIRD_QUARTILE)),
    COMPLETE("COMPLETE", arrayOf(AdBeaconType.COMPLETE)),
    SKIP("SKIP", arrayOf(AdBeaconType.SKIP)),
    PAUSE("PAUSE", arrayOf(AdBeaconType.PAUSE)),
    RESUME("RESUME", arrayOf(AdBeaconType.RESUME)),
    MUTE("MUTE", arrayOf(AdBeaconType.MUTE)),
    UNMUTE("UNMUTE", arrayOf(AdBeaconType.UNMUTE)),
    FULLSCREEN("FULLSCREEN", arrayOf(AdBeaconType.FULLSCREEN, AdBeaconType.PLAYER_EXPAND)),
    EXIT_FULLSCREEN(
        "EXIT_FULLSCREEN",
        arrayOf(AdBeaconType.EXIT_FULLSCREEN, AdBeaconType.PLAYER_COLLAPSE)
    ),
}
