/*
 * Copies each cue point's start time and played flag into two parallel arrays of the list's
 * length, entry i coming from cue point i in list order. An empty list gives empty arrays.
 */
package com.alletec.doris.ext.imadai.entity;

import com.google.ads.interactivemedia.v3.api.CuePoint;

import java.util.List;

/** The ad breaks of an IMA DAI stream, from its stream manager's cue points. */
public class AdInfo {
    private final long[] adGroupTimesMs;
    private final boolean[] playedAdGroups;

    public AdInfo(List<CuePoint> cuePoints) {
        int count = cuePoints.size();
        adGroupTimesMs = new long[count];
        playedAdGroups = new boolean[count];
        for (int i = 0; i < count; i++) {
            adGroupTimesMs[i] = cuePoints.get(i).getStartTimeMs();
            // Index i of both arrays refers to the same cue point, so the arrays must be read
            // together.
            playedAdGroups[i] = cuePoints.get(i).isPlayed();
        }
    }

    public long[] getAdGroupTimesMs() {
        return adGroupTimesMs;
    }

    public boolean[] getPlayedAdGroups() {
        return playedAdGroups;
    }
}
