/*
 * Stand-in for the MoPub native ads SDK, which no registry serves here. It places no ad: every
 * call is accepted and getAdView gives null, so ad rows keep their placeholder content.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MoPubStreamAdPlacer {

    public MoPubStreamAdPlacer(Context context, MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
    }

    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
    }

    public void setItemCount(int itemCount) {
    }

    public void loadAds(String adUnitId) {
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    public void placeAdsInRange(int startPosition, int endPosition) {
    }

    public View getAdView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void destroy() {
    }
}
