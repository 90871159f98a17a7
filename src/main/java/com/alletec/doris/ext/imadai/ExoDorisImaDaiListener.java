/*
 * Translates IMA DAI ad callbacks into DorisAdEvent notifications for a DorisAdHandler, adding
 * break and ad start/end transitions that IMA does not report directly. onAdEvent sorts each IMA
 * event type into a break/ad state update, a direct dispatch or both. handleAdEvent compares the
 * requested state with the stored isInAdBreak and adId and emits only the transitions that differ.
 * Every dispatch goes through dispatchAdEvent, which stamps the ad type, provider and a lazily
 * cached stream id from the StreamManager. release clears all of this state so the listener can be
 * reused for a new stream.
 */
package com.alletec.doris.ext.imadai;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Util;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.imadai.entity.AdInfo;
import com.alletec.doris.internal.DorisAdHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.StreamManager;

public class ExoDorisImaDaiListener {

    /**
     * Receives every event built here, including errors and ad group marker updates.
     */
    private final DorisAdHandler adHandler;
    /**
     * Only read to fetch the stream id; until it is set, the stream id resolves to null.
     */
    private StreamManager streamManager;

    /**
     * Tracks whether break start has been dispatched without a matching break end; handleAdEvent
     * uses it to detect transitions.
     */
    private boolean isInAdBreak;
    private String adId; // null for interval between two ads
    /**
     * Caches the id from the StreamManager; once non-null, getStreamId stops querying the manager
     * until release or a cue point change.
     */
    private String streamId;

    public ExoDorisImaDaiListener(DorisAdHandler adHandler) {
        this.adHandler = adHandler;
    }

    public void setStreamManager(StreamManager streamManager) {
        this.streamManager = streamManager;
    }

    /**
     * Resetting isInAdBreak and adId means the next stream starts with no break open, so no stale
     * AD_ENDED or AD_BREAK_ENDED is emitted for it.
     */
    public void release() {
        streamManager = null;
        isInAdBreak = false;
        adId = null;
        streamId = null;
    }

