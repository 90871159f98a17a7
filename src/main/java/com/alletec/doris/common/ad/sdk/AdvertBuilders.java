/*
 * Builders for AdvertBreak, AdvertBreakClip and their VAST parts. Each extends SingleUse, and
 * every setter and build() first calls check(), so any call after build() fails checkState. Child
 * builders are consumed in two ways: BreakBuilder.appendBreakClip builds its clip at once, while
 * BreakClipBuilder and VastIconBuilder keep their child builders and build them only inside their
 * own build(). Several build() methods return null when a key field is empty: a break with no
 * clips, a click-through or icon with no URL, or a fallback image with neither alt text nor URL.
 * That null is stored in the parent as an absent part.
 */
package com.alletec.doris.common.ad.sdk;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Assertions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builders of breaks, adverts and their parts. Each builder is single use: any call after
 * build() fails. build() returns null where there is nothing to show.
 */
public final class AdvertBuilders {

    /**
     * Never instantiated; it only groups the builder classes.
     */
    private AdvertBuilders() {
    }

    /**
     * Carries the built flag that makes each builder usable for exactly one build().
     */
    abstract static class SingleUse {
        private boolean buildCalled;

        void check() {
            // Fails with IllegalStateException from media3's checkState once build() has run.
            Assertions.checkState(!buildCalled);
        }

        void markBuilt() {
            // markBuilt checks before setting the flag, so a second build() throws instead of
            // building again.
            check();
            buildCalled = true;
        }
    }

    public static class BreakBuilder extends SingleUse {
        private final List<AdvertBreakClip> clips;
        private long startMs;
        private long durationMs;

        public BreakBuilder(int totalAds) {
            // totalAds only sizes the initial list and does not limit how many clips are appended;
            // Math.max keeps a negative count from making the ArrayList constructor throw
            // IllegalArgumentException.
            clips = new ArrayList<>(Math.max(0, totalAds));
        }

        /** Starts from a copy of the given break, to add adverts to it. */
        public BreakBuilder(AdvertBreak advertBreak) {
            // The array is copied into a new list, so appending does not write into the source
            // break's array; the advert objects themselves are shared, so setActive on one shows
            // in both breaks.
            clips = new ArrayList<>(Arrays.asList(advertBreak.adverts));
            startMs = advertBreak.startMs;
            durationMs = advertBreak.durationMs;
        }

        public BreakBuilder appendBreakClip(BreakClipBuilder clip) {
            check();
            // This consumes the clip builder, so appending the same builder twice throws on the
            // second build(); BreakClipBuilder.build never returns null, so no null clip is added.
            clips.add(clip.build());
            return this;
        }

        public BreakBuilder setStartMs(long startMs) {
            check();
            this.startMs = startMs;
            return this;
        }

        public BreakBuilder setDurationMs(long durationMs) {
            check();
            this.durationMs = durationMs;
            return this;
        }

        /** Null for a break without adverts. */
        @Nullable
        public AdvertBreak build() {
            markBuilt();
            // startMs and durationMs stay 0 unless set. For example, BreakBuilder(1) with one
            // appended clip gives a break with one advert, while the same builder with none
            // appended gives null.
            return clips.isEmpty() ? null : new AdvertBreak(startMs, durationMs, clips.toArray(new AdvertBreakClip[0]));
        }
    }

    public static class BreakClipBuilder extends SingleUse {
        private String adId;
        private String title;
        private String adSystem;
        private String creativeId;
        private int sequence;
        private long breakMs;
        private long startInBreakMs;
        private long durationMs;
        /**
         * -1 until setSkipOffsetMs is called, so a clip built without that call carries -1.
         */
        private long skipOffsetMs = -1;
        /**
         * Kept as builders and built only in build(), so a builder handed here is consumed when
         * this clip is built, not when it is set.
         */
        private VastIconBuilder adChoices;
        private ClickThroughBuilder clickThrough;

        public BreakClipBuilder setAdId(String adId) {
            check();
            this.adId = adId;
            return this;
        }

        public BreakClipBuilder setTitle(String title) {
            check();
            this.title = title;
            return this;
        }

        public BreakClipBuilder setAdSystem(String adSystem) {
            check();
            this.adSystem = adSystem;
            return this;
        }

        public BreakClipBuilder setCreativeId(String creativeId) {
            check();
            this.creativeId = creativeId;
            return this;
        }

        public BreakClipBuilder setSequence(int sequence) {
            check();
            this.sequence = sequence;
            return this;
        }

        public BreakClipBuilder setBreakMs(long breakMs) {
            check();
            this.breakMs = breakMs;
            return this;
        }

        public BreakClipBuilder setStartInBreakMs(long startInBreakMs) {
            check();
            this.startInBreakMs = startInBreakMs;
            return this;
        }

        public BreakClipBuilder setDurationMs(long durationMs) {
            check();
            this.durationMs = durationMs;
            return this;
        }

        public BreakClipBuilder setSkipOffsetMs(long skipOffsetMs) {
            check();
            this.skipOffsetMs = skipOffsetMs;
            return this;
        }

        public BreakClipBuilder setAdChoices(VastIconBuilder adChoices) {
            check();
            this.adChoices = adChoices;
            return this;
        }

        public BreakClipBuilder setClickThrough(ClickThroughBuilder clickThrough) {
            check();
            this.clickThrough = clickThrough;
            return this;
        }

