/*
 * Checks DownloadingFileAdapter on its own, with a file list and a set of ad positions that the
 * tests fill directly. The tests cover each status's info text, the action buttons each status
 * shows, the icon chosen from the MIME type, and which positions can be clicked. row replaces the
 * list with one file and builds its view with no recycled view, so each call renders from scratch.
 */
package com.zalnorio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DownloadingFileAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<DownloadingFile> files = new ArrayList<DownloadingFile>();
    private final TreeSet<Integer> ads = new TreeSet<Integer>();
    /**
     * The tests change files and ads after this point and expect the adapter to see the changes,
     * so it works on these same collections.
     */
    private final DownloadingFileAdapter adapter = new DownloadingFileAdapter(app, R.layout.downloads_list_item,
            R.layout.downloads_list_ad, files, null, ads);

    private static DownloadingFile file(int status, long length, int progress, String type) {
        DownloadingFile f = new DownloadingFile();
        f.status = status;
        f.length = length;
        f.progress = progress;
        f.type = type;
        // Gives a finished row the path "/store" to show.
        f.parentPath = "/store";
        return f;
    }

    private View row(DownloadingFile f) {
        files.clear();
        files.add(f);
        return adapter.getView(0, null, new ListView(app));
    }

    private String info(int status, long length, int progress) {
        return ((TextView) row(file(status, length, progress, null)).findViewById(R.id.downloadingInfo)).getText().toString();
    }

    @Test
    public void theInfoTextGivesTheStatusAndTheSizeOrThePathOnceDone() {
        // 10485760 bytes is 10 MB, so 50 percent shows as 5MB; status 5 reads "Downloading".
        assertEquals("Downloading 5MB/10MB", info(5, 10485760, 50));
        // 33 percent of 1048576 bytes prints as 0.33MB, while whole values print without decimals.
        assertEquals("Paused 0.33MB/1MB", info(1, 1048576, 33));
        // Status 3 has no label, which leaves the leading space.
        assertEquals(" 0MB/0MB", info(3, 0, 0));
        // Status 2 shows the parent path instead of the sizes.
        assertEquals("/store", info(2, 10, 100));
    }

    @Test
    public void eachStatusShowsOnlyItsOwnActions() {
        // shown[i] belongs to statuses[i] and names[j] to ids[j]; visible names are joined in the
        // order of ids.
        int[] statuses = {2, 0, 5, 6, 4, 1, 7};
        String[] shown = {"delete", "pause cancel bar", "pause cancel bar", "reload delete", "reload delete",
                "resume cancel bar", "resume cancel bar"};
        int[] ids = {R.id.pause, R.id.reload, R.id.resume, R.id.cancel, R.id.delete, R.id.progressBar};
        String[] names = {"pause", "reload", "resume", "cancel", "delete", "bar"};
        for (int i = 0; i < statuses.length; i++) {
            View row = row(file(statuses[i], 10, 0, null));
            StringBuilder visible = new StringBuilder();
            for (int j = 0; j < ids.length; j++) {
                if (row.findViewById(ids[j]).getVisibility() == View.VISIBLE) {
                    visible.append(visible.length() > 0 ? " " : "").append(names[j]);
                }
            }
            assertEquals("status " + statuses[i], shown[i], visible.toString());
        }
    }

    @Test
    public void theIconFollowsTheKindThenTheWordsOfTheType() {
        // The kind before the slash decides first (image, video, audio). After that, words of the
        // subtype decide, so rss+xml gets the xml icon, while octet-stream and null get the
        // unknown icon.
        String[] types = {"image/png", "video/mp4", "audio/mpeg", "application/zip", "application/pdf", "text/html",
                "application/rss+xml", "text/plain", "application/octet-stream", null};
        int[] icons = {R.drawable.file_icon_image, R.drawable.file_icon_video, R.drawable.file_icon_audio,
                R.drawable.file_icon_zip, R.drawable.file_icon_pdf, R.drawable.file_icon_xml, R.drawable.file_icon_xml,
                R.drawable.file_icon_txt, R.drawable.file_icon_unknown, R.drawable.file_icon_unknown};
        for (int i = 0; i < types.length; i++) {
            ImageView image = (ImageView) row(file(5, 10, 0, types[i])).findViewById(R.id.image);
            assertEquals(types[i], icons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void onlyFinishedFileRowsCanBeClicked() {
        files.add(file(2, 10, 100, null));
        files.add(file(5, 10, 50, null));
        files.add(file(2, 10, 100, null));
        ads.add(2);
        assertTrue(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(1));
        // Position 2 is in the ad set, so it is not enabled although the file at index 2 is
        // finished; position 3 is past the three files.
        assertFalse(adapter.isEnabled(2));
        assertFalse(adapter.isEnabled(3));
        ArrayList<DownloadingFile> longer = new ArrayList<DownloadingFile>(files);
        longer.add(file(2, 10, 100, null));
        // After the swap the count is the four files, and position 3 returns the very object at
        // index 3 of the new list.
        adapter.updatedData(longer);
        assertEquals(4, adapter.getCount());
        assertTrue(adapter.isEnabled(3));
        assertSame(longer.get(3), adapter.getItem(3));
    }
}