    public void onRequireAdTagParameters(long positionMs) {
        DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.REQUIRE_AD_TAG_PARAMETERS);
        event.details.positionMs = positionMs;
        dispatchAdEvent(event);
    }

    /**
     * Break-level events pass no ad id, so they close any current ad; STARTED and the quartiles
     * pass the event's ad id, so a missed STARTED still yields AD_STARTED on the next quartile.
     * Example: AD_BREAK_STARTED, STARTED for ad a1, COMPLETED, AD_BREAK_ENDED dispatch
     * AD_BREAK_STARTED, AD_STARTED, AD_ENDED, AD_BREAK_ENDED in that order.
     */
    public void onAdEvent(AdEvent event, AdInfo adInfo) {
        switch (event.getType()) {
            case CONTENT_PAUSE_REQUESTED:
            case AD_BREAK_STARTED:
            case COMPLETED:
                handleAdEvent(true, false, event);
                break;
            case AD_BREAK_ENDED:
            case CONTENT_RESUME_REQUESTED:
                handleAdEvent(false, false, event);
                break;
            case STARTED:
                handleAdEvent(true, true, event);
                break;
            case AD_PROGRESS:
                // progress updates are ignored
                break;
            case FIRST_QUARTILE:
                handleAdEvent(true, true, event);
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_FIRST_QUARTILE, event));
                break;
            case MIDPOINT:
                handleAdEvent(true, true, event);
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_MIDPOINT, event));
                break;
            case THIRD_QUARTILE:
                handleAdEvent(true, true, event);
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_THIRD_QUARTILE, event));
                break;
            case CUEPOINTS_CHANGED:
                // The stream id is re-read here even if cached, so markers are tagged with the
                // current stream; adInfo is dereferenced only in this case.
                initStreamId();
                adHandler.setExtraAdGroupMarkers(getStreamId(), DorisAdEvent.AdType.IMA_DAI, adInfo.getAdGroupTimesMs(), adInfo.getPlayedAdGroups());
                break;
            case LOADED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_LOADED, event));
                break;
            case PAUSED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_PAUSED, event));
                break;
            case RESUMED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_RESUMED, event));
                break;
            case SKIPPED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_SKIPPED, event));
                break;
            case CLICKED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_CLICKED, event));
                break;
            case TAPPED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_TAPPED, event));
                break;
            default:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.UNKNOWN, event));
                break;
        }
    }

    public void onAdError(AdErrorEvent errorEvent) {
        AdError error = errorEvent.getError();
        // Error events carry no ad details, only the IMA error.
        DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.ERROR);
        event.details.error = error;
        dispatchAdEvent(event);
    }

    /**
     * Emits at most three events, always in the order break start, ad change, break end, so a
     * break that closes while an ad is current reports AD_ENDED before AD_BREAK_ENDED.
     */
    private void handleAdEvent(boolean adStatus, boolean linearStatus, AdEvent event) {
        // A null id means no ad is playing, which also covers events without an attached ad.
        String adId = linearStatus && (event != null && event.getAd() != null) ? event.getAd().getAdId() : null;
        boolean adStatusChanged = this.isInAdBreak != adStatus;
        boolean linearStatusChanged = !Util.areEqual(this.adId, adId);
        if(adStatusChanged && adStatus) {
            dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_BREAK_STARTED, event));
        }

        if(linearStatusChanged) {
            dispatchAdEvent(toDorisAdEvent(adId == null ? DorisAdEvent.Event.AD_ENDED : DorisAdEvent.Event.AD_STARTED, event));
        }

        if(adStatusChanged && !adStatus) {
            dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_BREAK_ENDED, event));
        }
        isInAdBreak = adStatus;
        this.adId = adId;
    }

    /**
     * A null event yields details with only the type-independent fields later filled by
     * dispatchAdEvent.
     */
    private DorisAdEvent toDorisAdEvent(DorisAdEvent.Event eventType, @Nullable AdEvent event) {
        DorisAdEvent dorisAdEvent = DorisAdEvent.of(eventType);
        DorisAdEvent.Details details = new DorisAdEvent.Details();
        dorisAdEvent.details = details;

        Ad ad;
        if (event != null) {
            ad = event.getAd();
            details.eventType = event.getType().name();
        } else {
            ad = null;
        }

        if (ad != null) {
            details.adId = ad.getAdId();
            details.contentType = ad.getContentType();
            // IMA reports seconds; 15.25 becomes 15250 ms. Non-positive values leave the Details
            // defaults untouched.
            if(ad.getDuration() > 0) details.durationMs = Math.round(ad.getDuration() * 1000);
            if(ad.getVastMediaWidth() > 0) details.width = ad.getVastMediaWidth();
            if(ad.getVastMediaHeight() > 0) details.height = ad.getVastMediaHeight();
            AdPodInfo podInfo = ad.getAdPodInfo();
            if(podInfo != null) {
                details.adIndex = podInfo.getAdPosition();
                details.totalAds = podInfo.getTotalAds();
            }
        }

        return dorisAdEvent;
    }

    /**
     * Overwrites type, provider and stream id on every event, including ones whose details were
     * filled elsewhere.
     */
    private void dispatchAdEvent(DorisAdEvent event) {
        event.details.adType = DorisAdEvent.AdType.IMA_DAI;
        event.details.adProvider = DorisAdEvent.AdProvider.IMA;
        event.details.streamId = getStreamId();
        adHandler.handleAdEvent(event);
    }

    private void initStreamId() {
        streamId = streamManager == null ? null : streamManager.getStreamId();
    }

    private String getStreamId() {
        if(streamId == null) {
            initStreamId();
        }
        return streamId;
    }

    private String getAdEventString(AdEvent event) {
        StringBuilder sb = new StringBuilder("AdEvent{");
        Ad ad = event == null ? null : event.getAd();
        if(ad != null) {
            AdPodInfo podInfo = ad.getAdPodInfo();
            sb.append("adId=").append(ad.getAdId());
            sb.append(", eventType=").append(event.getType());
            sb.append(", contentType=").append(ad.getContentType());
            sb.append(", durationMs=").append(ad.getDuration());
            sb.append(", width=").append(ad.getWidth());
            sb.append(", height=").append(ad.getHeight());
            sb.append(", adIndex=").append(podInfo == null ? -1 : podInfo.getAdPosition());
            sb.append(", totalAds=").append(podInfo == null ? -1 : podInfo.getTotalAds());
        }
        sb.append("}");
        return sb.toString();
    }

}
