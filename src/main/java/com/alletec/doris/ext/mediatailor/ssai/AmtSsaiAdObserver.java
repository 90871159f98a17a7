/*
 * Bridges MediaTailor ad callbacks, player timeline changes and AdvertSessionManager updates into
 * DorisAdEvent dispatches, overlay UI updates and ad marker updates. setupAdSession prepares a
 * fresh AmtSsaiSessionAdapter, after which onSessionPrepared attaches the SDK manager and forwards
 * it to the adapter. Ad callbacks drive handleAdEvent, which tracks the open break through
 * curBreakPlayheadMs and the current ad through curAd, showing the overlay on break start and
 * hiding it on break end. lastAdPlayheadMs acts as a high-water mark so stale onNewAd calls for
 * ads already reached are dropped. release undoes the listener registrations and state.
 */
package com.alletec.doris.ext.mediatailor.ssai;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.amazon.mediatailorsdk.AdData;
import com.amazon.mediatailorsdk.AdObserver;
import com.amazon.mediatailorsdk.AdTrackingEvent;
import com.alletec.doris.common.ad.sdk.AdvertBreakClip;
import com.alletec.doris.common.ad.sdk.AdvertSession;
import com.alletec.doris.common.ad.sdk.AdvertSessionManager;
import com.alletec.doris.common.ad.ui.DorisAdOverlayView;
import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.entity.DorisAdEvent;

public class AmtSsaiAdObserver extends AdObserver implements Player.Listener, AdvertSessionManager.EventListener {

    private static final String TAG = "AmtSsaiAdObserver";

    private final boolean disableIconOnTv;
    private final ExoDorisAmtSsaiPlayer player;
    private final DorisAdOverlayView adOverlayView;

    /**
     * Set only by onSessionPrepared; null before that and after release.
     */
    private @Nullable AdvertSessionManager sdkManager;
    private @Nullable AmtSsaiSessionAdapter sessionAdapter;
    /**
     * Details of the current ad; events dispatched without AdData reuse this object, so it must be
     * set before break and ad start events go out.
     */
    private @Nullable DorisAdEvent.Details curAd;
    private @Nullable AdvertBreakClip.VastIcon curAdChoices;
    /**
     * C.TIME_UNSET means no break is open; any other value is the avail start of the open break.
     */
    private long curBreakPlayheadMs;
    /**
     * Highest ad playhead reached so far; C.TIME_UNSET lies below any real playhead, so the first
     * onNewAd is always accepted.
     */
    private long lastAdPlayheadMs;

    public AmtSsaiAdObserver(boolean disableIconOnTv, ExoDorisAmtSsaiPlayer player, DorisAdOverlayView adOverlayView) {
        this.disableIconOnTv = disableIconOnTv;
        this.player = player;
        this.adOverlayView = adOverlayView;
    }

    /**
     * Removing before adding keeps the player from holding this listener twice when setup runs
     * again. The SDK event listener is detached here and attached again in onSessionPrepared,
     * which only forwards to an adapter if this ran first.
     */
    void setupAdSession() {
        player.removeListener(this);
        player.addListener(this);

        if(sdkManager != null) {
            sdkManager.removeEventListener(this);
        }

        if(sessionAdapter != null) {
            sessionAdapter.reset();
        }
        sessionAdapter = new AmtSsaiSessionAdapter(player);
        setOverlayEnabled(false);
    }

    void release() {
        resetAdState();
        lastAdPlayheadMs = C.TIME_UNSET;
        player.removeListener(this);

        if(sdkManager != null) {
            sdkManager.removeEventListener(this);
            sdkManager = null;
        }

        if(sessionAdapter != null) {
            sessionAdapter.reset();
            sessionAdapter = null;
        }
        setOverlayEnabled(false);
    }

    /**
     * Clears per-session ad state and the playhead mark before switching to the new manager, so
     * events from the old session cannot leak into the new one.
     */
    void onSessionPrepared(AdvertSessionManager sdkManager) {
        resetAdState();
        lastAdPlayheadMs = C.TIME_UNSET;

        if(this.sdkManager != null) {
            this.sdkManager.removeEventListener(this);
        }
        this.sdkManager = sdkManager;

        sdkManager.addEventListener(this);

        if(sessionAdapter != null) {
            sessionAdapter.onSessionPrepared(sdkManager);
        }
    }

    @Nullable AdvertBreakClip.VastIcon getAdChoices() {
        return curAdChoices;
    }

    String getTimelineString() {
        return sdkManager == null ? "-" : sdkManager.getSession().getTimelineString();
    }

    // AdObserver

