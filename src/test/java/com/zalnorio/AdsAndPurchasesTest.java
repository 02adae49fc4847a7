/*
 * Checks through the Home screen that ad slots and upgrade buttons follow the loaded configuration
 * and the stored preferences. The areas covered are the ad rows in the downloads list, the tabs
 * banner, the native ad slot and its click, the clear button's analytics line, the upgrade buttons
 * with their billing answers, and the VPN promo link. Each test calls loadConfig before startHome
 * so the config is in place when Home is created. It then asserts on views, on started intents or
 * on the last log line of a tag.
 */
package com.zalnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.liquidum.nativeads.LiquidumNativeAd;
import com.liquidum.nativeads.LiquidumNativeAdsLoader;
import com.zalnorio.tabs.TabsActivity;
import com.zalnorio.views.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class AdsAndPurchasesTest extends HomeTestBase {

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Returns the message of the newest log line under the tag; an empty list throws here because
     * get(-1) fails.
     */
    private String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void downloadAdRowsGoWhereSetAdPositionsInFilesArrayPutsThemOnReturn() throws Exception {
        // Ad rows are configured at list positions 2 and 5, given as semicolon-separated
        // positions.
        loadConfig("{DownloadsNativeAds_isActive: true, DownloadsNativeAds_fixedPositions: '2;5'}");
        startHome();
        // Ten files give 10 file rows, which with the 2 ad rows makes the 12 counted below.
        for (int i = 0; i < 10; i++) {
            downloads().enqueueUrl(serve("/f" + i, new byte[10]), "text/plain");
        }
        // Waits on the test thread until all ten are listed and the last has status 2, the
        // finished state.
        await(() -> files().size() == 10 && files().get(9).getStatus() == 2);
        // Leaving for tabs and then stopping and restarting Home checks that ad rows are placed
        // again when the screen returns, not only on first display.
        home.findViewById(R.id.tabsButton).performClick();
        homeController.pause().stop();
        idle();
        homeController.restart().resume();
        idle();
        ListAdapter rows = downloadsList().getAdapter();
        assertEquals(12, rows.getCount());
        for (int i = 0; i < 12; i++) {
            // View type 1 marks an ad row and 0 a file row, so the expected order is f0 f1 ad f2
            // f3 ad f4 and so on.
            assertEquals("row " + i, i == 2 || i == 5 ? 1 : 0, rows.getItemViewType(i));
        }
    }

    @Test
    public void theTabsBannerShowsOnlyWhenActive() {
        // No config is loaded yet, so the default settings show a PublisherAdView as the banner's
        // first child.
        ViewGroup banner = (ViewGroup) Robolectric.buildActivity(TabsActivity.class).setup().get().findViewById(R.id.bannerView);
        assertTrue(banner.getChildAt(0) instanceof PublisherAdView);
        // The new config is read by a newly built activity, hence the second build.
        loadConfig("{TabsBanner_isActive: false}");
        banner = (ViewGroup) Robolectric.buildActivity(TabsActivity.class).setup().get().findViewById(R.id.bannerView);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anOpenXAdShowsInAReopenedHomeAndItsClickKeepsTheAppToInstall() {
        // The test ad is set before startHome so the loader hands it out; resetApp clears it again
        // for other tests.
        LiquidumNativeAdsLoader.setTestAd(new LiquidumNativeAd("Game", "Install", "file:///icon.png",
                "market://details?id=com.example.game"));
        startHome();
        // The asserted slot is the second native slot, which shows in the Home started after the
        // first one is destroyed.
        homeController.pause().stop().destroy();
        startHome();
        View slot = home.findViewById(R.id.openx_native_ad_second);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("Game", ((TextView) slot.findViewById(R.id.openx_ad_text)).getText().toString());
        assertEquals("Install", ((TextView) slot.findViewById(R.id.openx_ad_cta)).getText().toString());
        slot.findViewById(R.id.openx_relative_layout).performClick();
        assertEquals("market://details?id=com.example.game", shadowOf(home).getNextStartedActivity().getDataString());
        // The click both starts the market URI and records the package name in a static field of
        // Home.
        assertEquals("com.example.game", Home.packageNameToInstall);
    }

    @Test
    public void theClearButtonReportsToAnalytics() {
        startHome();
        // With no test ad set, the first native slot stays gone.
        assertEquals(View.GONE, home.findViewById(R.id.openx_native_ad_first).getVisibility());
        home.findViewById(R.id.clear).performClick();
        // The event reaches the Tracker log as a map of category, action and label.
        assertEquals("{category=downloads, action=clear, label=clear}", lastLog("Tracker"));
    }

    @Test
    public void theUpgradeButtonsFollowTheModeAndAPurchaseAnswersUnpaid() {
        // Mode 802, stored before start, shows both upgrade buttons.
        app.getSharedPreferences("dm_preferences", 0).edit().putInt("upgrade_choices_mode", 802).commit();
        startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.subs_button).getVisibility());
        app.getSharedPreferences("dm_preferences", 0).edit().putInt("upgrade_choices_mode", 801).commit();
        // No idle runs between the commit and this check, so Home applies the changed mode as soon
        // as the preference is committed.
        assertEquals(View.GONE, home.findViewById(R.id.buy_button).getVisibility());

        home.findViewById(R.id.subs_button).performClick();
        // Tapping the subscription button records "download" as the purchase source before the
        // choice dialog opens.
        assertEquals("download", app.getSharedPreferences("dm_preferences", 0).getString("purchase_source", null));
        // Choosing the dialog's first item starts the upgrade purchase, which the billing log
        // answers as unpaid here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("purchase of upgrade: unpaid", lastLog("PlayBilling"));
        // A result with request code 31313 and RESULT_OK but no data intent is logged as an unpaid
        // subscription, and the app stays non-premium.
        downloads().onActivityResult(31313, Activity.RESULT_OK, null);
        assertEquals("purchase of subscription: unpaid", lastLog("PlayBilling"));
        assertFalse(DMApplication.isPremium());
    }

    @Test
    public void theVpnPromoOpensTheStorePageOfTheApp() {
        loadConfig("{IAP_DownloadsButton_isActive: true, IAP_Button_RocketVPN_DownloadsPromo_isActive: true}");
        startHome();
        // INVISIBLE still keeps the button's layout space, unlike GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.subs_vpn_button).getVisibility());
        home.findViewById(R.id.buy_vpn_button).performClick();
        // The referrer value is URL-encoded: %3D stands for '='.
        assertEquals("market://details?id=com.liquidum.rocketvpn&referrer=utm_source%3Dbuy_button_downloads",
                shadowOf(home).getNextStartedActivity().getDataString());
    }
}
