package com.alletec.doris.entity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

/**
 * Contains AmtSSAIProperties.
 */
public class AmtSsaiProperties implements Source.AdProperties {
    private final Uri adTrackingUri;
    @Nullable
    private final String dzConfigId;
    private final int dzLogLevel;
    private final int mtLogLevel;
    private final boolean isInitialized;
    private final boolean isProduction;

    /**
     * Package-private, so instances come from Builder.
     */
    AmtSsaiProperties(
            Uri adTrackingUri,
            @Nullable String dzConfigId,
            int dzLogLevel,
            int mtLogLevel,
            boolean isInitialized,
            boolean isProduction) {
        this.adTrackingUri = adTrackingUri;
        this.dzConfigId = dzConfigId;
        this.dzLogLevel = dzLogLevel;
        this.mtLogLevel = mtLogLevel;
        this.isInitialized = isInitialized;
        this.isProduction = isProduction;
    }

    public Uri getAdTrackingUri() {
        return adTrackingUri;
    }

    @Nullable
    public String getDzConfigId() {
        return dzConfigId;
    }

    public int getDzLogLevel() {
        return dzLogLevel;
    }

    public int getMtLogLevel() {
        return mtLogLevel;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isProduction() {
        return isProduction;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if(!(o instanceof AmtSsaiProperties)) {
            return false;
        }

        AmtSsaiProperties other = (AmtSsaiProperties)o;
    	// Equality covers all six fields. Keep hashCode in step when adding a field.
    	return Util.areEqual(adTrackingUri, other.adTrackingUri)
                && Util.areEqual(dzConfigId, other.dzConfigId)
                && dzLogLevel == other.dzLogLevel
                && mtLogLevel == other.mtLogLevel
                && isInitialized == other.isInitialized
                && isProduction == other.isProduction;
    }

    @Override
    public int hashCode() {
        // Null-checked because an instance built with isInitialized false can hold a null URI.
        int result = adTrackingUri == null ? 0 : adTrackingUri.hashCode();
        result = 31 * result + (dzConfigId == null ? 0 : dzConfigId.hashCode());
        result = 31 * result + dzLogLevel;
        result = 31 * result + mtLogLevel;
        result = 31 * result + (isInitialized ? 1 : 0);
        result = 31 * result + (isProduction ? 1 : 0);
        return result;
    }

    /**
     * A builder for {@link AmtSsaiProperties} instances.
     */
    public static class Builder {

        private String adTrackingUrl;
        private String dzConfigId;
        private int dzLogLevel;
        private int mtLogLevel;
        /**
         * Both flags default to true, so a URL is required unless setInitialized(false) is called.
         */
        private boolean isInitialized = true;
        private boolean isProduction = true;

        /**
         * The builder is single-use. Every setter and build() check this flag, so any call after
         * build() fails.
         */
        private boolean buildCalled;

        /**
         * Sets {@link AmtSsaiProperties#adTrackingUri}. The default value is {@code null}.
         *
         * @param adTrackingUrl The {@link AmtSsaiProperties#adTrackingUri}.
         * @return This builder, for convenience.
         */
        public Builder setAdTrackingUrl(String adTrackingUrl) {
            Assertions.checkState(!buildCalled);
            this.adTrackingUrl = adTrackingUrl;
            return this;
        }

        /**
         * Sets {@link AmtSsaiProperties#dzConfigId}. The default value is {@code null}.
         *
         * @param dzConfigId The {@link AmtSsaiProperties#dzConfigId}.
         * @return This builder, for convenience.
         */
        public Builder setDzConfigId(@Nullable String dzConfigId) {
            Assertions.checkState(!buildCalled);
            this.dzConfigId = dzConfigId;
            return this;
        }

        /**
         * Sets {@link AmtSsaiProperties#dzLogLevel}. The default value is {@code 0}.
         *
         * @param dzLogLevel The {@link AmtSsaiProperties#dzLogLevel}.
         * @return This builder, for convenience.
         */
        public Builder setDzLogLevel(int dzLogLevel) {
            Assertions.checkState(!buildCalled);
            this.dzLogLevel = dzLogLevel;
            return this;
        }

        /**
         * Sets {@link AmtSsaiProperties#mtLogLevel}. The default value is {@code 0}.
         *
         * @param mtLogLevel The {@link AmtSsaiProperties#mtLogLevel}.
         * @return This builder, for convenience.
         */
        public Builder setMtLogLevel(int mtLogLevel) {
            Assertions.checkState(!buildCalled);
            this.mtLogLevel = mtLogLevel;
            return this;
        }

        /**
         * Sets {@link AmtSsaiProperties#isInitialized}. The default value is {@code true}.
         *
         * @param isInitialized The {@link AmtSsaiProperties#isInitialized}.
         * @return This builder, for convenience.
         */
        public Builder setInitialized(boolean isInitialized) {
            Assertions.checkState(!buildCalled);
            this.isInitialized = isInitialized;
            return this;
        }

        /**
         * Sets {@link AmtSsaiProperties#isProduction}. The default value is {@code true}.
         *
         * @param isProduction The {@link AmtSsaiProperties#isProduction}.
         * @return This builder, for convenience.
         */
        public Builder setProduction(boolean isProduction) {
            Assertions.checkState(!buildCalled);
            this.isProduction = isProduction;
            return this;
        }

        /**
         * Returns a {@link AmtSsaiProperties} instance with the configured properties.
         */
        public AmtSsaiProperties build() {
            Assertions.checkState(!buildCalled);
            buildCalled = true;

            // An empty or null URL becomes a null URI instead of an empty Uri.
            Uri adTrackingUri = TextUtils.isEmpty(adTrackingUrl) ? null : Uri.parse(adTrackingUrl);
            // Returns null when isInitialized is true and no tracking URL was given. With
            // isInitialized false, a null URI is accepted, so callers must handle both a null
            // result and a null getAdTrackingUri().
            return !isInitialized || adTrackingUri != null ? new AmtSsaiProperties(
                    adTrackingUri,
                    dzConfigId,
                    dzLogLevel,
                    mtLogLevel,
                    isInitialized,
                    isProduction) : null;
        }
    }
}
