/*
 * Stand-in for Google Play billing, which can't be reached here. Every purchase answers unpaid and
 * nothing is ever owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

public class PlayBilling {

    public static boolean purchase(Activity activity, String productType) {
        Log.i("PlayBilling", "purchase of " + productType + ": unpaid");
        return isPurchased();
    }

    public static boolean isPurchased() {
        return false;
    }
}
