/*
 * Stand-in for the MoPub native ads SDK, which no registry serves here. It places no ad: every
 * call is accepted and getAdView gives null, so ad rows keep their placeholder content.
 */
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {

    public MoPubVideoNativeAdRenderer(MediaViewBinder mediaViewBinder) {
    }
}
