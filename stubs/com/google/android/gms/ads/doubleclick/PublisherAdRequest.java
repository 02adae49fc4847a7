/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves here. It shows no banner: the
 * ad view is an empty view that takes requests and listeners and loads nothing.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
