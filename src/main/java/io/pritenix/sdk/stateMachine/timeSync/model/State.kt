package io.pritenix.sdk.stateMachine.timeSync.model

/** Playback states of content and ads; an adapter's state machine moves between them. */
sealed class State {
    sealed class Content : State() {
        data object IDLE : Content()
        data object REQUESTED : Content()
        data object BUFFERING : Content()
        data object PLAYING : Content()
        data object PAUSED : Content()
        data object SEEKING : Content()
        data object COMPLETED : Content()
        data object STOPPED : Content()
        data object ERROR : Content()
    }

    sealed class Ad : State() {
        data object BUFFERING : Ad()
        data object PLAYING : Ad()
        data object PAUSED : Ad()
        data object SEEKING : Ad()
        data object STOPPED : Ad()
        data object COMPLETED : Ad()
        data object SKIPPED : Ad()
        data object ERROR : Ad()

        sealed class Break : Ad() {
            data object STARTED : Break()
            data object ENDED : Break()
        }
    }

    companion object {
        /** The error state of content or of an ad. */
        fun error(isContent: Boolean): State = if (isContent) Content.ERROR else Ad.ERROR
    }
}
