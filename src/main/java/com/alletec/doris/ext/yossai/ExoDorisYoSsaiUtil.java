package com.alletec.doris.ext.yossai;

import android.text.TextUtils;

import com.alletec.doris.common.ad.sdk.AdvertBreakClip;
import com.alletec.doris.common.ad.sdk.AdvertBuilders;
import com.alletec.doris.common.ad.util.AdUtil;
import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.IconClickFallbackImage;
import com.velnodex.admanagement.IndustryIcon;
import com.velnodex.admanagement.Resource;
import com.velnodex.admanagement.VASTProperty;
import com.velnodex.admanagement.XmlNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class. Retrieve AdChoice configuration from yo-volution ad breaks.
 */
public class ExoDorisYoSsaiUtil {

    /**
     * Static helpers only, so the constructor is private to prevent instances.
     */
    private ExoDorisYoSsaiUtil() {
        // empty
    }

    /**
     * Search for the industry icon representing the ad-choices. That should be the Google why this ad.
     *
     * @param ad ad
     * @return ad-choices icon
     */
    public static IndustryIcon getAdChoicesIcon(final Advert ad) {
        // The program name is matched without regard to case. The first matching icon wins, even
        // if later icons also match.
        final List<IndustryIcon> icons = ad == null ? null : ad.getIndustryIcons();
        if (icons != null && !icons.isEmpty()) {
            for (final IndustryIcon icon : icons) {
                final String programName = getProperty("program", icon);
                if ("GoogleWhyThisAd".equalsIgnoreCase(programName)) {
                    return icon;
                }
            }

            // No icon is tagged with the GoogleWhyThisAd program, so the first icon is used
            // instead. A null advert or an empty icon list gives null.
            return icons.get(0);
        }

        return null;
    }

    /**
     * Convert the yo-volution VAST <code>IndustryIcon</code> into our <code>AdvertBreakClip.VastIcon</code>.
     *
     * @param vastIcon  vast industry icon
     * @param ad        advert to get backup icon if none can be found on the <code>vastIcon</code>
     * @return internal ad-choice object
     */
    public static AdvertBreakClip.VastIcon convertAdChoices(final IndustryIcon vastIcon, final Advert ad) {
        if (vastIcon == null) {
            return null;
        } else {
            final List<AdvertBreakClip.ClickFallbackImage> fallbacks = new ArrayList<>();
            convertFallbackImages(vastIcon, fallbacks);
            // The advert's extension XML is read only when the icon itself gave no usable fallback
            // image. Icon data always takes precedence.
            if (fallbacks.isEmpty()) {
                convertFallbackImages(ad, fallbacks);
            }

            // Sort to use the image with largest area as defaults.
            Collections.sort(fallbacks, (a, b) -> (b.width * b.height) - (a.width * a.height));

            // The fallback with the largest area is passed on. For example, 300x250 (75000) sorts
            // ahead of 120x60 (7200). Null is passed when there are no fallbacks at all.
            return new AdvertBreakClip.VastIcon(
                    AdUtil.getInt(getProperty("width", vastIcon)),
                    AdUtil.getInt(getProperty("height", vastIcon)),
                    getProperty("xPosition", vastIcon),
                    getProperty("yPosition", vastIcon),
                    getProperty("altText", vastIcon),
                    AdUtil.hmsToMs(getProperty("duration", vastIcon), 0L),
                    AdUtil.hmsToMs(getProperty("offset", vastIcon), 0L),
                    getResourceUrl(vastIcon.getResource(Resource.ResourceType.STATIC)),
                    new AdvertBreakClip.ClickThrough(vastIcon.getClickThroughUrl(), null, null),
                    fallbacks.isEmpty() ? null : fallbacks.get(0)
            );
        }
    }

    /**
     * Process and fill the <code>IconClickFallbackImage</code> list.
     *
     * @param vastIcon vast industry icon
     * @param target   holder of fallback image
     */
    private static void convertFallbackImages(final IndustryIcon vastIcon, final List<AdvertBreakClip.ClickFallbackImage> target) {
        for (final IconClickFallbackImage fbImg : vastIcon.getClickFallbackImages()) {
            final String altText = fbImg.getAltText();
            final Resource resource = fbImg.getResource();
            final String resourceUrl = getResourceUrl(resource);
            // An image is dropped only when it has neither alt text nor a static URL. An image
            // with just alt text is still kept.
            if (TextUtils.isEmpty(altText) && TextUtils.isEmpty(resourceUrl)) {
                continue;
            }

            target.add(new AdvertBreakClip.ClickFallbackImage(
                    AdUtil.getInt(getProperty("width", fbImg)),
                    AdUtil.getInt(getProperty("height", fbImg)),
                    altText,
                    resource == null ? null : resource.getCreativeType(),
                    resourceUrl
            ));
        }
    }