    @Override
    public void onNewAd(AdData adData) {
        Log.d(TAG, "observer onNewAd, " + ExoDorisAmtSsaiUtil.toText(adData) + ", " + getTimelineString());

        long adStartPlayheadMs = ExoDorisAmtSsaiUtil.getTimeMs(adData.getAvailStart());
        // onAdStart sets the mark one past the ad start, so a repeated onNewAd for that avail is
        // dropped: an ad starting at 60000 ms sets 60001, and availStart 60000 is then ignored.
        if(sessionAdapter == null || lastAdPlayheadMs > adStartPlayheadMs) {
            Log.d(TAG, String.format("ignore outdated onNewAd, ad play-head (%.3f vs %.3f)", AdUtil.msToS(adStartPlayheadMs), AdUtil.msToS(lastAdPlayheadMs)));
            return;
        }

        if(adStartPlayheadMs > lastAdPlayheadMs) {
            lastAdPlayheadMs = adStartPlayheadMs;
        }
        sessionAdapter.onNewAd(adData);
    }

    @Override
    public void onAdLoad(AdData adData) {
    }

    @Override
    public void onAdStart(AdData adData, double adTime, double adDuration) {
        Log.d(TAG, "observer onAdStart, " + ExoDorisAmtSsaiUtil.toDetail(adData) + ", " + getTimelineString());

        long adStartPlayheadMs = ExoDorisAmtSsaiUtil.getTimeMs(adData.getStart());
        if(adStartPlayheadMs >= lastAdPlayheadMs) {
            lastAdPlayheadMs = adStartPlayheadMs + 1;
        }

        handleAdEvent(true, true, adData);

        // A skip offset of -1 is passed whenever the player reports dynamic updates; otherwise the
        // SDK offset is converted to milliseconds.
        long skipOffsetMs = player.isDynamicUpdate() ? -1L : ExoDorisAmtSsaiUtil.getTimeMs(adData.getSkipOffset());
        String learnMoreUrl = adData.getVideoClickThrough();
        adOverlayView.setSkipOffset(ExoDorisAmtSsaiUtil.getTimeMs(adData.getDuration()), skipOffsetMs);
        adOverlayView.setAdChoicesIcon(disableIconOnTv ? null : getAdChoices());
        adOverlayView.showLearnMoreText(!TextUtils.isEmpty(learnMoreUrl) && !Util.isTv(adOverlayView.getContext()));

        if(sessionAdapter != null) {
            sessionAdapter.onAdStart(adData);
        }
    }

