/*
 * Builds the launcher screen: a button to the tabs screen, the downloads fragment and a receiver
 * that opens a new tab. The fragment is added only on first creation, because the fragment manager
 * restores it after a recreation. onResume and onPause turn its refreshing on and off through the
 * tag that setfDownloadsTag records, so that tag must be set before the first resume. The receiver
 * lives from onCreate to onDestroy. Purchases go through PlayBilling, and two static helpers open
 * a store page and check whether a package is installed.
 */
package com.zalnorio.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.android.vending.billing.PlayBilling;
import com.zalnorio.R;
import com.zalnorio.tabs.Tab;
import com.zalnorio.tabs.TabsActivity;
import com.zalnorio.tabs.TabsManager;

/**
 * The launcher: the downloads screen, a Tabs control and the purchase offers.
 */
public class Home extends FragmentActivity {

    public static String packageNameToInstall;
    public static boolean isAdShowenNewLogic;
    private String fDownloadsTag;

    private final BroadcastReceiver addNewTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tab tab = new Tab();
            TabsManager.getTabs().add(tab);
            // The new tab becomes current right away, whether or not it is saved.
            TabsManager.setCurrentTab(tab);
            // In private mode the new tab stays only in memory and is gone the next time tabs are
            // loaded from preferences.
            if (!getSharedPreferences("dm_preferences", MODE_PRIVATE).getBoolean("privateMode", false)) {
                TabsManager.saveTabsToPreferences(Home.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        findViewById(R.id.tabsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, TabsActivity.class));
            }
        });
        // A recreated activity gets its fragment back from the saved state, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.downloadsContainer, FragmentDownloads.getInstance(), "downloads").commit();
        }
        // Receives broadcasts with the action addNewTabReceiver for as long as the activity
        // exists.
        registerReceiver(addNewTabReceiver, new IntentFilter("addNewTabReceiver"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((FragmentDownloads) getSupportFragmentManager().findFragmentByTag(fDownloadsTag)).setRefreshable(true);
    }

    @Override
    protected void onPause() {
        ((FragmentDownloads) getSupportFragmentManager().findFragmentByTag(fDownloadsTag)).setRefreshable(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(addNewTabReceiver);
        super.onDestroy();
    }

    public void setfDownloadsTag(String fDownloadsTag) {
        this.fDownloadsTag = fDownloadsTag;
    }

    public void showPaymentOptionsDialog() {
        String[] products = {getString(R.string.product_type_upgrade), getString(R.string.product_type_subscribe)};
        new AlertDialog.Builder(this).setItems(products, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the list index, so 0 is the upgrade and 1 the subscription, as ordered
                // in products.
                if (which == 0) {
                    upgradeButttonClicked();
                } else {
                    subscribeButttonClicked();
                }
            }
        }).show();
    }

    public void upgradeButttonClicked() {
        PlayBilling.purchase(this, "upgrade");
    }

    public void subscribeButttonClicked() {
        PlayBilling.purchase(this, "subscription");
    }

    /**
     * Opens the store page of another app, naming where the offer was taken.
     */
    public static void showOtherMindgeekApp(Context context, String pkg, String source) {
        // The referrer value is URL-encoded (%3D is '='), so source menu sends utm_source=menu
        // inside the referrer parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + pkg + "&referrer=utm_source%3D" + source));
        // NEW_TASK lets callers pass a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean appInstalled(Context context, String pkg) {
        try {
            // Only the lookup matters here: a package that isn't present throws
            // NameNotFoundException, which the catch turns into false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
