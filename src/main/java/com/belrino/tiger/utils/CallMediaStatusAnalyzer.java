/*
 * Rates call media quality across one call. Each getNetworkStatus parses "key=value" lines,
 * smooths fcur and losspct with the previous smoothed values, classifies the result against
 * thresholds, and adds the raw values and the state's ordinal to running totals. The mean getters
 * divide by fetchCount, so they need at least one non-null stats string first; with none, the
 * float division yields NaN.
 */
package com.belrino.tiger.utils;

import com.belrino.tiger.api.HSCall;

public class CallMediaStatusAnalyzer {

    private int fetchCount = 0;
    private int totalRates = 0;
    private float lastFcur = 0, lastLossPct = 0;
    private float totalFcur = 0, totalLossPct = 0;

    public float getMeanFcur() {
        // Uses the same 0.02 scale that getNetworkStatus applies to fcur before comparing it with
        // thresholds.
        float fcurValue = totalFcur * 0.02f / fetchCount;
        return fcurValue;
    }

    public float getMeanLossPct() {
        float lossPctValue = totalLossPct / 10 / fetchCount;
        return lossPctValue;
    }

    public float getMeanRate() {

        float mrate;
        if (fetchCount == 1) {
            float fcur = lastFcur * 0.02f;
            float losspct = lastLossPct / 10;
            HSCall.NetworkState state = HSCall.NetworkState.GOOD;

            if (fcur > 5 || losspct > 8) {
                state = HSCall.NetworkState.POOR;
            } else if (fcur > 2 || losspct > 3) {
                state = HSCall.NetworkState.WEAK;
            }

            // With one sample, the state is recomputed from the last smoothed values; the ordinal
            // is scaled so that 1 gives 2.5 and 2 gives 5.0.
            mrate = state.ordinal() / 2.0f * 5;

        } else {
            // Averages the stored ordinals on the same scale; for example, ordinals summing to 3
            // over 4 fetches give 3 / 4 / 2 * 5 = 1.875.
            mrate = totalRates / (float) fetchCount / 2.0f * 5;
        }

        return mrate;
    }

    public HSCall.NetworkState getNetworkStatus(String mediaQualityStats) {

        if (mediaQualityStats == null) {
            return HSCall.NetworkState.GOOD;
        }

        fetchCount ++;

        HSCall.NetworkState result = HSCall.NetworkState.GOOD;
        String[] sptl = mediaQualityStats.split("\n");
        float fcurcal = 0, lossPctcal = 0;

        for (String value : sptl) {
            // The limit of 2 keeps any further "=" in the value; a matching key must have an
            // integer value, or parseInt throws.
            String[] t = value.split("\\=", 2);
            if ("fcur".equals(t[0].trim())) {
                fcurcal = Integer.parseInt(t[1].trim());
            } else if ("losspct".equals(t[0].trim())) {
                lossPctcal = Integer.parseInt(t[1].trim());
            }
        }

        // Equal-weight smoothing, starting from 0. Raw fcur 300 then 500 gives 150 then 325, which
        // scale to 3.0 (WEAK, above 2) and 6.5 (POOR, above 5).
        float fcur = lastFcur * 0.5f + fcurcal * 0.5f;
        float losspct = lastLossPct * 0.5f + lossPctcal * 0.5f;
        lastFcur = fcur; lastLossPct = losspct;
        // The totals add the raw values, not the smoothed ones.
        totalFcur += fcurcal;
        totalLossPct += lossPctcal;
        fcur = fcur * 0.02f;
        losspct = losspct / 10;

        if (fcur > 5 || losspct > 8) {
            result = HSCall.NetworkState.POOR;
        } else if (fcur > 2 || losspct > 3) {
            result = HSCall.NetworkState.WEAK;
        }

        totalRates += result.ordinal();

        return result;
    }
}
