/*
 * Sets up process-wide state when the app starts and offers static helpers that read it. onCreate
 * stores the instance that the static size helpers use, so those helpers work only after onCreate
 * has run. It then builds the analytics tracker, loads the tag container from a raw resource,
 * restores the saved tabs and starts watching activities for the session lock.
 */
package com.zalnorio;

import android.app.Application;
import android.os.StrictMode;

import com.android.vending.billing.PlayBilling;
import com.google.android.gms.analytics.Tracker;
import com.zalnorio.tabs.TabsManager;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.SessionActivity;

public class DMApplication extends Application {

    private static DMApplication instance;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Lets playFile hand a file:// URI to another app, which a target of N or later refuses.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        tracker = new Tracker();
        GTMUtils.loadContainer(getResources().openRawResource(R.raw.gtm_default_container));
        TabsManager.loadTabsFromPreferences(this);
        SessionActivity.watch(this);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public static boolean isPremium() {
        return PlayBilling.isPurchased();
    }

    /**
     * Height in px of a 50dp banner.
     */
    public static int getAdMargin() {
        // The cast drops the fraction: density 2.0 gives 100 px, 1.5 gives 75 and 1.33 gives 66.
        return (int) (50 * instance.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return instance.getResources().getDisplayMetrics().widthPixels;
    }
}
