/*
 * Keeps ad breaks honoured after seeks. When the viewer jumps over a break that still has
 * unwatched clips, playback snaps back to those clips and a second seek to the real target is
 * queued. When playback nears a break whose leading clips were already watched, a timer skips past
 * them. Both follow-ups share one pendingSeek range: an unset start marks a snap seek, run by
 * onAdvertBreakEnd, and a set start marks a timed skip on the Handler, rearmed by
 * onPositionChanged, pause and resume. Positions are converted between timeline, playhead and
 * seekbar scales through the current session.
 */
package com.alletec.doris.extension.ad;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.common.ad.sdk.AdvertBreak;
import com.alletec.doris.common.ad.sdk.AdvertBreakClip;
import com.alletec.doris.common.ad.sdk.AdvertSession;
import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.entity.DorisAdEvent;

public class AdvertSeekHandler {
    private final static String TAG = AdvertSeekHandler.class.getSimpleName();
    /**
     * Lead time for the skip timer, extra distance past a watched range when skipping it, and the
     * tolerance under which a snap back needs no second seek.
     */
    private static final long MARGIN_OF_TIMER_SEEK_MS = 200L;
    private final ExoDoris player;
    private final Runnable seekTimerRunnable;
    private final Handler handler;
    /**
     * While paused no timer is armed. pausedTimeMs keeps the playhead from the pause so resume can
     * rearm, and setupSeekTimer sets it back to TIME_UNSET.
     */
    private boolean isPaused;
    private long pausedTimeMs;
    /**
     * Null when nothing is queued. A TIME_UNSET start marks a snap seek to endTimeMs; otherwise
     * the range is watched ads to jump over.
     */
    private TimeFragment pendingSeek;
    /**
     * Holds the dummy session until onSessionPrepared, so queries before preparation still have a
     * session to use.
     */
    private AdvertSession session;

    public AdvertSeekHandler(@NonNull ExoDoris player) {
        this.player = player;
        this.seekTimerRunnable = this::performPendingSeek;
        // The no-argument Handler binds to the calling thread's Looper, so timer callbacks run on
        // the thread that built this object.
        this.handler = new Handler();
        this.session = AdvertSession.DUMMY_SESSION;
    }

    /**
     * Clears the timer and the queued seek but leaves the paused state as it is.
     */
    public void reset() {
        resetSeekTimer();
        resetPendingSeek();
    }

    // Set up new session
    public void onSessionPrepared(@NonNull AdvertSession session) {
        reset();
        this.session = session;
    }

    /**
     * Returns where playback should go for a seek from currentMs to toMs. Example for VOD: a break
     * at 60000 of three 10000 clips, the first watched, and a seek from 30000 to 120000 that lands
     * in no break. This returns 70000 and queues a snap seek to 120000.
     */
    public long setupSnapBackAds(long currentMs, long toMs) {
        reset();

        // 1. Find the snap back ad break
        // 1.1 When seeking backwards, subtract the duration of watched ads
        AdvertBreak[] advertBreaks = session.getAdvertBreaks();
        long snapBackMs = C.TIME_UNSET;
        // TIME_UNSET means the caller has no position, so the live playhead is used.
        if (currentMs == C.TIME_UNSET) {
            currentMs = getCurrentPlayheadMs();
        }
        long adjustedMs;
        // Only live sessions that keep ads on the seekbar get a nonzero adjustment. The target is
        // moved back and clamped to playhead zero.
        if (currentMs > toMs) {
            adjustedMs = -getWatchedAdsDurationMs(toMs, currentMs, advertBreaks);
            toMs = Math.max(toMs + adjustedMs, session.scaleTimelineToPlayheadMs(0l));
        } else {
            adjustedMs = 0l;
        }
        // 1.2 Check if target position is in any ad break range
        TimeFragment snapBackAd;
        AdvertBreak snapBackBreak = getAdBreak(toMs, advertBreaks);

        // The target is outside any break. The snap target is the first unwatched span in a break
        // between the current position and the target.
        if (snapBackBreak == null) {
            snapBackAd = performSnapBackAds(currentMs, toMs, toMs, advertBreaks);
            snapBackMs = toMs;
        } else {
            //  Unwatched ads remain in this break
            snapBackAd = getUnWatchedAds(snapBackBreak);
            // fromMs returned null, so the whole break was watched. Aim for its end, but still
            // snap back to earlier unwatched breaks.
            if (snapBackAd == null) {
                snapBackMs = getBreakEndMs(snapBackBreak);
                snapBackAd = performSnapBackAds(currentMs, snapBackBreak.startMs, snapBackMs, advertBreaks);
            }
        }

        // 2. Decide the snap back target position
        long snapBackTimeMs = snapBackAd != null ? snapBackAd.startTimeMs : snapBackMs;
        Log.i(TAG, String.format("Processing snap back ads while seeking to %.3f%s, adjusted %.3f, snapBackAd [%.3f, %.3f], current seek %.3f, pending seek %.3f",
                AdUtil.msToS(toMs),
                snapBackBreak == null ? "" : String.format(" in break [%.3f, %.3f]",
                        AdUtil.msToS(snapBackBreak.startMs), AdUtil.msToS(getBreakEndMs(snapBackBreak))),
                AdUtil.msToS(adjustedMs),
                snapBackAd == null ? -1f : AdUtil.msToS(snapBackAd.startTimeMs),
                snapBackAd == null ? -1f : AdUtil.msToS(snapBackAd.endTimeMs),
                AdUtil.msToS(snapBackTimeMs),
                pendingSeek == null ? -1f : AdUtil.msToS(pendingSeek.endTimeMs)
        ));

        // 3. Set up a pending seek to skip watched ads later
        if (pendingSeek == null) {
            // Runs only when no snap seek was queued. It arms a skip for the next watched range
            // ahead of the snap position.
            setupPendingSeek(snapBackTimeMs, advertBreaks);
        }
        return snapBackTimeMs;
    }

