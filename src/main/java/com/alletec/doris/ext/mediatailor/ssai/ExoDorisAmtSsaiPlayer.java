package com.alletec.doris.ext.mediatailor.ssai;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.common.ad.sdk.AdvertBreak;
import com.alletec.doris.common.ad.sdk.AdvertSession;
import com.alletec.doris.common.ad.sdk.AdvertSessionManager;
import com.alletec.doris.common.ad.ui.DorisAdOverlayView;
import com.alletec.doris.entity.AmtSsaiProperties;
import com.amazon.mediatailorsdk.PalNonceManagerWrapper;
import com.amazon.mediatailorsdk.Session;
import com.amazon.mediatailorsdk.SessionConfiguration;
import com.amazon.mediatailorsdk.SessionKt;
import com.amazon.mediatailorsdk.logs.LoggerKt;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * A player of streams with MediaTailor server-side ads. Given {@link AmtSsaiProperties}, it starts
 * the analytics SDK, opens the MediaTailor session on the properties' tracking URL and has an
 * {@link AmtSsaiAdObserver} turn the session's ads into Doris ad events, advert breaks, ad markers
 * and overlay state, while the ExoPlayer's playhead is reported to the session. Make it on the main
 * thread once the ExoPlayer has its media (a live stream: once its timeline is known, as the ad
 * session is made live or not then).
 */
public class ExoDorisAmtSsaiPlayer extends ExoDoris {

    private static final String TAG = "ExoDorisAmtSsaiPlayer";

    /** Interval in ms between playhead reports to the MediaTailor session. */
    private static final long PLAYHEAD_REPORT_INTERVAL_MS = 200;

    /** No PAL nonce manager: the properties give no nonce, so its signals go nowhere. */
    private static final PalNonceManagerWrapper NO_PAL = new PalNonceManagerWrapper() {
        @Override public String getNonce() { return ""; }
        @Override public void sendPlaybackStart() { }
        @Override public void sendPlaybackEnd() { }
        @Override public void sendAdClick() { }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playheadRunnable = this::reportPlayhead;
    private final Timeline.Window window = new Timeline.Window();
    private final Timeline.Period period = new Timeline.Period();
    private final AmtSsaiAdObserver adObserver;
    @Nullable private Session session;

    public ExoDorisAmtSsaiPlayer(ExoPlayer exoPlayer, DorisAdOverlayView adOverlayView, AmtSsaiProperties ssaiProps, boolean disableIconOnTv) {
        super(exoPlayer);
        adObserver = new AmtSsaiAdObserver(disableIconOnTv, this, adOverlayView);
        ExoDorisAmtSsaiUtil.maybeInitPritenix(ssaiProps);
        LoggerKt.getLogger().setLevel(ExoDorisAmtSsaiUtil.getMtLogLevel(ssaiProps.getMtLogLevel()));

        // Ads play only on a MediaTailor session that is initialized and has a tracking URL.
        Uri trackingUri = ssaiProps.getAdTrackingUri();
        if (!ssaiProps.isInitialized() || trackingUri == null) {
            return;
        }
        adObserver.setupAdSession();
        session = openSession(trackingUri.toString());
        if (session == null) {
            return;
        }
        session.addAdObserver(adObserver);

        AdvertSessionManager sessionManager = new AdvertSessionManager(
                new AdvertSession(isDynamicUpdate(), false, 0L, new AdvertBreak[0]));
        getSeekHandler().onSessionPrepared(sessionManager.getSession());
        adObserver.onSessionPrepared(sessionManager);
        reportPlayhead();
    }

    /** The C.ContentType of the current media: C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_HLS... */
    public int getContentType() {
        MediaItem mediaItem = getExoPlayer().getCurrentMediaItem();
        MediaItem.LocalConfiguration media = mediaItem == null ? null : mediaItem.localConfiguration;
        return media == null ? C.CONTENT_TYPE_OTHER : Util.inferContentTypeForUriAndMimeType(media.uri, media.mimeType);
    }

    /** True for a live stream, whose window moves. */
    public boolean isDynamicUpdate() {
        return getExoPlayer().isCurrentMediaItemDynamic();
    }

    /** Ends the ad session and releases the ExoPlayer. */
    public void release() {
        handler.removeCallbacks(playheadRunnable);
        if (session != null) {
            session.removeAdObserver(adObserver);
            session.destroy();
            session = null;
        }
        adObserver.release();
        getSeekHandler().reset();
        getExoPlayer().release();
    }

    @Nullable
    private static Session openSession(String trackingUrl) {
        SessionConfiguration config = new SessionConfiguration.Builder().trackingUrl(trackingUrl).build();
        Session[] opened = new Session[1];
        try {
            BuildersKt.<Unit>runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                    SessionKt.initSession(config, null, NO_PAL,
                            (session, reason) -> {
                                opened[0] = session;
                                return JobKt.Job((Job) null);
                            },
                            (code, reason) -> {
                                Log.w(TAG, "MediaTailor session failed, code " + code + ", " + reason);
                                return JobKt.Job((Job) null);
                            },
                            continuation));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return opened[0];
    }

    private void reportPlayhead() {
        handler.removeCallbacks(playheadRunnable);
        if (session == null) {
            return;
        }
        session.onPlayheadUpdate(getPlayheadMs() / 1000.0, null);
        handler.postDelayed(playheadRunnable, PLAYHEAD_REPORT_INTERVAL_MS);
    }

    /**
     * The content position on the session's scale: wall-clock time for live DASH, else the time
     * since the period's start (the same as the position for VOD).
     */
    private long getPlayheadMs() {
        ExoPlayer exoPlayer = getExoPlayer();
        long positionMs = exoPlayer.getContentPosition();
        Timeline timeline = exoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return positionMs;
        }
        timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), window);
        if (getContentType() == C.CONTENT_TYPE_DASH && window.isDynamic) {
            return window.windowStartTimeMs + positionMs;
        }
        return positionMs - timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), period).getPositionInWindowMs();
    }
}
