/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves here. It shows no banner: the
 * ad view is an empty view that takes requests and listeners and loads nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