    /**
     * reset runs first, so any earlier snap seek or timer is dropped before the next break's
     * watched range is looked up.
     */
    public void setupPendingSeek(long currentMs, AdvertBreak[] advertBreaks) {
        reset();

        this.pendingSeek =  getNextWatchedAds(currentMs, advertBreaks);
        Log.i(TAG, String.format("Setup pending seek [%.3f, %.3f] while playing",
                this.pendingSeek == null ? -1 : AdUtil.msToS(pendingSeek.startTimeMs),
                pendingSeek == null ? -1 : AdUtil.msToS(pendingSeek.endTimeMs)));
        if (needSeekTimer()) {
            setupSeekTimer(currentMs);
        }
    }

    /**
     * A seek landing at or past the playhead value of the timeline end on VOD reports the
     * post-roll as skipped and queues nothing.
     */
    public void onPlayerDidSeek(boolean allowSnapBackAds, long currentMs) {
        long totalTimeline = session.getTimelineDurationMs();
        if (!session.isLive && totalTimeline > 0l
                && currentMs >= session.scaleTimelineToPlayheadMs(totalTimeline)) {
            player.getAdHandler().handleAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_POST_ROLL_SKIPPED));
            reset();
        } else if (allowSnapBackAds) {
            setupPendingSeek(currentMs, session.getAdvertBreaks());
        }
    }

    /**
     * Only a snap seek waits for the break end. Timed skips fire from the Handler.
     */
    public void onAdvertBreakEnd() {
        if (isPendingSnapSeek()) {
            performPendingSeek();
        }
    }

    public void onPositionChanged(long currentMs) {
        if (!needSeekTimer()) {
            return;
        }

        long playheadMs = session.scaleSeekbarToPlayheadMs(currentMs);
        // Within four seconds of the skip, each position update reposts the timer from a fresh
        // playhead so drift in the original delay doesn't matter.
        if (pendingSeek.startTimeMs - playheadMs < 4000l) {
            // Less than four seconds left before the pending seek. Resets timer
            resetSeekTimer();
            setupSeekTimer(playheadMs);
        }
    }

    public void pause() {
        isPaused = true;
        // The playhead is saved so resume can rearm the timer from the same point.
        pausedTimeMs = getCurrentPlayheadMs();
        resetSeekTimer();
    }

    public void resume() {
        isPaused = false;
        // TIME_UNSET means a timer was armed after the pause, so there is nothing to restore.
        if (needSeekTimer() && pausedTimeMs != C.TIME_UNSET) {
            setupSeekTimer(pausedTimeMs);
        }
    }

    public AdvertSession getSession() {
        return session;
    }

    public long getCurrentPlayheadMs() {
        long currentMs = player.getExoPlayer().getCurrentPosition();
        return session.scaleTimelineToPlayheadMs(currentMs);
    }

    /**
     * Converts a playhead value to a player position clamped to zero at the bottom and to the
     * media duration at the top.
     */
    public long getSeekPositionMs(long ms) {
        long positionMs = session.scalePlayheadToTimelineMs(ms);
        if (positionMs < 0l) {
            return 0l;
        }
        return Math.min(positionMs, player.getExoPlayer().getDuration());
    }

    @Nullable
    public TimeFragment getTimeFragment(long currentMs, AdvertBreak[] advertBreaks) {
        long timeMs = session.scaleTimelineToPlayheadMs(0l);
        for (AdvertBreak advertBreak : advertBreaks) {
            if (advertBreak.durationMs < 1l) {
                continue;
            }

            if (currentMs < advertBreak.startMs) {
                return TimeFragment.fromMs(false, timeMs, advertBreak.startMs);
            }

            timeMs = advertBreak.startMs;
            for (AdvertBreakClip advert : advertBreak.adverts) {
                long endTimeMs = timeMs + advert.durationMs;
                if (currentMs < endTimeMs) {
                    return TimeFragment.fromMs(true, timeMs, endTimeMs);
                }

                timeMs = endTimeMs;
            }
        }

        // Past every break, the result is content to the media end, kept at least 1 ms long so
        // fromMs never returns null here.
        return TimeFragment.fromMs(false, timeMs,
                Math.max(timeMs + 1l, session.scaleTimelineToPlayheadMs(player.getExoPlayer().getDuration())));
    }

    public long getPositionExcludeWatchedPostRoll(long originalMs) {
        long currentMs = session.scaleTimelineToPlayheadMs(originalMs);
        // Looking 1 ms back matches a break that ends exactly at this position. Its watched length
        // is subtracted, so 600000 with 15000 watched gives 585000.
        AdvertBreak postRollBreak = getAdBreak(currentMs - 1l, session.getAdvertBreaks());
        TimeFragment watched = postRollBreak == null ? null : getWatchedAds(postRollBreak);
        if (watched != null) {
            originalMs -= watched.endTimeMs - watched.startTimeMs;
        }

        return originalMs;
    }

    public long getPendingSnapSeekMs() {
        return isPendingSnapSeek() ? pendingSeek.endTimeMs : C.TIME_UNSET;
    }

    /**
     * A snap seek is recognised by its unset start, set by performSnapBackAds.
     */
    public boolean isPendingSnapSeek() {
        return pendingSeek != null && pendingSeek.startTimeMs == C.TIME_UNSET;
    }

    private boolean needSeekTimer() {
        return !isPaused && pendingSeek != null
                && pendingSeek.startTimeMs != C.TIME_UNSET;
    }

    private void resetSeekTimer() {
        handler.removeCallbacksAndMessages(null);
    }

    private void resetPendingSeek() {
        pendingSeek = null;
    }

    private void setupSeekTimer(long currentMs) {
        pausedTimeMs = C.TIME_UNSET;
        // Fires MARGIN_OF_TIMER_SEEK_MS early. Example: start 60000 and current 50000 give a 9800
        // ms delay. A zero or negative delay seeks at once.
        long delayMs = pendingSeek.startTimeMs - currentMs - MARGIN_OF_TIMER_SEEK_MS;
        if (delayMs <= 0) {
            performPendingSeek();
            return;
        }

        handler.postDelayed(seekTimerRunnable, delayMs);

        Log.i(TAG, String.format("Setup seek timer for skipping watched ads, delay %.3f, pending seek [%.3f, %.3f]",
                AdUtil.msToS(delayMs), AdUtil.msToS(pendingSeek.startTimeMs), AdUtil.msToS(pendingSeek.endTimeMs)));
    }

    /**
     * If unwatched ads lie between fromMs and beginMs, a snap seek to untilMs is queued for when
     * they finish. Live sessions never snap back.
     */
    private TimeFragment performSnapBackAds(long fromMs, long beginMs, long untilMs, AdvertBreak[] advertBreaks) {
        // Live streams are not supported.
        if (session.isLive) {
            return null;
        }

        TimeFragment snapBackAd = getSnapBackAds(fromMs, beginMs, advertBreaks);
        if (snapBackAd != null) {
            if (!ignoreSecondSeek(snapBackAd, untilMs)) {
                pendingSeek = TimeFragment.fromMs(true, C.TIME_UNSET, untilMs);
            }
        }
        return snapBackAd;
    }

    private boolean ignoreSecondSeek(TimeFragment snapBackAd, long pendingMs) {
        // No second seek when the pending position is close to the end of the snap back ads
        return Math.abs(snapBackAd.endTimeMs - pendingMs) < MARGIN_OF_TIMER_SEEK_MS;
    }

    private void performPendingSeek() {
        // Cancels the timer so a direct call can't be followed by a second run from an
        // already-posted callback.
        resetSeekTimer();
        if (pendingSeek == null) {
            return;
        }

        // Seeks past watched ads add a margin beyond the end of the range; snap seeks do not.
        long newPositionMs = pendingSeek.endTimeMs + (isPendingSnapSeek() ? 0l : MARGIN_OF_TIMER_SEEK_MS);
        long seekMs = getSeekPositionMs(newPositionMs);
        player.getExoPlayer().seekTo(seekMs);
        Log.i(TAG, String.format("Perform seek [%.3f, %.3f], seekTo %.3f",
                isPendingSnapSeek() ? -1f : AdUtil.msToS(pendingSeek.startTimeMs),
                AdUtil.msToS(pendingSeek.endTimeMs),
                AdUtil.msToS(seekMs)));
        // The new position is passed as the seek result, so the next break's watched range is
        // queued right away.
        onPlayerDidSeek(true, newPositionMs);
    }

    @Nullable
    private TimeFragment getNextWatchedAds(long currentMs, AdvertBreak[] advertBreaks) {
        for (AdvertBreak advertBreak : advertBreaks) {
            if (advertBreak.durationMs < 1l) {
                continue;
            }

            if (currentMs <= advertBreak.startMs) {
                return getWatchedAds(advertBreak);
            }
        }

        return null;
    }

    @Nullable
    private TimeFragment getSnapBackAds(long currentTime, long startTime, AdvertBreak[] advertBreaks) {
        if (advertBreaks.length == 0 || currentTime >= startTime) {
            return null;
        }

        for (int i = advertBreaks.length - 1; i >= 0; i--) {
            AdvertBreak advertBreak = advertBreaks[i];
            if (advertBreak.durationMs < 1l) {
                continue;
            }

            if (startTime >= advertBreak.startMs) {
                long breakEnd = getBreakEndMs(advertBreak);
                if (currentTime >= breakEnd) {
                    return null;
                }

                TimeFragment unwatched = getUnWatchedAds(advertBreak);
                if (unwatched != null) {
                    return unwatched;
                }
            }
        }

        return null;
    }

    private boolean isExcludeAdsOnSeekbar() {
        // True for VOD or when the session excludes ads from its timeline. In that case the
        // seekbar has no ad time to subtract.
        return session != null && (session.excludeAdsInTimeline || !session.isLive);
    }

    private long getWatchedAdsDurationMs(long startTime, long currentTime, AdvertBreak[] advertBreaks) {
        if (isExcludeAdsOnSeekbar() ) {
            return 0l;
        }

        for (AdvertBreak advertBreak : advertBreaks) {
            long breakEndTime = getBreakEndMs(advertBreak);
            // Empty breaks and breaks ending at or before startTime are skipped. Only one break's
            // duration is ever returned.
            if (advertBreak.durationMs < 1l || breakEndTime <= startTime) {
                continue;
            }

            if (advertBreak.startMs >= currentTime) {
                return 0l;
            }

            if (!advertBreak.isActive()) {
                return advertBreak.durationMs;
            }
        }
        return 0l;
    }

    @Nullable
    private TimeFragment getWatchedAds(@NonNull AdvertBreak advertBreak) {
        long startTimeMs = advertBreak.startMs;
        for (AdvertBreakClip advert : advertBreak.adverts) {
            if (advert.isActive()) {
                break;
            }

            startTimeMs += advert.durationMs;
        }

        return TimeFragment.fromMs(true, advertBreak.startMs, startTimeMs);
    }

    @Nullable
    private TimeFragment getUnWatchedAds(@NonNull AdvertBreak advertBreak) {
        long startTimeMs = advertBreak.startMs;
        for (AdvertBreakClip advert : advertBreak.adverts) {
            if (advert.isActive()) {
                break;
            }

            startTimeMs += advert.durationMs;
        }

        return TimeFragment.fromMs(true, startTimeMs, getBreakEndMs(advertBreak));
    }

    @Nullable
    private AdvertBreak getAdBreak(long contentMs, AdvertBreak[] advertBreaks) {
        int breakIndex = session.getBreakIndex(contentMs, advertBreaks);
        return breakIndex == C.INDEX_UNSET ? null : advertBreaks[breakIndex];
    }

    private long getBreakEndMs(@NonNull AdvertBreak advertBreak) {
        return advertBreak.startMs + advertBreak.durationMs;
    }

    /**
     * An immutable time range that also marks whether it covers ads.
     */
    public static class TimeFragment {
        public final boolean isAd;
        public final long startTimeMs;
        public final long endTimeMs;

        private TimeFragment(boolean isAd, long startTimeMs, long endTimeMs) {
            this.isAd = isAd;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
        }

        /**
         * Empty or inverted ranges become null, and callers use that to mean nothing to watch or
         * skip. A TIME_UNSET start still yields a range, because the constant is far below any end
         * value.
         */
        @Nullable
        public static TimeFragment fromMs(boolean isAd, long startTimeMs, long endTimeMs) {
            return endTimeMs <= startTimeMs ? null : new TimeFragment(isAd, startTimeMs, endTimeMs);
        }
    }
}
