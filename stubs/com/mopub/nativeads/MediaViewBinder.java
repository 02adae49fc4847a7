/*
 * Stand-in for the MoPub native ads SDK, which no registry serves here. It places no ad: every
 * call is accepted and getAdView gives null, so ad rows keep their placeholder content.
 */
package com.mopub.nativeads;

public class MediaViewBinder {

    public static class Builder {

        public Builder(int layoutId) {
        }

        public Builder mediaLayoutId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public MediaViewBinder build() {
            return new MediaViewBinder();
        }
    }
}
