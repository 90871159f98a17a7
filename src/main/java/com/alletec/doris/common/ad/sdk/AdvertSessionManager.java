package com.alletec.doris.common.ad.sdk;

import androidx.annotation.Nullable;

import com.alletec.doris.common.ad.util.AdUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps an {@link AdvertSession} up to date from what an ad extension reports (the breaks, the
 * advert playing, the timeline window, the advert's playhead) and tells its listeners where the
 * advert stands and where the ad markers are.
 */
public class AdvertSessionManager {

    public interface EventListener {
        /** positionMs is the time played of the advert in info. */
        void onAdPositionUpdate(long positionMs, AdvertSession.AdvertInfo info, AdvertSession session);

        /** Called when break times or watched states change. */
        void onAdvertMarkersUpdate(AdvertSession.AdvertMarkers markers, AdvertSession session);
    }

    private final AdvertSession session;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private AdvertSession.AdvertMarkers markers;

    public AdvertSessionManager(AdvertSession session) {
        this.session = session;
        this.markers = new AdvertSession.AdvertMarkers(session);
    }

    public AdvertSession getSession() {
        return session;
    }

    public void addEventListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The advert and break playing now (null between breaks) and all breaks known. An advert that
     * stops being the current one counts as watched.
     */
    public void onAnalyticUpdate(@Nullable AdvertBreakClip currentAdvert, @Nullable AdvertBreak currentBreak, AdvertBreak[] breaks) {
        if (session.currentAdvert != null && session.currentAdvert != currentAdvert) {
            session.currentAdvert.setActive(false);
        }
        session.currentAdvert = currentAdvert;
        session.currentBreak = currentBreak;
        AdvertBreak[] sorted = breaks.clone();
        Arrays.sort(sorted, (first, second) -> Long.compare(first.startMs, second.startMs));
        session.advertBreaks = sorted;
        updateMarkers();
    }

    /** The live window's shift and the timeline's duration. */
    public void onTimelinePlayheadUpdate(long windowShiftMs, long durationMs, @Nullable String timelineString) {
        session.windowShiftMs = windowShiftMs;
        session.timelineDurationMs = durationMs;
        session.timelineString = timelineString;
        updateMarkers();
    }

    /** The advert at adIndex of the break starting at breakMs has played positionMs. */
    public void onAdvertPlayheadUpdate(long breakMs, int adIndex, long positionMs) {
        AdvertBreak advertBreak = AdUtil.getAdBreak(String.valueOf(breakMs), session.advertBreaks);
        if (AdUtil.getBreakClip(adIndex, advertBreak) == null) {
            return;
        }
        AdvertSession.AdvertInfo info = new AdvertSession.AdvertInfo(advertBreak, adIndex);
        for (EventListener listener : listeners) {
            listener.onAdPositionUpdate(positionMs, info, session);
        }
    }

    private void updateMarkers() {
        AdvertSession.AdvertMarkers newMarkers = new AdvertSession.AdvertMarkers(session);
        if (Arrays.equals(newMarkers.breakTimesMs, markers.breakTimesMs)
                && Arrays.equals(newMarkers.breakStates, markers.breakStates)) {
            return;
        }
        markers = newMarkers;
        for (EventListener listener : listeners) {
            listener.onAdvertMarkersUpdate(newMarkers, session);
        }
    }
}