        public AdvertBreakClip build() {
            markBuilt();
            // A VastIconBuilder without a resource URL, or a ClickThroughBuilder without a URL,
            // yields null here, so the advert has no icon or no click-through.
            return new AdvertBreakClip(adId, title, adSystem, creativeId, sequence, breakMs,
                    startInBreakMs, durationMs, skipOffsetMs,
                    adChoices == null ? null : adChoices.build(),
                    clickThrough == null ? null : clickThrough.build());
        }
    }

    public static class ClickThroughBuilder extends SingleUse {
        private String clickThroughUrl;

        public ClickThroughBuilder setClickThroughUrl(String clickThroughUrl) {
            check();
            this.clickThroughUrl = clickThroughUrl;
            return this;
        }

        /** Null without a URL. */
        @Nullable
        public AdvertBreakClip.ClickThrough build() {
            markBuilt();
            // TextUtils.isEmpty is true for both null and "", so a builder whose URL was never set
            // gives null.
            return TextUtils.isEmpty(clickThroughUrl) ? null : new AdvertBreakClip.ClickThrough(clickThroughUrl, null, null);
        }
    }

    public static class VastIconBuilder extends SingleUse {
        private int width;
        private int height;
        private String xPosition;
        private String yPosition;
        private String altText;
        private long durationMs;
        private long offsetMs;
        private String resourceUrl;
        private ClickThroughBuilder clickThrough;
        private ClickFallbackImageBuilder clickFallbackImage;

        public VastIconBuilder setWidth(int width) {
            check();
            this.width = width;
            return this;
        }

        public VastIconBuilder setHeight(int height) {
            check();
            this.height = height;
            return this;
        }

        public VastIconBuilder setxPosition(String xPosition) {
            check();
            this.xPosition = xPosition;
            return this;
        }

        public VastIconBuilder setyPosition(String yPosition) {
            check();
            this.yPosition = yPosition;
            return this;
        }

        public VastIconBuilder setAltText(String altText) {
            check();
            this.altText = altText;
            return this;
        }

        public VastIconBuilder setDurationMs(long durationMs) {
            check();
            this.durationMs = durationMs;
            return this;
        }

        public VastIconBuilder setOffsetMs(long offsetMs) {
            check();
            this.offsetMs = offsetMs;
            return this;
        }

        public VastIconBuilder setResourceUrl(String resourceUrl) {
            check();
            this.resourceUrl = resourceUrl;
            return this;
        }

        public VastIconBuilder setClickThrough(ClickThroughBuilder clickThrough) {
            check();
            this.clickThrough = clickThrough;
            return this;
        }

        public VastIconBuilder setClickFallbackImage(ClickFallbackImageBuilder clickFallbackImage) {
            check();
            this.clickFallbackImage = clickFallbackImage;
            return this;
        }

        /** Null without an image URL: there is no icon to show. */
        @Nullable
        public AdvertBreakClip.VastIcon build() {
            markBuilt();
            // When resourceUrl is empty the nested builders are not built at all and stay usable;
            // otherwise each present child is built, and each may itself yield null.
            return TextUtils.isEmpty(resourceUrl) ? null : new AdvertBreakClip.VastIcon(width, height,
                    xPosition, yPosition, altText, durationMs, offsetMs, resourceUrl,
                    clickThrough == null ? null : clickThrough.build(),
                    clickFallbackImage == null ? null : clickFallbackImage.build());
        }
    }

    public static class ClickFallbackImageBuilder extends SingleUse {
        private int width;
        private int height;
        private String altText;
        private String creativeType;
        private String resourceUrl;

        /**
         * Needed because the copying constructor below would otherwise be the only one.
         */
        public ClickFallbackImageBuilder() {
        }

        /** Starts from the given image's values; a null image gives an empty builder. */
        public ClickFallbackImageBuilder(@Nullable AdvertBreakClip.ClickFallbackImage image) {
            // A null image leaves every field at its default, the same as the no-argument
            // constructor.
            if (image != null) {
                width = image.width;
                height = image.height;
                altText = image.altText;
                creativeType = image.creativeType;
                resourceUrl = image.resourceUrl;
            }
        }

        public ClickFallbackImageBuilder setWidth(int width) {
            check();
            this.width = width;
            return this;
        }

        public ClickFallbackImageBuilder setHeight(int height) {
            check();
            this.height = height;
            return this;
        }

        public ClickFallbackImageBuilder setAltText(String altText) {
            check();
            this.altText = altText;
            return this;
        }

        public ClickFallbackImageBuilder setCreativeType(String creativeType) {
            check();
            this.creativeType = creativeType;
            return this;
        }

        public ClickFallbackImageBuilder setResourceUrl(String resourceUrl) {
            check();
            this.resourceUrl = resourceUrl;
            return this;
        }

        /** Null when it has neither alt text nor an image URL. */
        @Nullable
        public AdvertBreakClip.ClickFallbackImage build() {
            markBuilt();
            // The image is dropped only when both are empty, so alt text "Ad" with no URL still
            // gives an image whose resourceUrl is null.
            return TextUtils.isEmpty(altText) && TextUtils.isEmpty(resourceUrl) ? null
                    : new AdvertBreakClip.ClickFallbackImage(width, height, altText, creativeType, resourceUrl);
        }
    }
}
