/*
 * Drives real downloads through Home, the real DownloadService and the localhost server. Files
 * reach status 2, pause and resume go on with a Range request, and cancel followed by reload
 * finishes the file. Clear and delete remove rows and partial files, and tapping a finished row
 * opens the screen for its type or shows a toast. With /slow/ paths, halfway holds a download at
 * 50 percent until the test counts the gate down, which keeps the in-progress states still long
 * enough to click. The row helpers idle the looper first so the list shows the service's latest
 * state.
 */
package com.zalnorio.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalnorio.HomeTestBase;
import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.videofeed.VideoPlayerFeedsActivity;
import com.zalnorio.viewers.AudioPlayerActivity;
import com.zalnorio.viewers.ImageViewerActivity;
import com.zalnorio.viewers.Song;
import com.zalnorio.viewers.VideoPlayerActivity;
import com.zalnorio.views.FileManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DownloadsTest extends HomeTestBase {

    /**
     * Each byte is the low 8 bits of its index, so data written at a wrong offset on resume fails
     * assertArrayEquals.
     */
    private static final byte[] BODY = new byte[40000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    private View row(int position) {
        // One idle pass lets the list refresh before the child is read.
        idle();
        return downloadsList().getChildAt(position);
    }

    private void click(int position, int buttonId) {
        View button = row(position).findViewById(buttonId);
        // Checking visibility first makes a hidden button fail the test instead of taking a click
        // a person could not make.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Enqueues the path and waits until the server stops halfway, until the gate opens. */
    private DownloadingFile halfway(String path) throws Exception {
        gate = new CountDownLatch(1);
        downloads().enqueueUrl(serve(path, BODY), "application/octet-stream");
        // The newly enqueued file is the last in the list.
        DownloadingFile f = files().get(files().size() - 1);
        // 50 percent is exactly the half the server sends before the gate.
        await(() -> f.getProgress() == 50);
        return f;
    }

    private static File partial(DownloadingFile f) {
        // The partial file lies in the parent folder under the file name; a finished file is read
        // from getUrl instead.
        return new File(f.getParentPath(), f.getFileName());
    }

    @Test
    public void enqueuedUrlsDownloadToDoneAndTheRowShowsThePath() throws Exception {
        startHome();
        downloads().enqueueUrl(serve("/docs/report.pdf", BODY), "application/pdf");
        // This overload names the file "notes.txt" instead of the URL's last segment, "raw".
        downloads().enqueueUrl(serve("/docs/raw", BODY), "notes.txt", "text/plain");
        await(() -> files().size() == 2 && files().get(0).getStatus() == 2 && files().get(1).getStatus() == 2);

        assertEquals("report.pdf", text(0, R.id.name));
        assertEquals("notes.txt", text(1, R.id.name));
        DownloadingFile done = files().get(0);
        assertEquals(done.getParentPath(), text(0, R.id.downloadingInfo));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.pause).getVisibility());
        // getUrl of a finished file is the local path of its stored copy.
        assertArrayEquals(BODY, Files.readAllBytes(new File(done.getUrl()).toPath()));
        assertEquals(BODY.length, done.getLength());
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeGoesOnWithARange() throws Exception {
        startHome();
        DownloadingFile f = halfway("/slow/movie.mp4");
        File partial = partial(f);
        click(0, R.id.pause);
        // Status 1, the paused state, is set by the click itself, before the server is released.
        assertEquals(1, f.getStatus());
        assertTrue(text(0, R.id.downloadingInfo).startsWith("Paused"));
        // Opening the gate lets the blocked handler end, and the partial file keeps at least the
        // first 20000 bytes.
        gate.countDown();
        assertTrue(partial.length() >= BODY.length / 2);

        click(0, R.id.resume);
        await(() -> f.getStatus() == 2);
        // The resumed request carried a Range header, and the full byte match shows the rest was
        // appended at the right offset.
        assertTrue(lastRange.startsWith("bytes="));
        assertArrayEquals(BODY, Files.readAllBytes(new File(f.getUrl()).toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndReloadFinishesIt() throws Exception {
        startHome();
        DownloadingFile f = halfway("/slow/song.mp3");
        click(0, R.id.cancel);
        gate.countDown();
        // Cancel leaves status 6, and the row then offers reload.
        assertEquals(6, f.getStatus());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.reload).getVisibility());

        click(0, R.id.reload);
        await(() -> f.getStatus() == 2);
        assertArrayEquals(BODY, Files.readAllBytes(new File(f.getUrl()).toPath()));
    }

    @Test
    public void clearRemovesTheEndedRowsAndPartialFilesAndDeleteRemovesARowWithItsPartialFile() throws Exception {
        startHome();
        View clear = home.findViewById(R.id.clear);
        // Index 0 is c.bin, which is canceled here.
        File canceled = partial(halfway("/slow/c.bin"));
        click(0, R.id.cancel);
        gate.countDown();
        downloads().enqueueUrl(serve("/a.txt", BODY), "text/plain");
        // No body is registered for this path, so the server answers 404 and the file ends with
        // status 4.
        downloads().enqueueUrl(serve("/missing.txt", null), "text/plain");
        // Index 3 is b.bin, held at the halfway point.
        File partial = partial(halfway("/slow/b.bin"));
        File stored = new File(files().get(1).getUrl());
        assertEquals(2, files().get(1).getStatus());
        assertEquals(4, files().get(2).getStatus());
        // Only idles, so the clear button reflects the ended rows.
        row(0);
        assertEquals(View.VISIBLE, clear.getVisibility());

        assertTrue(canceled.exists());
        // Clear removes the canceled, finished and failed rows and the canceled partial file, but
        // keeps the finished file on disk, leaving only b.bin.
        clear.performClick();
        assertFalse(canceled.exists());
        assertTrue(stored.exists());
        assertEquals(1, files().size());
        // An array, so the anonymous observer can change the count.
        int[] passes = {0};
        downloadsList().getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                passes[0]++;
            }
        });
        row(0);
        // One idle pass notifies the adapter exactly once.
        assertEquals(1, passes[0]);
        assertEquals(View.GONE, clear.getVisibility());

        // After clear, b.bin is row 0; cancel and then delete remove its partial file and its row.
        click(0, R.id.cancel);
        gate.countDown();
        assertTrue(partial.exists());
        click(0, R.id.delete);
        assertFalse(partial.exists());
        assertTrue(files().isEmpty());
    }

    /** Downloads the names with the type, then taps the last row as a person would. */
    private Intent open(String type, byte[] body, String... names) throws Exception {
        startHome();
        for (String name : names) {
            downloads().enqueueUrl(serve("/open/" + name, body), type);
        }
        int last = names.length - 1;
        await(() -> files().get(last).getStatus() == 2);
        // Position and id are both the row index, as a tap on that row passes them.
        downloadsList().performItemClick(row(last), last, last);
        return shadowOf(home).getNextStartedActivity();
    }

    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // Confirms the intent targets this screen before building it from that intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aFinishedSongPlaysWithEveryEntryOfItsFolderAsThePlaylist() throws Exception {
        Intent intent = open("audio/mpeg", BODY, "one.mp3", "two.mp3");
        ArrayList<Song> songs = (ArrayList<Song>) intent.getSerializableExtra("songs");
        assertEquals(2, songs.size());
        // Index 1 is the tapped second song.
        assertEquals(1, intent.getIntExtra("current", -1));
        // Registers the path with the shadow media player as a 1000 ms source so the player can
        // open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs.get(1).getPath()), new MediaInfo(1000, 0));
        Activity player = launch(AudioPlayerActivity.class, intent);
        assertEquals("two.mp3", ((TextView) player.findViewById(R.id.songName)).getText().toString());
        assertEquals("Downloads", ((TextView) player.findViewById(R.id.collectionName)).getText().toString());
    }

    @Test
    public void aFinishedImageShowsInTheViewer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the viewer has an image to decode.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Activity viewer = launch(ImageViewerActivity.class, open("image/png", png.toByteArray(), "pic.png"));
        assertNotNull(((ImageView) viewer.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void aFinishedVideoPlaysInTheFeedPlayerOnPhones() throws Exception {
        Activity player = launch(VideoPlayerFeedsActivity.class, open("video/mp4", BODY, "clip.mp4"));
        // Under the default phone configuration the feed player gets the stored file's path.
        assertEquals(files().get(0).getUrl(), shadowOf((VideoView) player.findViewById(R.id.video)).getVideoPath());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aFinishedVideoPlaysInTheVideoPlayerOnTablets() throws Exception {
        launch(VideoPlayerActivity.class, open("video/mp4", BODY, "clip.mp4"));
    }

    @Test
    public void aFinishedArchiveListsItsEntries() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            // Two entries with no data; the list shows them in order.
            out.putNextEntry(new ZipEntry("b/c.txt"));
        }
        ListActivity list = launch(FileManagerActivity.class, open("application/zip", zip.toByteArray(), "pack.zip"));
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("b/c.txt", list.getListAdapter().getItem(1));
    }

    @Test
    public void anyOtherFileGoesToAnotherAppOrShowsThatNoneCanOpenIt() throws Exception {
        Intent intent = open("text/plain", BODY, "notes.txt");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(files().get(0).getUrl(), intent.getData().getPath());
        StrictMode.enableDeathOnFileUriExposure(); // as Android starts an app that targets N or later
        app.onCreate();
        intent.prepareToLeaveProcess(app);

        // From now on starting an intent that no activity resolves fails, so this tap takes the
        // path where no app can open the file.
        shadowOf(app).checkActivities(true);
        downloadsList().performItemClick(row(0), 0, 0);
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileTheStoreNoLongerHoldsShowsThatItIsNotAvailable() throws Exception {
        open("text/plain", BODY, "gone.txt");
        // The stored file's name is its id in the "files" table; deleting that row leaves the file
        // absent from the store.
        String id = new File(files().get(0).getUrl()).getName();
        FFile.Manager.getInstance(app).getWritableDatabase().delete("files", "id = ?", new String[]{id});
        downloadsList().performItemClick(row(0), 0, 0);
        assertEquals("File not available", ShadowToast.getTextOfLatestToast());
    }
}
