/*
 * Robolectric tests that drive the tab list screen end to end. Each test seeds tabs through
 * TabsManager's own save and load, opens the list from the home screen's tabs button, then acts on
 * rows or buttons. It then checks TabsManager's static tab list, its current tab and the stored
 * "tabs" preference. The controller and tabs fields are set only by openTabs, so counter and any
 * use of tabs must come after it.
 */
package com.zalnorio.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnorio.HomeTestBase;
import com.zalnorio.R;
import com.zalnorio.views.CheckPasscodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class TabsTest extends HomeTestBase {

    /**
     * Lifecycle handle of the list activity, kept so the passcode test can pause, stop, recreate
     * and restart the same instance.
     */
    private ActivityController<TabsActivity> controller;
    private TabsActivity tabs;

    /**
     * Opens the preference file the tests seed flags into and read the stored "tabs" string from;
     * mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("dm_preferences", 0);
    }

    /** Tabs saved as the app saves them, then read back as at start. */
    private void savedTabs(int count) throws Exception {
        // The tab list is static and outlives a test, so it is emptied first; otherwise tabs from
        // earlier tests would add to the count.
        TabsManager.getTabs().clear();
        for (int i = 0; i < count; i++) {
            Tab tab = new Tab();
            tab.title = "tab" + i;
            tab.previewImagePath = new File(app.getFilesDir(), "preview" + i + ".png").getPath();
            // Writes a real 4x4 PNG at each preview path so the row's image view has a decodable
            // file, and the delete test has a file whose removal it can check.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(tab.previewImagePath));
            TabsManager.getTabs().add(tab);
        }
        TabsManager.saveTabsToPreferences(app);
        // Reading back replaces the in-memory tabs with what was stored, so tests work on the
        // objects the app builds at launch.
        TabsManager.loadTabsFromPreferences(app);
    }

    private AbsListView openTabs() {
        startHome().findViewById(R.id.tabsButton).performClick();
        // The click only records an intent on the home activity's shadow; building TabsActivity
        // from that intent opens the screen with exactly what home sends, and setup runs create,
        // start and resume.
        controller = Robolectric.buildActivity(TabsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        tabs = controller.get();
        // Runs queued main-looper work so rows are laid out before getChildAt reads them.
        idle();
        return (AbsListView) tabs.findViewById(android.R.id.list);
    }

    private String counter() {
        return ((TextView) tabs.findViewById(R.id.tabsCounter)).getText().toString();
    }

    @Test
    public void theTabsControlOpensTheSavedTabsWithTheirPreviews() throws Exception {
        savedTabs(3);
        // With three tabs and no ad rows, the second visible row shows tab1.
        View row = openTabs().getChildAt(1);
        assertEquals("3", counter());
        assertEquals("tab1", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void tappingATabMakesItCurrentAndReturnsIt() throws Exception {
        savedTabs(3);
        AbsListView list = openTabs();
        // Position and id 2 pick the third row, tab2.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertSame(TabsManager.getTabs().get(2), TabsManager.currentTab);
        // The chosen tab comes back as a Serializable extra named "tab" in the result intent.
        assertEquals("tab2", ((Tab) shadowOf(tabs).getResultIntent().getSerializableExtra("tab")).getTitle());
        assertTrue(tabs.isFinishing());
    }

    private void deleteByButtonRemovesTheTabAndItsPreview() throws Exception {
        savedTabs(3);
        TabsManager.setCurrentTab(TabsManager.getTabs().get(1));
        File preview = new File(TabsManager.getTabs().get(1).getPreviewImagePath());
        openTabs().getChildAt(1).findViewById(R.id.deleteButton).performClick();
        idle();
        assertEquals(2, TabsManager.getTabs().size());
        assertSame(TabsManager.getTabs().get(0), TabsManager.currentTab);
        assertFalse(preview.exists());
        assertEquals("2", counter());
        assertFalse(prefs().getString("tabs", "").contains("tab1"));
    }

    @Test
    public void theDeleteButtonRemovesATabOnPhones() throws Exception {
        deleteByButtonRemovesTheTabAndItsPreview();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theDeleteButtonRemovesATabOnTablets() throws Exception {
        deleteByButtonRemovesTheTabAndItsPreview();
    }

    @Test
    public void aSidewaysSwipeRemovesTheTab() throws Exception {
        savedTabs(3);
        AbsListView list = openTabs();
        View row = list.getChildAt(0);
        // Aims at the first row's vertical centre, e.g. top 0 and height 120 give y 60.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at x 10, a short move to 60, a move near the right edge and a release, 50 ms apart,
        // form a swipe across almost the whole width; the final 0 is the meta state.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        idle();
        assertEquals(2, TabsManager.getTabs().size());
        assertEquals("tab1", TabsManager.getTabs().get(0).getTitle());
    }

    @Test
    public void theAddButtonClosesTheListAndHomeAddsANewCurrentTab() throws Exception {
        savedTabs(1);
        openTabs();
        tabs.findViewById(R.id.addTabButton).performClick();
        idle();
        assertTrue(tabs.isFinishing());
        assertEquals(2, TabsManager.getTabs().size());
        assertSame(TabsManager.getTabs().get(1), TabsManager.currentTab);
        // Reloading from preferences proves the new tab was stored as well as added in memory.
        TabsManager.loadTabsFromPreferences(app);
        assertEquals(2, TabsManager.getTabs().size());
    }

    @Test
    public void backAndTheSpaceAroundTheListCloseIt() throws Exception {
        savedTabs(2);
        openTabs();
        ((ViewGroup) tabs.findViewById(R.id.tabsCounter).getParent()).getChildAt(0).performClick();
        assertTrue(tabs.isFinishing());
        // A fresh activity, built without home's intent, checks that a click on the surrounding
        // layout alone closes it.
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.findViewById(R.id.tabsLayout).performClick();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void aLockedSessionAsksForThePasscodeAtStartAndAfterTheBackgroundNotOnRotation() throws Exception {
        prefs().edit().putBoolean("passcodeLock", true).putString("passcode", "1234").commit();
        openTabs();
        Intent ask = shadowOf(tabs).getNextStartedActivity();
        ActivityController<CheckPasscodeActivity> checking = Robolectric.buildActivity(CheckPasscodeActivity.class, ask).setup();
        CheckPasscodeActivity check = checking.get();
        EditText input = (EditText) check.findViewById(R.id.passcodeInput);
        // A wrong code shows the error, and back leaves the check open, so the lock can't be
        // skipped by backing out.
        input.setText("0000");
        check.findViewById(R.id.passcodeOk).performClick();
        assertEquals(View.VISIBLE, check.findViewById(R.id.passcodeError).getVisibility());
        check.onBackPressed();
        assertFalse(check.isFinishing());
        input.setText("1234");
        check.findViewById(R.id.passcodeOk).performClick();
        assertTrue(check.isFinishing());

        checking.pause().stop();
        homeController.pause().stop();
        // recreate stands for a rotation: no new passcode request is expected.
        controller.recreate();
        assertNull(shadowOf(tabs).getNextStartedActivity());
        controller.pause().stop();
        // A real stop and restart counts as coming back from the background, so the same check
        // activity is requested again.
        controller.restart().resume();
        assertEquals(ask.getComponent(), shadowOf(tabs).getNextStartedActivity().getComponent());
    }

    @Test
    public void aPreviewBroadcastRedrawsTheList() throws Exception {
        savedTabs(2);
        final AtomicInteger redraws = new AtomicInteger();
        openTabs().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws.incrementAndGet();
            }
        });
        // The broadcast should cause exactly one onChanged on the list's adapter.
        app.sendBroadcast(new Intent("imagePreviewTab"));
        idle();
        assertEquals(1, redraws.get());
    }

    @Test
    public void adRowsGoWhereSetAdPositionsInTabsArrayPutsThem() throws Exception {
        // Ad rows go at fixed position 2, then every 4th position: 2, 6, 10, while 14 falls past
        // the end. Ten tabs plus three ads give 13 rows, and view type 1 marks an ad row.
        loadConfig("{TabsNativeAds_isActive: true, TabsNativeAds_fixedPositions: '2', TabsNativeAds_repeatPosition: 4}");
        savedTabs(10);
        AbsListView list = openTabs();
        assertEquals(13, list.getAdapter().getCount());
        for (int i = 0; i < 13; i++) {
            assertEquals("row " + i, i == 2 || i == 6 || i == 10 ? 1 : 0, list.getAdapter().getItemViewType(i));
        }
    }

    @Test
    public void theLastTabIsKept() throws Exception {
        savedTabs(1);
        View row = openTabs().getChildAt(0);
        // With one tab the delete button is INVISIBLE, keeping its space, and even a direct
        // deleteItem call leaves the tab in place.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.deleteButton).getVisibility());
        tabs.deleteItem(TabsManager.getTabs().get(0));
        assertEquals(1, TabsManager.getTabs().size());
    }

    @Test
    public void privateModeSavesNoDeletion() throws Exception {
        // Private mode is set before seeding; the deletion happens in memory, but the stored
        // string keeps tab1.
        prefs().edit().putBoolean("privateMode", true).commit();
        savedTabs(3);
        openTabs().getChildAt(1).findViewById(R.id.deleteButton).performClick();
        idle();
        assertEquals(2, TabsManager.getTabs().size());
        assertTrue(prefs().getString("tabs", "").contains("tab1"));
    }
}
