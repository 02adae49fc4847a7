/*
 * Stand-in for the Liquidum native ads SDK, which no registry serves here. There is no ad server:
 * a load reports no fill, unless a test has handed the loader an ad with setTestAd.
 */
package com.liquidum.nativeads;

import android.content.Context;

public class LiquidumNativeAdsLoader {

    private static LiquidumNativeAd testAd;
    private LiquidumNativeAdListener listener;

    public static LiquidumNativeAdsLoader with(Context context) {
        return new LiquidumNativeAdsLoader();
    }

    public static void setTestAd(LiquidumNativeAd ad) {
        testAd = ad;
    }

    public void setZoneId(int zoneId) {
    }

    public void setListener(LiquidumNativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (testAd != null) {
            listener.onAdLoaded(testAd);
        } else {
            listener.onAdFailedToLoad(new Exception("no fill"));
        }
    }
}
