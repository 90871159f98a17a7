package com.alletec.doris.internal;

import androidx.annotation.Nullable;

import com.alletec.doris.entity.DorisAdEvent;

/** Receives the Doris ad events of every ad extension and hands each on to the app's listener. */
public class DorisAdHandler {

    public interface AdEventListener {
        void onAdEvent(DorisAdEvent event);
    }

    @Nullable
    private AdEventListener listener;

    public void setAdEventListener(@Nullable AdEventListener listener) {
        this.listener = listener;
    }

    public void handleAdEvent(DorisAdEvent event) {
        if (listener != null) {
            listener.onAdEvent(event);
        }
    }

    /** Ad markers beyond the player's own ad groups: one time and one played flag per break. */
    public void setExtraAdGroupMarkers(@Nullable String streamId, DorisAdEvent.AdType adType, long[] adGroupTimesMs, boolean[] playedAdGroups) {
        DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.AD_MARKERS_CHANGED);
        event.details.adType = adType;
        event.details.streamId = streamId;
        event.details.adMarkers = new DorisAdEvent.AdMarkers(adGroupTimesMs, playedAdGroups, adGroupTimesMs.length);
        handleAdEvent(event);
    }
}
