package com.alletec.doris.entity;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains YoSSAIProperties.
 */
public class YoSsaiProperties implements Source.AdProperties {
    public enum YoVideoType {
        /**
         * No Ads available for asset represented by this {@link Source}
         */
        NONE,
        /**
         * Asset represented by this {@link Source} is a Live Stream WITHOUT DVR capability
         */
        LIVE,
        /**
         * Asset represented by this {@link Source} is a Live Stream WITH DVR capability
         */
        DVRLIVE,
        /**
         * Asset represented by this {@link Source} is Video on Demand
         */
        VOD
    }

    private final YoVideoType yoVideoType;
    private final boolean useProxiedInitialisation;
    private final Map<String, String> adManifestParams;

    YoSsaiProperties(
        YoVideoType yoVideoType,
        boolean useProxiedInitialisation,
        Map<String, String> adManifestParams) {

        this.yoVideoType = yoVideoType;
        this.useProxiedInitialisation = useProxiedInitialisation;
        // The builder's map is shared rather than copied. The builder rejects changes after
        // build(), so it cannot alter it through its own methods.
        this.adManifestParams = adManifestParams;
    }

    public YoVideoType getYoVideoType() {
        return yoVideoType;
    }

    public boolean isUseProxiedInitialisation() {
        return useProxiedInitialisation;
    }

    public String appendAdManifestParams(String url) {
        if (adManifestParams == null || adManifestParams.isEmpty()) {
            return url;
        }

        boolean containsSeparator = url.indexOf("?") > 0;
        StringBuilder accumulator = new StringBuilder(url);
        for (Map.Entry<String, String> entry : adManifestParams.entrySet()) {
            accumulator.append(containsSeparator ? '&' : '?')
                .append(entry.getKey()).append('=').append(entry.getValue());
            containsSeparator = true;
        }

        return accumulator.toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if(!(o instanceof YoSsaiProperties)) {
            return false;
        }

        YoSsaiProperties other = (YoSsaiProperties)o;
        // Equality and hashCode use only the video type and the proxied flag, so instances that
        // differ only in manifest params compare equal.
        return Util.areEqual(yoVideoType, other.yoVideoType)
                && useProxiedInitialisation == other.useProxiedInitialisation;
    }

    @Override
    public int hashCode() {
        int result = yoVideoType != null ? yoVideoType.hashCode() : 0;
        result = 31 * result + (useProxiedInitialisation ? 1 : 0);
        return result;
    }

    /**
     * A builder for {@link YoSsaiProperties} instances.
     */
    public static class Builder {

        private YoVideoType yoVideoType;
        private boolean useProxiedInitialisation;
        private final Map<String, String> adManifestParams = new HashMap<>();
        private boolean buildCalled;
        /**
         * Sets {@link YoSsaiProperties#yoVideoType}.
         *
         * @param yoVideoType The {@link YoSsaiProperties#yoVideoType}.
         * @return This builder, for convenience.
         */
        public Builder setYoVideoType(YoVideoType yoVideoType) {
            Assertions.checkState(!buildCalled);

            this.yoVideoType = yoVideoType;
            return this;
        }

        /**
         * Sets {@link YoSsaiProperties#useProxiedInitialisation}. The default value is {@code false}.
         *
         * @param useProxiedInitialisation The {@link YoSsaiProperties#useProxiedInitialisation}.
         * @return This builder, for convenience.
         */
        public Builder setUseProxiedInitialisation(boolean useProxiedInitialisation) {
            Assertions.checkState(!buildCalled);

            this.useProxiedInitialisation = useProxiedInitialisation;
            return this;
        }

        /**
         * Adds {@link String} to {@link YoSsaiProperties#adManifestParams}.
         *
         * @param param {@link String} containing param name which support to add.
         * @param value {@link String} containing param value for param name.
         * @return This builder, for convenience.
         */
        public Builder addAdManifestParam(String param, String value) {
            Assertions.checkState(!buildCalled);

            // Empty names and null values are dropped silently. An empty value is kept, and a
            // repeated name replaces the earlier value.
            if (!TextUtils.isEmpty(param) && value != null) {
                this.adManifestParams.put(param, value);
            }
            return this;
        }

        /**
         * Returns a {@link YoSsaiProperties} instance with the configured properties.
         */
        public YoSsaiProperties build() {
            Assertions.checkState(!buildCalled);
            buildCalled = true;

            // A null or NONE type yields null instead of an instance, so callers must handle null.
            return yoVideoType == null || yoVideoType == YoVideoType.NONE ? null :
                new YoSsaiProperties(yoVideoType, useProxiedInitialisation, adManifestParams);
        }
    }
}
