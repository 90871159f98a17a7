/*
 * Lists beacon types whose type strings are matched exactly, case included, against the tracking
 * event types that AdBeaconManager indexes; AdTrackingEvent refers to them by constant.
 */
package com.amazon.mediatailorsdk

enum class AdBeaconType(val type: String) {
    IMPRESSION("impression"),
    CLICK_THROUGH("clickThrough"),
    ERROR("error"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    RESUME("resume"),
    REWIND("rewind"),
    SKIP("skip"),
    PLAYER_EXPAND("playerExpand"),
    PLAYER_COLLAPSE("playerCollapse"),
    FULLSCREEN("fullscreen"),
    EXIT_FULLSCREEN("exitFullscreen"),
    NOT_USED("notUsed"),
    LOADED("loaded"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    /**
     * The string is all lower case, so only an event type spelled exactly "midpoint" matches this
     * value.
     */
    MID_POINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    OTHER_AD_INTERACTION("otherAdInteraction"),
    PROGRESS("progress"),
    CLOSE_LINEAR("closeLinear"),

    CREATIVE_VIEW("creativeView"),
    ACCEPT_INVITATION("acceptInvitation"),
    AD_EXPAND("adExpand"),
    AD_COLLAPSE("adCollapse"),
    MINIMIZE("minimize"),
    CLOSE("close"),
    OVERLAY_VIEW_DURATION("overlayViewDuration"),
}
