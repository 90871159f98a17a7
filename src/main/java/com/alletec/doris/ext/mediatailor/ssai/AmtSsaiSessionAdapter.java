/*
 * Turns MediaTailor ad data into the break and clip model held by an AdvertSessionManager, and
 * keeps that manager told of timeline shifts and ad playhead positions. Ads that arrive before
 * onSessionPrepared are queued in pendingAds and replayed once a manager is set. Each ad is
 * matched to a break by its avail start, converted by getStartPlayheadMs. A missing break or clip
 * is built, and the updated break array goes back to the manager through onAnalyticUpdate.
 * onAdStart sets curAdvert, which drives a repeating main-thread report of the ad position until
 * onAdEnd clears it, and reset drops the manager, the queue, the ad state and any pending
 * callbacks.
 */
package com.alletec.doris.ext.mediatailor.ssai;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;

import com.amazon.mediatailorsdk.AdData;
import com.alletec.doris.common.ad.sdk.AdvertBreak;
import com.alletec.doris.common.ad.sdk.AdvertBreakClip;
import com.alletec.doris.common.ad.sdk.AdvertBuilders;
import com.alletec.doris.common.ad.sdk.AdvertSession;
import com.alletec.doris.common.ad.sdk.AdvertSessionManager;
import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.entity.DorisAdEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AmtSsaiSessionAdapter implements Player.Listener {

    private static final String TAG = "AmtSsaiSessionAdapter";

    /**
     * Delay in milliseconds between ad playhead reports; copied into updateIntervalMs.
     */
    private static final int PLAYHEAD_REPORT_FREQUENCY = 800;

    @NonNull private final Handler handler;
    @NonNull private final Timeline.Period period;
    @NonNull private final Timeline.Window window;
    /**
     * Ads received while sdkManager is null, replayed in arrival order by onSessionPrepared.
     */
    @NonNull private final List<AdData> pendingAds;
    @NonNull private final ExoDorisAmtSsaiPlayer player;
    private final long updateIntervalMs;
    /**
     * A single shared instance, so removeCallbacks can cancel a posting made elsewhere; a new
     * lambda on each post would not match.
     */
    @NonNull private final Runnable playheadRunnable = this::updatePlayhead;

    /**
     * Offset between timeline and playhead positions, set only through applyTimelineChanged.
     */
    private long windowPlayheadMs;
    private long curWindowStartMs;
    private int curAdIndex;
    @Nullable private AdvertSessionManager sdkManager;
    @Nullable private AdvertBreakClip curAdvert;
    /**
     * Last reported ad position in ms; -1 means none yet, so a first report of 0 passes the
     * no-backwards check.
     */
    private long curAdPosition;
    /**
     * DASH origin: the first window start seen, where 0 means not yet captured.
     */
    private long initWindowStartMs;
    /**
     * Text summary of the last applied timeline, handed to onTimelinePlayheadUpdate.
     */
    private String timelineString;

    public AmtSsaiSessionAdapter(ExoDorisAmtSsaiPlayer player) {
        this.player = player;
        pendingAds = new ArrayList<>();
        period = new Timeline.Period();
        window = new Timeline.Window();
        updateIntervalMs = PLAYHEAD_REPORT_FREQUENCY;
        // Bound to the main looper, so posted playhead reports run on the main thread whichever
        // thread builds the adapter.
        handler = new Handler(Looper.getMainLooper());
        curAdPosition = -1;
    }

    public void reset() {
        player.removeListener(this);
        pendingAds.clear();
        sdkManager = null;
        curAdPosition = -1;
        curAdvert = null;
        initWindowStartMs = 0L;
        curWindowStartMs = 0L;
        applyTimelineChanged(
                /* windowPlayheadMs= */ 0L,
                /* curWindowStartMs= */ 0L,
                /* contentPositionMs= */ 0L,
                /* durationMs= */ 0L);
        // Passing null removes every callback and message on this handler, including a pending
        // playheadRunnable.
        handler.removeCallbacksAndMessages(null);
    }

    public void onSessionPrepared(AdvertSessionManager sdkManager) {
        this.sdkManager = sdkManager;
        // The timeline is applied before the queued ads are replayed, so the offsets and the DASH
        // origin are set before their break starts are computed.
        onTimelineChanged(player.getExoPlayer().getCurrentTimeline());
        if (!pendingAds.isEmpty()) {
            // sdkManager is now set, so onNewAd handles each ad directly rather than queueing it
            // again.
            for (AdData ad : pendingAds) {
                onNewAd(ad);
            }
            pendingAds.clear();
        }
        // This starts reports only if an ad is already marked as playing; otherwise updatePlayhead
        // returns without posting.
        startPlayheadUpdated();
    }

    public void onNewAd(AdData adData) {
        if (sdkManager == null) {
            pendingAds.add(adData);
            return;
        }

        long breakMs = getStartPlayheadMs(adData.getAvailStart());
        AdvertSession session = sdkManager.getSession();
        AdvertBreak[] breaks = session.getAdvertBreaks();

        // Breaks are looked up by the decimal text of the start in ms; for example, 30_000 is
        // passed as "30000".
        int breakIndex = AdUtil.getBreakIndex(String.valueOf(breakMs), breaks);
        AdvertBreak advertBreak = AdUtil.getAdBreak(breakIndex, breaks);

        // With no matching break, the whole avail is built and appended to an enlarged copy of the
        // array, which reaches the manager only through onAnalyticUpdate below.
        if (advertBreak == null) {
            AdvertBreak newBreak = createSdkBreak(adData);
            if (newBreak != null) {
                breaks = Arrays.copyOf(breaks, breaks.length + 1);
                breaks[breaks.length - 1] = newBreak;
            }

        } else {
            int adIndex = adData.getAvailAdIndex();
            AdvertBreakClip clip = AdUtil.getBreakClip(adIndex, advertBreak);
            // The break exists but lacks this index, so it is rebuilt with the clip appended and
            // stored back at breakIndex.
            if (clip == null) {
                AdvertBuilders.BreakBuilder breakBuilder = new AdvertBuilders.BreakBuilder(advertBreak);
                AdvertBuilders.BreakClipBuilder clipBuilder = createSdkAd(adIndex, adData);
                breakBuilder.appendBreakClip(clipBuilder);
                breaks[breakIndex] = breakBuilder.build();
            } else {
                // An existing clip is replaced in place by one rebuilt from the latest ad data.
                AdvertBuilders.BreakClipBuilder clipBuilder = createSdkAd(adIndex, adData);
                advertBreak.adverts[adIndex] = clipBuilder.build();
            }
        }

        this.sdkManager.onAnalyticUpdate(session.getCurrentAdvert(), session.getCurrentBreak(), breaks);
    }

    public void onAdStart(AdData adData) {
        updateOnAdStartEnd(true, adData);
    }

    public void onAdEnd(AdData adData) {
        updateOnAdStartEnd(false, adData);
    }

    /**
     * Pre-roll covers starts at or before the window start, in timeline ms. Post-roll covers ads
     * whose start plus duration reaches the session's timeline duration; for example, 50_000 +
     * 15_000 against 60_000 is post-roll. Without a manager, anything after the start counts as
     * mid-roll.
     */
    public DorisAdEvent.AdPosition getPodPosition(AdData adData) {
        long startMs = scalePlayheadToTimelineMs(getStartPlayheadMs(adData.getAvailStart()));
        if (startMs <= 0L) {
            return DorisAdEvent.AdPosition.PREROLL;
        } else if (sdkManager != null && (startMs + ExoDorisAmtSsaiUtil.getTimeMs(adData.getDuration()) >= sdkManager.getSession().getTimelineDurationMs())) {
            return DorisAdEvent.AdPosition.POSTROLL;
        }
        return DorisAdEvent.AdPosition.MIDROLL;
    }

    /**
     * Returns INDEX_UNSET before a session is prepared; otherwise it runs the same lookup as
     * onNewAd.
     */
    public int getBreakIndex(AdData adData) {
        if (sdkManager == null) {
            return AdUtil.INDEX_UNSET;
        }

        long breakMs = getStartPlayheadMs(adData.getAvailStart());
        AdvertSession session = sdkManager.getSession();
        AdvertBreak[] breaks = session.getAdvertBreaks();
        return AdUtil.getBreakIndex(String.valueOf(breakMs), breaks);
    }

    public long getStartPlayheadMs(Double start) {
        long startMs = ExoDorisAmtSsaiUtil.getTimeMs(start);
        // For DASH with dynamic updates, avail starts are made relative to the first
        // window start. With an origin of 1_700_000_000_000 and an avail start of
        // 1_700_000_030_000 ms, the result is 30_000.
        if (player.getContentType() == C.CONTENT_TYPE_DASH && player.isDynamicUpdate()) {
            return startMs - initWindowStartMs;
        }
        return startMs;
    }

    /**
     * This and scalePlayheadToTimelineMs are inverses; with windowPlayheadMs at 5_000, timeline
     * 10_000 maps to playhead 15_000 and back.
     */
    public final long scaleTimelineToPlayheadMs(long timelineMs) {
        return timelineMs + windowPlayheadMs;
    }

    public final long scalePlayheadToTimelineMs(long playheadMs) {
        return playheadMs - windowPlayheadMs;
    }

    public boolean isPlayingAd() {
        return curAdvert != null;
    }

    public final long getWindowStartMs() {
        return curWindowStartMs;
    }

    /**
     * The ad's playhead start is the break start plus its start within the break; this is mapped
     * to timeline ms and subtracted. For example, break 30_000, in-break start 10_000,
     * windowPlayheadMs 0 and position 42_000 give 2_000.
     */
    public final long getAdPositionMs(long timelineMs) {
        if (isPlayingAd()) {
            return timelineMs - scalePlayheadToTimelineMs(curAdvert.breakMs + curAdvert.startInBreakMs);
        }
        return -1L;
    }

    public final void onTimelineChanged(Timeline timeline) {
        // Only the last window is read; a zero or unknown (negative C.TIME_UNSET) duration skips
        // the update.
        timeline.getWindow(timeline.getLastWindowIndex(false), window);
        long durationMs = window.getDurationMs();
        if (durationMs < 1) {
            return;
        }

        AdvertSession session = sdkManager == null ? null : sdkManager.getSession();
        // Nothing happens before a manager is set; a session with a known timeline duration that
        // isn't live keeps its earlier offsets.
        if (session != null && (session.isLive || (session.getTimelineDurationMs() <= 0L))) {
            long windowStartTimeMs = window.windowStartTimeMs;
            long windowShiftMs = 0L;
            int contentType = player.getContentType();

            if (contentType == C.CONTENT_TYPE_HLS) {
                // shift by the current period's offset within the window
                windowShiftMs = -timeline.getPeriod(player.getExoPlayer().getCurrentPeriodIndex(), period).getPositionInWindowMs();
            } else if (contentType == C.CONTENT_TYPE_DASH) {
                // shift relative to the first window start seen
                if (initWindowStartMs == 0) {
                    initWindowStartMs = windowStartTimeMs;
                }
                // For example, a first window at 1_700_000_000_000 and a later one at
                // 1_700_000_010_000 give a shift of 10_000. Other content types keep a shift of 0.
                windowShiftMs = windowStartTimeMs - initWindowStartMs;
            }

            applyTimelineChanged(
                    /* windowPlayheadMs= */ windowShiftMs,
                    /* curWindowStartMs= */ windowStartTimeMs,
                    /* contentPositionMs= */ player.getExoPlayer().getContentPosition(),
                    durationMs);
            sdkManager.onTimelinePlayheadUpdate(windowShiftMs, durationMs, timelineString);
        }
    }

    /**
     * A null clip leaves the state unchanged. Resetting curAdPosition lets the immediate report of
     * 0 pass, and that report posts the first repeat.
     */
    public void updateStateOnAdStart(int adIndex, AdvertBreakClip advertBreakClip) {
        if (advertBreakClip == null) {
            return;
        }

        curAdIndex = adIndex;
        curAdPosition = -1;
        curAdvert = advertBreakClip;
        handleAdvertPlayheadUpdated(0);
    }

    /**
     * Runs one update at once on the calling thread; later updates are posted to the handler.
     */
    public final void startPlayheadUpdated() {
        updatePlayhead();
    }

    private void applyTimelineChanged(
            long windowPlayheadMs, long curWindowStartMs, long contentPositionMs, long durationMs) {
        this.windowPlayheadMs = windowPlayheadMs;
        this.curWindowStartMs = curWindowStartMs;
        // Negative window starts, such as C.TIME_UNSET, are printed as 0.
        timelineString =
                String.format(
                        "timeline [start (%.3f, %d), dur %.3f, pos %.3f]",
                AdUtil.msToS(windowPlayheadMs),
                Math.max(0L, curWindowStartMs),
                AdUtil.msToS(durationMs),
                AdUtil.msToS(contentPositionMs));
    }

    private void handleAdvertPlayheadUpdated(long adPositionMs) {
        // Positions must never go backwards. A smaller or negative value, such as after a seek
        // back inside the ad, is not reported, but the repeating report goes on while the ad plays.
        if (adPositionMs < 0 || adPositionMs < curAdPosition) {
            if (isPlayingAd()) {
                handler.postDelayed(playheadRunnable, updateIntervalMs);
            }
            return;
        }

        // Without a manager, reporting stops and is not rescheduled.
        if (sdkManager == null) {
            return;
        }

        // Each report schedules the next, so the chain runs until curAdvert is cleared or the
        // callbacks are removed.
        if (isPlayingAd()) {
            curAdPosition = adPositionMs;
            sdkManager.onAdvertPlayheadUpdate(curAdvert.breakMs, curAdIndex, curAdPosition);
            handler.postDelayed(playheadRunnable, updateIntervalMs);
        }
    }

    private void updatePlayhead() {
        // Any pending posting is cancelled first, so a direct call and a posted run never leave
        // two chains going.
        removePlayheadRunnable();
        if (sdkManager == null) {
            return;
        }

        if (isPlayingAd()) {
            handleAdvertPlayheadUpdated(reportAdPositionMs());
        }
    }

    private void removePlayheadRunnable() {
        if (handler != null) {
            handler.removeCallbacks(playheadRunnable);
        }
    }

    /**
     * Ad offset taken from the player's current content position, or -1 when no ad is playing.
     */
    public long reportAdPositionMs() {
        return getAdPositionMs(player.getExoPlayer().getContentPosition());
    }

    private AdvertBreak createSdkBreak(AdData adData) {
        int totalAds = adData.getAvailAdCount();
        Log.d(TAG, String.format("break created, playhead %.3f, totalAds %d", AdUtil.msToS(getStartPlayheadMs(adData.getAvailStart())), totalAds));

        // Sized from the avail's ad count, with one clip appended for each index from 0 to
        // totalAds - 1.
        AdvertBuilders.BreakBuilder breakBuilder = new AdvertBuilders.BreakBuilder(totalAds);
        for (int i = 0 ; i < totalAds; i++) {
            breakBuilder.appendBreakClip(createSdkAd(i, adData));
        }

        return breakBuilder
                .setStartMs(getStartPlayheadMs(adData.getAvailStart()))
                .setDurationMs(ExoDorisAmtSsaiUtil.getTimeMs(adData.getAvailDuration()))
                .build();
    }

    private AdvertBuilders.BreakClipBuilder createSdkAd(int adIndex, AdData adData) {
        AdvertBuilders.BreakClipBuilder breakClip = new AdvertBuilders.BreakClipBuilder();

        // Only the clip whose index matches adData gets metadata and timing. Other indices carry
        // just their sequence and break start until a later onNewAd replaces them.
        if (adIndex == adData.getAvailAdIndex()) {
            Log.d(TAG, String.format("advert created, playhead %.3f, adIndex %d, totalAds %d", AdUtil.msToS(getStartPlayheadMs(adData.getStart())), adIndex, adData.getAvailAdCount()));
            breakClip
                    .setAdId(adData.getAdId())
                    .setTitle(adData.getAdTitle())
                    .setAdSystem(adData.getAdSystem())
                    .setCreativeId(adData.getCreativeId())
                    .setStartInBreakMs(ExoDorisAmtSsaiUtil.getTimeMs(adData.getInAvailStartOffset()))
                    .setDurationMs(ExoDorisAmtSsaiUtil.getTimeMs(adData.getDuration()))
                    .setSkipOffsetMs(ExoDorisAmtSsaiUtil.getTimeMs(adData.getSkipOffset()))
                    .setAdChoices(ExoDorisAmtSsaiUtil.getAdChoice(adData))
                    .setClickThrough(
                            new AdvertBuilders.ClickThroughBuilder()
                                .setClickThroughUrl(adData.getVideoClickThrough()));
        }
        // Every clip, filled or not, is keyed to the avail start, so all clips of one avail share
        // a break.
        return breakClip.setSequence(adIndex).setBreakMs(getStartPlayheadMs(adData.getAvailStart()));
    }

    /**
     * Start and end both find the break and clip the same way onNewAd does. If either is missing,
     * the method logs and returns, so an unknown end leaves curAdvert set.
     */
    private void updateOnAdStartEnd(boolean adStarted, AdData adData) {
        if (sdkManager == null) {
            return;
        }

        long breakMs = getStartPlayheadMs(adData.getAvailStart());
        AdvertSession session = sdkManager.getSession();
        AdvertBreak[] breaks = session.getAdvertBreaks();

        int breakIndex = AdUtil.getBreakIndex(String.valueOf(breakMs), breaks);
        AdvertBreak advertBreak = AdUtil.getAdBreak(breakIndex, breaks);
        if (advertBreak == null) {
            Log.w(TAG, String.format("break not found, playhead %.3f, adIndex %d, totalAds %d", AdUtil.msToS(breakMs), adData.getAvailAdIndex(), adData.getAvailAdCount()));
            return;
        }

        int adIndex = adData.getAvailAdIndex();
        AdvertBreakClip advertBreakClip = AdUtil.getBreakClip(adIndex, advertBreak);
        if (advertBreakClip == null) {
            Log.w(TAG, String.format("advert not found, playhead %.3f, adIndex %d, totalAds %d", AdUtil.msToS(breakMs), adIndex, advertBreak.adverts.length));
            return;
        }

        if (adStarted) {
            // The manager is told of the new ad before local state changes; updateStateOnAdStart
            // then begins the periodic reports.
            sdkManager.onAnalyticUpdate(advertBreakClip, advertBreak, breaks);
            updateStateOnAdStart(adIndex, advertBreakClip);
        } else {
            sdkManager.onAnalyticUpdate(null, null, breaks);
            // The already posted runnable still fires once, but it finds no ad playing and posts
            // nothing more, which ends the chain.
            curAdvert = null;
        }
    }
}
