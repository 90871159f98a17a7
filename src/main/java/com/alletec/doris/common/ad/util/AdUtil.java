/*
 * Static helpers for ad playback: lenient string-to-number parsing, time-unit conversions,
 * HH:mm:ss formatting and parsing, and lookups of breaks and clips in AdvertBreak arrays. Lookups
 * by uid chain two steps: a search yields an index or INDEX_UNSET, then a bounds-checked getter
 * turns that index into the element or null. Null inputs along this path give INDEX_UNSET or null
 * rather than an exception. The class also renders breaks as text and opens a click-through URL.
 */
package com.alletec.doris.common.ad.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.alletec.doris.common.ad.sdk.AdvertBreak;
import com.alletec.doris.common.ad.sdk.AdvertBreakClip;

public class AdUtil {

    private static final String TAG = AdUtil.class.getSimpleName();

    /**
     * Sentinel values; INDEX_UNSET is negative, so the bounds-checked getters map it to null.
     */
    public static final long TIME_UNSET = -1L;
    public static final int INDEX_UNSET = -1;

    private AdUtil() {
    }

    /**
     * Any parse failure, null input included, returns the default.
     */
    public static long getLong(String str, long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long getLong(String str) {
        return getLong(str, 0);
    }

    /**
     * Same contract as getLong: a null or unparsable string yields the default.
     */
    public static int getInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getInt(String str) {
        return getInt(str, 0);
    }

    /**
     * Rounds the absolute value to whole seconds, splits it into h/m/s and prefixes "-" for
     * negative input. For example, -3723600 ms gives 3724 s, which is 1 h, 2 min and 4 s, printed
     * as "-01:02:04". Hours are not capped, so 100 hours prints as "100".
     */
    public static String msToHms(long ms) {
        long sec = Math.round(Math.abs(ms) / 1000.0);
        long hours = sec / 3600L;
        sec -= hours * 3600L;
        long min = sec / 60L;
        sec -= min * 60L;
        return String.format("%s%02d:%02d:%02d", ms < 0L ? "-" : "", hours, min, sec);
    }

    /**
     * Only the first three colon-separated fields are used, and any field getInt cannot parse
     * counts as 0. For example, "01:02:03" gives 3723 s, which is 3723000 ms.
     */
    public static long hmsToMs(String hms, long defVal) {
        if (TextUtils.isEmpty(hms))
            return defVal;
        String[] arr = hms.split(":");
        if (arr.length < 3) {
            Log.d(TAG, "Can't parse time [" + hms + "] as HH:mm:ss, use default value " + defVal);
            return defVal;
        }
        return secToMs((getInt(arr[0]) * 3600L) + (getInt(arr[1]) * 60L) + getInt(arr[2]));
    }

    /**
     * Rounds to the nearest whole unit instead of truncating.
     */
    public static long secToMs(double sec) {
        return Math.round(sec * 1000);
    }

    public static long secToUs(double sec) {
        return Math.round(sec * 1000000);
    }

    /**
     * Integer division truncates toward zero, so 1999 µs gives 1 ms.
     */
    public static long usToMs(long us) {
        return us / 1000;
    }

    /**
     * A thread without a looper gets null here, which never equals the main looper, so the result
     * is false.
     */
    public static boolean isInMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Linear search on exact uid equality, where the first match wins. A null uid or array skips
     * the loop and returns INDEX_UNSET.
     */
    public static int getBreakIndex(@Nullable String uid, AdvertBreak[] breaks) {
        int count = uid == null || breaks == null ? 0 : breaks.length;

        for (int i = 0; i < count; i++) {
            if (breaks[i].uid.equals(uid))
                return i;
        }

        return INDEX_UNSET;
    }

    public static AdvertBreak getAdBreak(int index, AdvertBreak[] breaks) {
        int count = breaks == null ? 0 : breaks.length;
        return index < 0 || index >= count ? null : breaks[index];
    }

    public static AdvertBreak getAdBreak(String breakUid, AdvertBreak[] breaks) {
        return getAdBreak(getBreakIndex(breakUid, breaks), breaks);
    }

    /**
     * Matches by prefix, so the first clip whose uid starts with clipUid wins, and an empty
     * clipUid matches clip 0.
     */
    public static int getAdIndex(@Nullable String clipUid, @Nullable AdvertBreak advertBreak) {
        int count = clipUid == null || advertBreak == null ? 0 : advertBreak.adverts.length;

        for (int i = 0; i < count; i++) {
            if (advertBreak.adverts[i].uid.startsWith(clipUid))
                return i;
        }

        return INDEX_UNSET;
    }

    /**
     * Check in range of [0, lastClipIndex], searching backwards.
     */
    public static int getAdIndex(int lastClipIndex, String id, AdvertBreak advertBreak) {
        // Compares adId rather than uid. The scan starts at min(clipsCount - 1, lastClipIndex), so
        // with 3 clips and lastClipIndex 5 it starts at 2, and the nearest match at or before that
        // index wins.
        if (lastClipIndex < 0 || TextUtils.isEmpty(id))
            return INDEX_UNSET;

        int clipsCount = advertBreak == null ? 0 : advertBreak.adverts.length;

        for (int i = Math.min(clipsCount - 1, lastClipIndex); i >= 0; i--) {
            if (id.equals(advertBreak.adverts[i].adId))
                return i;
        }

        return INDEX_UNSET;
    }

    public static AdvertBreakClip getBreakClip(int index, AdvertBreak advertBreak) {
        int count = advertBreak == null ? 0 : advertBreak.adverts.length;
        return index < 0 || index >= count ? null : advertBreak.adverts[index];
    }

    public static AdvertBreakClip getBreakClip(@Nullable String clipUid, @Nullable AdvertBreak advertBreak) {
        return getBreakClip(getAdIndex(clipUid, advertBreak), advertBreak);
    }

    public static String getBreakUid(@Nullable AdvertBreak advertBreak) {
        return advertBreak != null ? advertBreak.uid : null;
    }

    public static String getAdvertUid(@Nullable AdvertBreakClip clip) {
        return clip != null ? clip.uid : null;
    }

    /**
     * Produces text such as "Breaks{breakCount=2, <break>, <break>}", with each part from the
     * break's own toText.
     */
    public static String toText(AdvertBreak[] breaks) {
        int breaksCount = breaks == null ? 0 : breaks.length;
        StringBuilder sb = new StringBuilder("Breaks")
                .append("{breakCount=")
                .append(breaksCount);
        if (breaksCount > 0)
            for (AdvertBreak advertBreak : breaks)
                sb.append(", ").append(advertBreak.toText());
        return sb.append('}').toString();
    }

    /**
     * A null or empty URL does nothing. Otherwise a VIEW intent lets the system choose the
     * handling app.
     */
    public static void openClickThroughUrl(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    public static float msToS(long ms) {
        return (ms / 1000f);
    }
    /**
     * Multiplies in long arithmetic, which wraps for inputs above Long.MAX_VALUE / 1000.
     */
    public static long msToUs(long ms) {
        return (ms * 1000L);
    }
    public static float usToS(long us) {
        return (us / 1000000f);
    }
}
