package com.alletec.doris.common.ad.sdk;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

import com.alletec.doris.common.ad.util.AdUtil;

/**
 * The ad breaks of one stream and where playback stands among them. Positions come in three
 * scales: the player's timeline, the playhead (the timeline moved by the live window's shift) and
 * the seekbar (the playhead without the ads, when they are excluded from the timeline).
 */
public class AdvertSession {
    /** The session before any is prepared: VOD, no breaks. */
    public static final AdvertSession DUMMY_SESSION = new AdvertSession(false, false, 0L, new AdvertBreak[0]);

    public final boolean isLive;
    public final boolean excludeAdsInTimeline;
    // Updated by the session's manager.
    AdvertBreak[] advertBreaks;
    long timelineDurationMs;
    long windowShiftMs;
    @Nullable AdvertBreakClip currentAdvert;
    @Nullable AdvertBreak currentBreak;
    @Nullable String timelineString;

    public AdvertSession(boolean isLive, boolean excludeAdsInTimeline, long timelineDurationMs, AdvertBreak[] advertBreaks) {
        this.isLive = isLive;
        this.excludeAdsInTimeline = excludeAdsInTimeline;
        this.timelineDurationMs = timelineDurationMs;
        this.advertBreaks = advertBreaks;
    }

    /** Breaks in start order. */
    public AdvertBreak[] getAdvertBreaks() {
        return advertBreaks;
    }

    public long getTimelineDurationMs() {
        return timelineDurationMs;
    }

    @Nullable
    public AdvertBreakClip getCurrentAdvert() {
        return currentAdvert;
    }

    @Nullable
    public AdvertBreak getCurrentBreak() {
        return currentBreak;
    }

    public String getTimelineString() {
        return timelineString != null ? timelineString
                : "timeline [shift " + AdUtil.msToS(windowShiftMs) + ", dur " + AdUtil.msToS(timelineDurationMs) + "]";
    }

    public long scaleTimelineToPlayheadMs(long timelineMs) {
        return timelineMs + windowShiftMs;
    }

    public long scalePlayheadToTimelineMs(long playheadMs) {
        return playheadMs - windowShiftMs;
    }

    /** With ads excluded from the timeline, each break started by then is added back. */
    public long scaleSeekbarToPlayheadMs(long seekbarMs) {
        long playheadMs = scaleTimelineToPlayheadMs(seekbarMs);
        if (excludeAdsInTimeline) {
            for (AdvertBreak advertBreak : advertBreaks) {
                if (advertBreak.startMs <= playheadMs)
                    playheadMs += advertBreak.durationMs;
            }
        }
        return playheadMs;
    }

    /** The index of the break playing at the playhead, or C.INDEX_UNSET. */
    public int getBreakIndex(long playheadMs, AdvertBreak[] breaks) {
        for (int i = 0; i < breaks.length; i++) {
            AdvertBreak advertBreak = breaks[i];
            if (playheadMs >= advertBreak.startMs && playheadMs < advertBreak.startMs + advertBreak.durationMs)
                return i;
        }
        return C.INDEX_UNSET;
    }

    /** The advert playing in a break. adIndexInBreak counts from 0. */
    public static class AdvertInfo {
        public final AdvertBreakClip advert;
        public final int adIndexInBreak;
        public final int adCountInBreak;

        public AdvertInfo(AdvertBreak advertBreak, int adIndexInBreak) {
            this.advert = advertBreak.adverts[adIndexInBreak];
            this.adIndexInBreak = adIndexInBreak;
            this.adCountInBreak = advertBreak.adverts.length;
        }
    }

    /** Ad markers of a session: break times on the player's timeline and whether each was watched. */
    public static class AdvertMarkers {
        public final long[] breakTimesMs;
        public final boolean[] breakStates;

        public AdvertMarkers(AdvertSession session) {
            AdvertBreak[] breaks = session.advertBreaks;
            breakTimesMs = new long[breaks.length];
            breakStates = new boolean[breaks.length];
            for (int i = 0; i < breaks.length; i++) {
                breakTimesMs[i] = session.scalePlayheadToTimelineMs(breaks[i].startMs);
                breakStates[i] = !breaks[i].isActive();
            }
        }
    }
}