    /**
     * Use advert extension XML to get fallback images.
     *
     * @param ad        advert
     * @param target    holder of fallback image
     */
    private static void convertFallbackImages(final Advert ad, final List<AdvertBreakClip.ClickFallbackImage> target) {
        final XmlNode extensions = ad.getExtensions();
        if (extensions == null || extensions.getChildren().isEmpty()) {
            return;
        }

        XmlNode iconClickFallbackImages = null;
        // Only the first extension whose type is IconClickFallbackImages (any case) is searched.
        for (final XmlNode extension : extensions.getChildren()) {
            final String type = extension.getAttribute("type");
            if ("IconClickFallbackImages".equalsIgnoreCase(type)) {
                iconClickFallbackImages = extension;
                break;
            }
        }

        if (iconClickFallbackImages == null) {
            return;
        }

        XmlNode googleWhyThisAds = null;
        // Within that extension, only the first GoogleWhyThisAd program node is used.
        for (final XmlNode gwtAd : iconClickFallbackImages.getChildren()) {
            final String programName = gwtAd.getAttribute("program");
            if ("GoogleWhyThisAd".equalsIgnoreCase(programName)) {
                googleWhyThisAds = gwtAd;
                break;
            }
        }

        if (googleWhyThisAds == null) {
            return;
        }

        // Each child describes one image. Child node names are matched case-sensitively, and
        // unknown nodes are ignored. Width and height come from the image node's attributes.
        for (final XmlNode singleImg : googleWhyThisAds.getChildren()) {
            final AdvertBuilders.ClickFallbackImageBuilder builder = new AdvertBuilders.ClickFallbackImageBuilder();
            for (final XmlNode infoNode : singleImg.getChildren()) {
                final String name = infoNode.getName();
                switch (name) {
                    case "AltText":
                        builder.setAltText(infoNode.getInnerText());
                        break;
                    case "StaticResource":
                        builder.setCreativeType(infoNode.getAttribute("creativeType"))
                                .setResourceUrl(infoNode.getInnerText());
                        break;
                    default:
                }
            }

            final AdvertBreakClip.ClickFallbackImage fbImg = builder
                    .setWidth(AdUtil.getInt(singleImg.getAttribute("width")))
                    .setHeight(AdUtil.getInt(singleImg.getAttribute("height")))
                    .build();
            // The builder may return null. Those entries are skipped rather than added.
            if (fbImg != null) {
                target.add(fbImg);
            }
        }
    }

    private static String getProperty(final String key, final IndustryIcon icon) {
        final VASTProperty property = icon.getProperty(key);
        return property == null ? null : property.getValue();
    }

    private static String getProperty(final String key, final IconClickFallbackImage icon) {
        final VASTProperty property = icon.getProperty(key);
        return property == null ? null : property.getValue();
    }

    private static String getResourceUrl(final Resource resource) {
        // Only STATIC resources yield a URL. A null resource or any other resource type gives
        // null.
        return resource == null || resource.getResourceType() != Resource.ResourceType.STATIC ? null : resource.getStringData();
    }

    /**
     * Print the details of a list of ad breaks including the ad breaks itself and their ads inside.
     *
     * @param adBreaks list of ad breaks.
     * @return debug friendly string representation.
     */
    public static String toString(final List<AdBreak> adBreaks) {
        final StringBuilder sb = new StringBuilder("Breaks{");
        final int size = adBreaks.size();
        final int printBreakCount = 2;
        final int minSize = Math.min(printBreakCount, size);

        sb.append("count=").append(size);

        // Print the first (up to) 2 breaks in detail.
        for (int i = 0; i < minSize; i++) {
            sb.append(", ").append(toString(adBreaks.get(i)));
        }

        // When there are more than 4 breaks, only summarize the ones between the first 2 and last 2.
        if (size > printBreakCount * 2) {
            sb.append(", ...... ignore ").append(size - printBreakCount * 2).append(" breaks [");
            for (int i = printBreakCount; i < size - printBreakCount; i++) {
                final AdBreak adBreak = adBreaks.get(i);
                // The first summarised entry has no leading comma.
                sb.append(i == printBreakCount ? "(" : ", (")
                        .append(AdUtil.msToS(adBreak.getStart()))
                        .append(", ")
                        .append(AdUtil.msToS(adBreak.getDuration()))
                        .append(")");
            }
            sb.append("] ......");
        }

        // Using max() stops the first two breaks from being printed again when there are fewer
        // than four. With 3 breaks, indices 0 and 1 are printed first, and this loop starts at
        // max(2, 1) = 2. With 6 breaks, indices 0 and 1 are printed, 2 and 3 are summarised, and
        // this loop prints 4 and 5.
        final int startPrintIndex = Math.max(printBreakCount, size - printBreakCount);
        for (int i = startPrintIndex; i < size; i++) {
            sb.append(", ").append(toString(adBreaks.get(i)));
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * Print details of an ad break with all ad information.
     *
     * @param theBreak ad break.
     * @return debug friendly string representation.
     */
    public static String toString(final AdBreak theBreak) {
        // A null break prints as an empty string, not "null".
        if (theBreak == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        final List<Advert> adverts = theBreak.getAdverts();

        sb.append("Break{");
        sb.append("id=").append(theBreak.getIdentifier());
        sb.append(", dur=").append(AdUtil.msToS(theBreak.getDuration()));
        sb.append(", start=").append(AdUtil.msToS(theBreak.getStart()));
        sb.append(", pos=").append(theBreak.getPosition());
        sb.append(", active=").append(theBreak.isActive());

        sb.append(", ads=").append(adverts.size());
        for (final Advert ad : adverts) {
            sb.append(", ").append(toString(ad));
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * Print details of an advert.
     *
     * @param ad advert.
     * @return debug friendly string representation.
     */
    public static String toString(final Advert ad) {
        return "Ad{" +
                "id=" + ad.getIdentifier() +
                ", dur=" + AdUtil.msToS(ad.getDuration()) +
                ", start=" + AdUtil.msToS(ad.getStart()) +
                ", active=" + ad.isActive() +
                ", seq=" + ad.getSequence() +
                "}";
    }

    /**
     * Convert a stream format constant into its name.
     *
     * @param format stream format.
     * @return human readable string of the stream format.
     */
    public static String toString(final int format) {
        // Any value outside 0..3 is reported as OTHER.
        switch (format) {
            case 0:
                return "DASH";
            case 1:
                return "SMOOTH";
            case 2:
                return "HLS";
            case 3:
                return "RTSP";
            default:
                return "OTHER";
        }
    }
}
