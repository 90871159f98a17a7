package com.amazon.mediatailorsdk

/**
 * Player state changes the app reports through [SessionCommon.onPlaybackEvent].
 */
enum class PlaybackEvent {
    START, END, PAUSE, RESUME, MUTE, UNMUTE, FULLSCREEN, EXIT_FULLSCREEN
}