    @Override
    public void onAdTrackingEvent(AdData adData, AdTrackingEvent event) {
        Log.d(TAG, "observer onAdTrackingEvent, " + event + ", " + ExoDorisAmtSsaiUtil.toText(adData) + ", " + getTimelineString());

        // Quartiles pass null AdData, so they carry curAd, which handleAdEvent has just refreshed
        // if the ad start was missed.
        switch (event) {
            case LOADED:
                dispatchAdEvent(DorisAdEvent.Event.AD_LOADED, adData);
                break;
            case FIRST_QUARTILE:
                handleAdEvent(true, true, adData);
                dispatchAdEvent(DorisAdEvent.Event.AD_FIRST_QUARTILE, null);
                break;
            case MID_POINT:
                handleAdEvent(true, true, adData);
                dispatchAdEvent(DorisAdEvent.Event.AD_MIDPOINT, null);
                break;
            case THIRD_QUARTILE:
                handleAdEvent(true, true, adData);
                dispatchAdEvent(DorisAdEvent.Event.AD_THIRD_QUARTILE, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdProgress(AdData adData, double adTime, double adDuration) {
    }

    @Override
    public void onAdClick(AdData adData) {
        Log.d(TAG, "observer onAdClick, " + ExoDorisAmtSsaiUtil.toText(adData));
    }

    @Override
    public void onAdEnd(AdData adData) {
        Log.d(TAG, "observer onAdEnd, " + ExoDorisAmtSsaiUtil.toText(adData) + ", " + getTimelineString());

        // Example: an ad at 60 s lasting 15 s moves the mark to 75000 ms.
        long adEndPlayheadMs = ExoDorisAmtSsaiUtil.getTimeMs(adData.getStart() + adData.getDuration());
        if(adEndPlayheadMs > lastAdPlayheadMs) {
            lastAdPlayheadMs = adEndPlayheadMs;
        }
        // With 3 ads in the avail, index 1 gives 3 > 2, so the break stays open and only AD_ENDED
        // is sent; index 2 gives 3 > 3 false, so AD_BREAK_ENDED follows.
        boolean hasNext = adData.getAvailAdCount() > adData.getAvailAdIndex() + 1;
        handleAdEvent(hasNext, false, adData);
        adOverlayView.showLearnMoreText(false);

        if(sessionAdapter != null) {
            sessionAdapter.onAdEnd(adData);
        }
    }

    @Override
    public void onAdBeaconResponse(AdData adData, AdData.TrackingEvent trackingEvent, String url, int statusCode) {

    }

    // Player.Listener

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if(sessionAdapter != null) {
            sessionAdapter.onTimelineChanged(timeline);
        }
    }

    // EventListener

    @Override
    public void onAdPositionUpdate(long positionMs, AdvertSession.AdvertInfo info, AdvertSession session) {
        // time left of the current ad
        long timeLeftMs = Math.max(0, info.advert.durationMs - positionMs);
        adOverlayView.updateAdsProgress(info.adIndexInBreak, info.adCountInBreak, timeLeftMs);
    }

    @Override
    public void onAdvertMarkersUpdate(AdvertSession.AdvertMarkers markers, AdvertSession session) {
        // Markers are sent without a stream id, unlike the IMA path.
        player.getAdHandler().setExtraAdGroupMarkers(null, DorisAdEvent.AdType.AMT_SSAI, markers.breakTimesMs, markers.breakStates);
    }

    /**
     * Null AdData means the event reuses curAd; if that is also null, the details from
     * DorisAdEvent.of are left in place.
     */
    public DorisAdEvent dispatchAdEvent(DorisAdEvent.Event eventType, @Nullable AdData adData) {
        DorisAdEvent event = DorisAdEvent.of(eventType);
        DorisAdEvent.Details details = adData == null ? curAd : getAdEventDetail(adData);
        if(details != null) {
            event.details = details;
        }
        player.getAdHandler().handleAdEvent(event);
        return event;
    }

    private void setOverlayEnabled(boolean enabled) {
        adOverlayView.setOverlayEnabled(enabled);
        if(enabled) {
            adOverlayView.show();
        } else {
            adOverlayView.hide();
        }
    }

    private void resetAdState() {
        curAd = null;
        curBreakPlayheadMs = C.TIME_UNSET;
        curAdChoices = null;
    }

    /**
     * Emits break start, ad change and break end in that order. curAd is updated before the
     * dispatches that reuse it, and is left unchanged when an ad ends, so AD_ENDED and
     * AD_BREAK_ENDED still carry the ending ad's details.
     */
    private void handleAdEvent(boolean adStatus, boolean linearStatus, AdData adData) {
        String adId = linearStatus ? adData.getAdId() : null;
        // True when no break is open and one is requested, or a break is open and closing is
        // requested.
        boolean adStatusChanged = (curBreakPlayheadMs == C.TIME_UNSET) == adStatus;
        boolean linearStatusChanged = !Util.areEqual(curAd == null ? null : curAd.adId, adId);

        if (adStatusChanged && adStatus) {
            curBreakPlayheadMs = ExoDorisAmtSsaiUtil.getTimeMs(adData.getAvailStart());
            curAd = getAdEventDetail(adData);
            dispatchAdEvent(DorisAdEvent.Event.AD_BREAK_STARTED, null);
            setOverlayEnabled(true);
        }

        if (linearStatusChanged) {
            if(adId != null) {
                curAd = getAdEventDetail(adData);
                curAdChoices = ExoDorisAmtSsaiUtil.getAdChoice(adData).build();
            }
            dispatchAdEvent(adId == null ? DorisAdEvent.Event.AD_ENDED : DorisAdEvent.Event.AD_STARTED, null);
        }

        if (adStatusChanged && !adStatus) {
            dispatchAdEvent(DorisAdEvent.Event.AD_BREAK_ENDED, null);
            // State is reset only after the break end has been dispatched, since that dispatch
            // reads curAd.
            resetAdState();
            setOverlayEnabled(false);
            // The seek handler is notified last, once the overlay is hidden and state cleared.
            player.getSeekHandler().onAdvertBreakEnd();
        }
    }

    private DorisAdEvent.Details getAdEventDetail(AdData adData) {
        DorisAdEvent.Details details = new DorisAdEvent.Details();
        details.adType = DorisAdEvent.AdType.AMT_SSAI;
        details.adProvider = DorisAdEvent.AdProvider.MEDIA_TAILOR;

        if(adData != null) {
            if(sessionAdapter != null) {
                // Pod position and index are left at their defaults when no session adapter
                // exists.
                details.podPosition = sessionAdapter.getPodPosition(adData);
                details.podIndex = sessionAdapter.getBreakIndex(adData);
            }
            details.adId = adData.getAdId();
            details.adIndex = adData.getAvailAdIndex() + 1; // doris adIndex start at 1
            details.durationMs = ExoDorisAmtSsaiUtil.getTimeMs(adData.getDuration());
            details.title = adData.getAdTitle();
            details.adSystem = adData.getAdSystem();
            details.creativeId = adData.getCreativeId();
        }
        return details;
    }

}
