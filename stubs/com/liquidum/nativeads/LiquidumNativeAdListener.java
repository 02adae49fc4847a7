/*
 * Stand-in for the Liquidum native ads SDK, which no registry serves here. There is no ad server:
 * a load reports no fill, unless a test has handed the loader an ad with setTestAd.
 */
package com.liquidum.nativeads;

public interface LiquidumNativeAdListener {
    void onAdLoaded(LiquidumNativeAd liquidumNativeAd);

    void onAdFailedToLoad(Exception exception);
}
