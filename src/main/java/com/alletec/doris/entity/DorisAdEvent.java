/*
 * Holds one ad notification: an Event kind plus a mutable Details bag that producers fill with
 * whatever applies. Numeric detail fields start at -1 to mean unset. Details.toString prints only
 * one field group, chosen in order: markers, then error, then ad fields. AdMarkers trims the
 * ad-group arrays to the given group count before they are exposed.
 */
package com.alletec.doris.entity;

import androidx.annotation.NonNull;

import java.util.Arrays;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DorisAdEvent {

    public Event event = Event.UNKNOWN;
    public Details details = new Details();

    // The event gets a fresh Details whose numeric fields are all -1 and whose references are
    // null, so callers fill in only what the event needs.
    public static DorisAdEvent of(Event event) {
        DorisAdEvent instance = new DorisAdEvent();
        instance.event = event;
        return instance;
    }

    @NonNull
    @Override
    public String toString() {
        return "DorisAdEvent{" +
                "type=" + event +
                ", details=" + details +
                '}';
    }

    public enum Event {
        AD_MARKERS_CHANGED,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_STARTED,
        AD_FIRST_QUARTILE,
        AD_MIDPOINT,
        AD_THIRD_QUARTILE,
        AD_ENDED,
        AD_LOADING,
        AD_LOADED,
        AD_PAUSED,
        AD_RESUMED,
        AD_SKIPPED,
        AD_CLICKED,
        AD_TAPPED,
        AD_POST_ROLL_SKIPPED,
        REQUIRE_AD_TAG_PARAMETERS,
        ERROR,
        UNKNOWN
    }

    public enum AdType {
        IMA_CSAI,
        IMA_CSAI_LIVE,
        IMA_DAI,
        YO_SSAI,
        AMT_SSAI,
        CAST_AD,
    }

    public enum AdPosition {
        PREROLL,
        MIDROLL,
        POSTROLL
    }

    // Each constant carries a display name in providerName, set once by the constructor.
    public enum AdProvider {
        IMA("Google IMA SDK"),
        YO_SPACE("VelnoDex SDK"),
        MEDIA_TAILOR("MediaTailor SDK");

        public final String providerName;

        AdProvider(String name) {
            providerName = name;
        }
    }

    public static class Details {

        public AdType adType;
        public AdProvider adProvider;

        public String eventType;
        public String adId;
        public String description;
        public String title;
        public String adSystem;
        public String contentType;
        /**
         * -1 marks an unset value. toString relies on this for positionMs, but prints the other
         * numbers as-is.
         */
        public long durationMs = -1;
        public long positionMs = -1;
        public int width = -1;
        public int height = -1;
        public int adIndex = -1;
        public int totalAds = -1;
        public int podIndex = -1;
        public String adUniversalId;
        public String adUniversalIdRegistry;
        public String creativeId;
        public Exception error;
        public AdMarkers adMarkers;
        public AdPosition podPosition;

        public String streamId;

        @NonNull
        @Override
        public String toString() {
            // adType is always printed, even when null.
            StringBuilder sb = new StringBuilder("Details{")
                    .append("adType=").append(adType);

            if (eventType != null) {
                sb.append(", eventType=").append(eventType);
            }
            if (streamId != null) {
                sb.append(", streamId=").append(streamId);
            }
            // Only the first non-null of adMarkers, error and adId gets its group printed. An
            // event that has both markers and an error therefore shows only the markers.
            if (adMarkers != null) {
                sb.append(", adMarkers=").append(adMarkers);
            } else if (error != null) {
                sb.append(", error=").append(error.getMessage());
            } else if (adId != null) {
                sb.append(", adId=").append(adId)
                        .append(", contentType=").append(contentType)
                        .append(", durationMs=").append(durationMs)
                        .append(", width=").append(width)
                        .append(", height=").append(height)
                        .append(", adIndex=").append(adIndex)
                        .append(", totalAds=").append(totalAds);
            }

            // This check is independent of the group chosen above, so a position appears alongside
            // any of them.
            if (positionMs != -1) {
                sb.append(", positionMs=").append(positionMs);
            }

            return sb.append("}").toString();
        }
    }

    public static class AdMarkers {
        public final long[] adGroupTimesMs;
        public final boolean[] playedAdGroups;

        /**
         * Whether to copy depends only on adGroupTimesMs.length. For example, with 8 slots and
         * adGroupCount 3, both arrays are cut to 3 elements. When the count equals the length, the
         * caller's arrays are kept by reference, so later writes to them show through. A count
         * above the length pads with 0 and false.
         */
        public AdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount) {
            boolean copy = adGroupCount != adGroupTimesMs.length;
            this.adGroupTimesMs = copy ? Arrays.copyOf(adGroupTimesMs, adGroupCount) : adGroupTimesMs;
            this.playedAdGroups = copy ? Arrays.copyOf(playedAdGroups, adGroupCount) : playedAdGroups;
        }

        @Override
        public String toString() {
            return "AdMarkers{" +
                    "adGroupTimesMs=" + Arrays.toString(adGroupTimesMs) +
                    ", playedAdGroups=" + Arrays.toString(playedAdGroups) +
                    '}';
        }
    }
}
