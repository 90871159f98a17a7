/*
 * Holds one advert of a break. All its fields are final except active, which starts true and
 * changes only through setActive; AdvertBreak.isActive asks each of its adverts for this flag. The
 * nested VastIcon, ClickFallbackImage and ClickThrough hold the ad-choices icon, the icon's
 * fallback image and the click URLs. An icon can carry its own ClickThrough and
 * ClickFallbackImage. Adverts are made by the package's builders, and the nested types have public
 * constructors.
 */
package com.alletec.doris.common.ad.sdk;

import androidx.annotation.Nullable;

/**
 * One advert of an {@link AdvertBreak}: where it plays, what it shows, and whether it is still to
 * be watched. Made by {@link AdvertBuilders.BreakClipBuilder}.
 */
public class AdvertBreakClip {
    /** The break's start playhead and the advert's sequence, e.g. "30000/1". */
    public final String uid;
    public final String adId;
    public final String title;
    public final String adSystem;
    public final String creativeId;
    public final int sequence;
    public final long breakMs;
    /**
     * Offset of the advert from the break's start; it is 0 when the builder never sets it.
     */
    public final long startInBreakMs;
    public final long durationMs;
    /**
     * BreakClipBuilder leaves this at -1 when setSkipOffsetMs is never called.
     */
    public final long skipOffsetMs;
    @Nullable public final VastIcon adChoices;
    @Nullable public final ClickThrough clickThrough;
    /**
     * The only mutable state: true from construction, so a freshly built advert counts as still to
     * be watched.
     */
    private boolean active = true;

    /**
     * Package-private, so only code in this package, such as BreakClipBuilder, can make adverts.
     */
    AdvertBreakClip(String adId, String title, String adSystem, String creativeId, int sequence,
                    long breakMs, long startInBreakMs, long durationMs, long skipOffsetMs,
                    @Nullable VastIcon adChoices, @Nullable ClickThrough clickThrough) {
        // Two adverts of one break differ in uid only by sequence, so equal sequences give equal
        // uids; the builder leaves sequence at 0, so an unsequenced advert of a break at 10000 ms
        // gets "10000/0".
        this.uid = breakMs + "/" + sequence;
        this.adId = adId;
        this.title = title;
        this.adSystem = adSystem;
        this.creativeId = creativeId;
        this.sequence = sequence;
        this.breakMs = breakMs;
        this.startInBreakMs = startInBreakMs;
        this.durationMs = durationMs;
        this.skipOffsetMs = skipOffsetMs;
        this.adChoices = adChoices;
        this.clickThrough = clickThrough;
    }

    /** True while the advert is still to be watched. */
    public boolean isActive() {
        return active;
    }

    /**
     * Once every advert of a break has been set to false, AdvertBreak.isActive returns false for
     * that break.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** The ad-choices icon of a VAST advert. */
    public static class VastIcon {
        public final int width;
        public final int height;
        public final String xPosition;
        public final String yPosition;
        public final String altText;
        public final long durationMs;
        public final long offsetMs;
        public final String resourceUrl;
        /**
         * Both are null when the icon builder had no such part or that part's builder returned
         * null.
         */
        @Nullable public final ClickThrough clickThrough;
        @Nullable public final ClickFallbackImage clickFallbackImage;

        public VastIcon(int width, int height, String xPosition, String yPosition, String altText,
                        long durationMs, long offsetMs, String resourceUrl,
                        @Nullable ClickThrough clickThrough, @Nullable ClickFallbackImage clickFallbackImage) {
            this.width = width;
            this.height = height;
            this.xPosition = xPosition;
            this.yPosition = yPosition;
            this.altText = altText;
            this.durationMs = durationMs;
            this.offsetMs = offsetMs;
            this.resourceUrl = resourceUrl;
            this.clickThrough = clickThrough;
            this.clickFallbackImage = clickFallbackImage;
        }
    }

    /** The image shown when an icon's click-through can't be opened. */
    public static class ClickFallbackImage {
        public final int width;
        public final int height;
        public final String altText;
        public final String creativeType;
        public final String resourceUrl;

        public ClickFallbackImage(int width, int height, String altText, String creativeType, String resourceUrl) {
            this.width = width;
            this.height = height;
            this.altText = altText;
            this.creativeType = creativeType;
            this.resourceUrl = resourceUrl;
        }
    }

    /** VAST video clicks: the click-through URL, its tracking URLs and custom click URLs. */
    public static class ClickThrough {
        public final String clickThroughUrl;
        /**
         * Both arrays may be null; ClickThroughBuilder always passes null for both, so only direct
         * construction fills them.
         */
        @Nullable public final String[] clickTrackingUrls;
        @Nullable public final String[] customClickUrls;

        public ClickThrough(String clickThroughUrl, @Nullable String[] clickTrackingUrls, @Nullable String[] customClickUrls) {
            this.clickThroughUrl = clickThroughUrl;
            this.clickTrackingUrls = clickTrackingUrls;
            this.customClickUrls = customClickUrls;
        }
    }
}
