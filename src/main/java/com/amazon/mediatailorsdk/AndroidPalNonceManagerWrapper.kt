/*
 * Adapts a PAL NonceManager to the PalNonceManagerWrapper interface by passing the nonce read and
 * the playback-start, playback-end and ad-click signals straight through to the wrapped manager.
 */
package com.amazon.mediatailorsdk

import com.google.ads.interactivemedia.pal.NonceManager

class AndroidPalNonceManagerWrapper(val nonceManager: NonceManager): PalNonceManagerWrapper {
    override fun getNonce(): String {
        return nonceManager.nonce
    }
    override fun sendPlaybackStart() {
        nonceManager.sendPlaybackStart()
    }
    override fun sendPlaybackEnd() {
        nonceManager.sendPlaybackEnd()
    }
    override fun sendAdClick() {
        nonceManager.sendAdClick()
    }
}
