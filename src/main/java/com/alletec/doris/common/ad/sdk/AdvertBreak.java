package com.alletec.doris.common.ad.sdk;

import com.alletec.doris.common.ad.util.AdUtil;

/**
 * An ad break at a playhead position, holding its adverts in play order. Made by
 * {@link AdvertBuilders.BreakBuilder}.
 */
public class AdvertBreak {
    /** The start playhead in ms as a decimal string, e.g. "30000". */
    public final String uid;
    public final AdvertBreakClip[] adverts;
    public final long startMs;
    public final long durationMs;

    AdvertBreak(long startMs, long durationMs, AdvertBreakClip[] adverts) {
        this.uid = String.valueOf(startMs);
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.adverts = adverts;
    }

    /** True while any of its adverts is still to be watched. */
    public boolean isActive() {
        for (AdvertBreakClip advert : adverts) {
            if (advert.isActive())
                return true;
        }
        return false;
    }

    public String toText() {
        return "Break{uid=" + uid
                + ", start=" + AdUtil.msToS(startMs)
                + ", dur=" + AdUtil.msToS(durationMs)
                + ", ads=" + adverts.length
                + ", active=" + isActive() + '}';
    }
}
