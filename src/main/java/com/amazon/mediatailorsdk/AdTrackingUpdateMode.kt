package com.amazon.mediatailorsdk

/**
 * What ad tracking requests send: the current playhead, or the token of the previous response.
 */
enum class AdTrackingUpdateMode {
    PLAYHEAD, PAGINATION
}
