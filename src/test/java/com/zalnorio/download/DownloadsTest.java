package com.zalnorio.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.zalnorio.HomeTestBase;
import com.zalnorio.R;
import com.zalnorio.views.FragmentDownloads;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DownloadsTest extends HomeTestBase {

    private static final byte[] BODY = new byte[40000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    private List<DownloadingFile> files() {
        try {
            return FragmentDownloads.mService.getAllFile();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private View row(int position) {
        idle();
        return downloadsList().getChildAt(position);
    }

    private void click(int position, int buttonId) {
        View button = row(position).findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void enqueuedUrlsDownloadToDoneAndTheRowShowsThePath() throws Exception {
        startHome();
        downloads().enqueueUrl(serve("/docs/report.pdf", BODY), "application/pdf");
        downloads().enqueueUrl(serve("/docs/raw", BODY), "notes.txt", "text/plain");
        await(() -> files().size() == 2 && files().get(0).getStatus() == 2 && files().get(1).getStatus() == 2);

        assertEquals("report.pdf", text(0, R.id.name));
        assertEquals("notes.txt", text(1, R.id.name));
        DownloadingFile done = files().get(0);
        assertEquals(done.getParentPath(), text(0, R.id.downloadingInfo));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.pause).getVisibility());
        assertArrayEquals(BODY, Files.readAllBytes(new File(done.getUrl()).toPath()));
        assertEquals(BODY.length, done.getLength());
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeGoesOnWithARange() throws Exception {
        startHome();
        gate = new CountDownLatch(1);
        downloads().enqueueUrl(serve("/slow/movie.mp4", BODY), "video/mp4");
        DownloadingFile f = files().get(0);
        File partial = new File(f.getParentPath(), f.getFileName());
        await(() -> partial.length() == BODY.length / 2);
        click(0, R.id.pause);
        assertEquals(1, f.getStatus());
        assertTrue(text(0, R.id.downloadingInfo).startsWith("Paused"));
        gate.countDown();
        Thread.sleep(200);
        long kept = partial.length();
        assertTrue(kept < BODY.length);

        click(0, R.id.resume);
        await(() -> f.getStatus() == 2);
        assertEquals("bytes=" + kept + "-", lastRange);
        assertArrayEquals(BODY, Files.readAllBytes(new File(f.getUrl()).toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndReloadFinishesIt() throws Exception {
        startHome();
        gate = new CountDownLatch(1);
        downloads().enqueueUrl(serve("/slow/song.mp3", BODY), "audio/mpeg");
        DownloadingFile f = files().get(0);
        await(() -> f.getProgress() == 50);
        click(0, R.id.cancel);
        gate.countDown();
        assertEquals(6, f.getStatus());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.reload).getVisibility());

        click(0, R.id.reload);
        await(() -> f.getStatus() == 2);
        assertArrayEquals(BODY, Files.readAllBytes(new File(f.getUrl()).toPath()));
    }

    @Test
    public void clearRemovesTheEndedRowsAndDeleteRemovesARowWithItsPartialFile() throws Exception {
        startHome();
        View clear = home.findViewById(R.id.clear);
        downloads().enqueueUrl(serve("/a.txt", BODY), "text/plain");
        downloads().enqueueUrl(serve("/missing.txt", null), "text/plain");
        gate = new CountDownLatch(1);
        downloads().enqueueUrl(serve("/slow/b.bin", BODY), "application/octet-stream");
        DownloadingFile running = files().get(2);
        await(() -> running.getProgress() == 50);
        assertEquals(2, files().get(0).getStatus());
        assertEquals(4, files().get(1).getStatus());
        row(0);
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        assertEquals(1, files().size());
        row(0);
        assertEquals(View.GONE, clear.getVisibility());

        click(0, R.id.cancel);
        gate.countDown();
        File partial = new File(running.getParentPath(), running.getFileName());
        assertTrue(partial.exists());
        click(0, R.id.delete);
        assertFalse(partial.exists());
        assertTrue(files().isEmpty());
    }
}
