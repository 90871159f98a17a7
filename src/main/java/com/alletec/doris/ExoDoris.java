package com.alletec.doris;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.extension.ad.AdvertSeekHandler;
import com.alletec.doris.internal.DorisAdHandler;

/**
 * The player: a media3 ExoPlayer with the ad handler that its ad extensions report to and the
 * seek handler that keeps seeks from skipping unwatched ads. Make it on the player's looper.
 */
public class ExoDoris {
    private final ExoPlayer exoPlayer;
    private final DorisAdHandler adHandler = new DorisAdHandler();
    private final AdvertSeekHandler seekHandler;

    public ExoDoris(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
        this.seekHandler = new AdvertSeekHandler(this);
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    public DorisAdHandler getAdHandler() {
        return adHandler;
    }

    public AdvertSeekHandler getSeekHandler() {
        return seekHandler;
    }

    public void addListener(Player.Listener listener) {
        exoPlayer.addListener(listener);
    }

    public void removeListener(Player.Listener listener) {
        exoPlayer.removeListener(listener);
    }
}
