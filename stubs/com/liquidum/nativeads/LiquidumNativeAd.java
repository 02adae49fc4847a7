/*
 * Stand-in for the Liquidum native ads SDK, which no registry serves here. There is no ad server:
 * a load reports no fill, unless a test has handed the loader an ad with setTestAd.
 */
package com.liquidum.nativeads;

import android.util.Log;

public class LiquidumNativeAd {

    private final String name;
    private final String callToAction;
    private final String icon;
    private final String uri;

    public LiquidumNativeAd(String name, String callToAction, String icon, String uri) {
        this.name = name;
        this.callToAction = callToAction;
        this.icon = icon;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIcon() {
        return icon;
    }

    public String getUri() {
        return uri;
    }

    public void reportImpressionEvent() {
        Log.i("LiquidumNativeAd", "impression " + name);
    }

    public void reportClickEvent() {
        Log.i("LiquidumNativeAd", "click " + name);
    }
}
