/*
 * Stand-in for the MoPub native ads SDK, which no registry serves here. It places no ad: every
 * call is accepted and getAdView gives null, so ad rows keep their placeholder content.
 */
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset {
        TEXT, MAIN_IMAGE, CALL_TO_ACTION_TEXT
    }

    public static class Builder {

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
