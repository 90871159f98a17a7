/*
 * Static helpers that connect MediaTailor ad data to the player's ad model. Pritenix is
 * initialised only when its settings change, using the single static config shared by the whole
 * process. Integer log levels are mapped to the enums of two SDKs, with OFF as the fallback. The
 * "companion_about_this_ad" extension XML is parsed into an icon builder through one XPath helper,
 * and ad data is formatted as log text.
 */
package com.alletec.doris.ext.mediatailor.ssai;

import android.text.TextUtils;

import androidx.media3.common.util.Log;

import com.amazon.mediatailorsdk.AdData;
import com.amazon.mediatailorsdk.AdData.Extension;
import com.amazon.mediatailorsdk.AdData.TrackingEvent;
import com.alletec.doris.common.ad.sdk.AdvertBreakClip.ClickFallbackImage;
import com.alletec.doris.common.ad.sdk.AdvertBuilders.ClickFallbackImageBuilder;
import com.alletec.doris.common.ad.sdk.AdvertBuilders.ClickThroughBuilder;
import com.alletec.doris.common.ad.sdk.AdvertBuilders.VastIconBuilder;
import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.entity.AmtSsaiProperties;

import io.pritenix.sdk.Config;
import io.pritenix.sdk.Pritenix;
import io.pritenix.sdk.logs.LogLevel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExoDorisAmtSsaiUtil {

  private static final String TAG = ExoDorisAmtSsaiUtil.class.getSimpleName();

  /**
   * Last config passed to Pritenix init; it is static, so it is shared by every caller in the
   * process.
   */
  private static Config currentDzConfig;

  private ExoDorisAmtSsaiUtil() {
  }

  /**
   * The integer log level is converted with getDzLogLevel, so a value matching no entry
   * initialises Pritenix with OFF.
   */
  static void maybeInitPritenix(AmtSsaiProperties ssaiProps) {
    maybeInitPritenix(ssaiProps.getDzConfigId(), ssaiProps.isProduction(), getDzLogLevel(ssaiProps.getDzLogLevel()));
  }

  /**
   * A null or empty config id does nothing, so any earlier init and its stored config stay in
   * place.
   */
  static void maybeInitPritenix(String dzConfigId, boolean isProduction, LogLevel logLevel) {
    if (!TextUtils.isEmpty(dzConfigId)) {
      // Pritenix is initialised again only when the config id, production flag or log level
      // differs from the last init, so repeated calls with the same settings are no-ops.
      if (currentDzConfig == null || !dzConfigId.equals(currentDzConfig.getConfigurationId()) || isProduction != currentDzConfig.isProduction() || logLevel != currentDzConfig.getLogLevel()) {
        currentDzConfig = new Config.Builder(dzConfigId).isProduction(isProduction).logLevel(logLevel).build();
        Pritenix.INSTANCE.init(currentDzConfig);
      }
    }
  }

  /**
   * Linear search comparing each entry's getLevel with the argument; the first match wins, and an
   * unmatched value gives OFF instead of null.
   */
  public static LogLevel getDzLogLevel(int logLevel) {
    for (LogLevel level : LogLevel.getEntries()) {
      if (logLevel == level.getLevel()) {
        return level;
      }
    }
    return LogLevel.OFF;
  }

  /**
   * Same search as getDzLogLevel, but over the MediaTailor SDK's own LogLevel enum.
   */
  public static com.amazon.mediatailorsdk.logs.LogLevel getMtLogLevel(int logLevel) {
    for (com.amazon.mediatailorsdk.logs.LogLevel level : com.amazon.mediatailorsdk.logs.LogLevel.getEntries()) {
      if (logLevel == level.getLevel()) {
        return level;
      }
    }
    return com.amazon.mediatailorsdk.logs.LogLevel.OFF;
  }

  /**
   * Always returns a builder: it is empty when there is no matching extension or it has no
   * content. If parsing fails partway, the error is logged and the builder keeps whatever fields
   * were already set. Any fallback images read before the failure are still used.
   */
  public static VastIconBuilder getAdChoice(AdData adData) {
    VastIconBuilder iconBuilder = new VastIconBuilder();
    Extension adChoicesExtension = getAdChoiceExtension(adData);

    if (adChoicesExtension != null && adChoicesExtension.getContent() != null) {
      List<ClickFallbackImage> iconImages = new ArrayList<>();

      try {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
          // Rejecting DOCTYPE declarations makes a document that contains one fail in parse, which
          // the outer catch logs.
          dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
          // The platform parser does not support this feature
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // getBytes uses the platform default charset to encode the extension text for the parser.
        Document document = dBuilder.parse(new ByteArrayInputStream(adChoicesExtension.getContent().getBytes()));

        XPathFactory xPathFactory = XPathFactory.newInstance();

        Element element = document.getDocumentElement();

        // Every path is relative to the root element. A missing attribute or child comes back from
        // evaluate as an empty string, not null.
        iconBuilder.setWidth(AdUtil.getInt(evaluate("@width", xPathFactory, element)))
                .setHeight(AdUtil.getInt(evaluate("@height", xPathFactory, element)))
                .setxPosition(evaluate("@xPosition", xPathFactory, element))
                .setyPosition(evaluate("@yPosition", xPathFactory, element))
                .setAltText(evaluate("@altText", xPathFactory, element))
                .setDurationMs(AdUtil.hmsToMs(evaluate("@duration", xPathFactory, element), 0L))
                .setOffsetMs(AdUtil.hmsToMs(evaluate("@offset", xPathFactory, element), 0L))
                .setResourceUrl(evaluate("StaticResource", xPathFactory, element))
                .setClickThrough(new ClickThroughBuilder()
                        .setClickThroughUrl(evaluate("IconClicks/IconClickThrough", xPathFactory, element)));

        // Selects every fallback image node so that each one can be read relative to itself in the
        // loop below.
        NodeList fallbackNodeList = (NodeList) xPathFactory.newXPath().evaluate("IconClicks/IconClickFallbackImages/IconClickFallbackImage", element, XPathConstants.NODESET);
        for (int i = 0; i < fallbackNodeList.getLength(); i++) {
          Node node = fallbackNodeList.item(i);
          iconImages.add(new ClickFallbackImageBuilder()
                  .setWidth(AdUtil.getInt(evaluate("@width", xPathFactory, node)))
                  .setHeight(AdUtil.getInt(evaluate("@height", xPathFactory, node)))
                  .setAltText(evaluate("AltText", xPathFactory, node))
                  .setCreativeType(evaluate("StaticResource/@creativeType", xPathFactory, node))
                  .setResourceUrl(evaluate("StaticResource", xPathFactory, node)).build()
          );
        }
      } catch (Exception e) {
        Log.e(TAG, "Fail to parse ad choices fallback images [" + adChoicesExtension.getContent() + "]", e);
      }
      // Largest image (by area) first
      Collections.sort(iconImages, (first, second) -> (second.width * second.height) - (first.width * first.height));
      // Only the first image after sorting is kept, or null if none was parsed. For example,
      // 100x50 (area 5000) comes before 60x60 (area 3600). Collections.sort is stable, so images
      // with equal areas keep their document order.
      return iconBuilder.setClickFallbackImage(new ClickFallbackImageBuilder(iconImages.isEmpty() ? null : iconImages.get(0)));
    }

    return iconBuilder;
  }

  /**
   * Returns the first extension whose type matches case-insensitively. Returns null when the array
   * is null or nothing matches.
   */
  private static Extension getAdChoiceExtension(AdData adData) {
    Extension[] extensions = adData.getExtensions();
    if (extensions != null) {
      for (Extension extension : extensions) {
        if ("companion_about_this_ad".equalsIgnoreCase(extension.getType())) {
          return extension;
        }
      }
    }
    return null;
  }

  /**
   * A new XPath is created for each call, and the result is the string value of the first matching
   * node, or "" when nothing matches. Evaluation errors are logged and also return "", so callers
   * cannot tell a missing value from a failed one.
   */
  private static String evaluate(String xpathStr, XPathFactory xPathFactory, Node node) {
    try {
      return xPathFactory.newXPath().evaluate(xpathStr, node);
    } catch (Exception e) {
      Log.e(TAG, "Fail to evaluate xpath expression [" + xpathStr + "]", e);
      return "";
    }
  }

  /**
   * One-line summary for logs. Times are shown in seconds through getTimeSec, so absent or -1
   * values print as -1.0.
   */
  public static String toText(AdData adData) {
    return "AdData" +
            "{id=" + adData.getAdId() +
            ", idx=" + adData.getAvailAdIndex() +
            ' ' + "of" + ' ' + adData.getAvailAdCount() +
            ", play=" + adData.getPlayCount() +
            ", start=" + getTimeSec(adData.getStart()) +
            ", dur=" + getTimeSec(adData.getDuration()) +
            ", availStart=" + getTimeSec(adData.getAvailStart()) +
            ", availDur=" + getTimeSec(adData.getAvailDuration()) +
            ", offset=" + getTimeSec(adData.getInAvailStartOffset()) +
            ", skipOffset=" + getTimeSec(adData.getSkipOffset()) +
            ", clickable=" + (adData.getVideoClickThrough() != null) +
            "}";
  }

  /**
   * Tracking is rendered as the event count followed by each event type, with '?' appended to
   * types that have no beacon URLs. For example, a start event with beacons and a complete event
   * without them give "[2, start, complete?]". Null events give "[]".
   */
  public static String toDetail(AdData adData) {
    StringBuilder tracking = new StringBuilder("[");
    if (adData.getTrackingEvents() != null) {
      tracking.append(adData.getTrackingEvents().length);
      for (TrackingEvent event : adData.getTrackingEvents()) {
        tracking.append(", ").append(event.getEventType());
        String[] beaconUrls = event.getBeaconUrls();
        if (beaconUrls == null || beaconUrls.length == 0) {
          tracking.append('?');
        }
      }
    }
    tracking.append("]");
    return toText(adData) + ", tracking=" + tracking;
  }

  /**
   * Null and -1 both mean absent and give -1; any other value is rounded to milliseconds, e.g. 2.5
   * becomes 2500.
   */
  public static long getTimeMs(Double timeSec) {
    return timeSec != null && timeSec != -1D ? Math.round(timeSec * 1000D) : -1;
  }

  public static float getTimeSec(Double timeSec) {
    long timeMs = getTimeMs(timeSec);
    // Rounding to milliseconds first limits the result to three decimals, e.g. 1.23456 becomes
    // 1235 ms and then 1.235f.
    return timeMs == -1 ? -1f : timeMs / 1000f;
  }

}
