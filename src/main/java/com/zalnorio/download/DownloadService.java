/*
 * Keeps an in-memory list of downloads and fetches each over HTTP on a single background thread,
 * so downloads run one after another in queue order. Binder calls create entries, change their
 * status codes and queue them. The worker checks the status before it starts and before each
 * buffer, so setting any status other than 5 (downloading) from another thread stops the copy at
 * the next chunk. A finished file is handed to FFile.Manager, which moves it into the file store,
 * and the entry is rewritten to point there. The list and the ids last only as long as the
 * service.
 */
package com.zalnorio.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.URLUtil;

import com.zalnorio.filemanager.FFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads over HTTP on one worker thread, one file at a time. Its binder is called in the app's
 * process, so getAllFile hands out the live list.
 */
public class DownloadService extends Service {

    /**
     * Binder calls add and remove entries; the worker only changes the fields of entries and never
     * the list itself.
     */
    private final List<DownloadingFile> files = new ArrayList<DownloadingFile>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Ids start at 1 and only grow, so a deleted id is not handed out again while the service
     * lives.
     */
    private int lastId;

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public void downloadWithContentType(String url, String contentType) {
            downloadWithNameAndContentType(url, null, contentType);
        }

        @Override
        public void downloadWithNameAndContentType(String url, String name, String contentType) {
            DownloadingFile f = new DownloadingFile();
            f.id = ++lastId;
            f.url = url;
            f.type = contentType;
            f.name = name != null ? name : URLUtil.guessFileName(url, null, contentType);
            f.parentPath = new File(getFilesDir(), "downloads").getPath();
            // The id prefix keeps two downloads with the same name apart on disk, e.g. id 3 and
            // name a.zip give 3_a.zip under files/downloads.
            f.fileName = f.id + "_" + f.name;
            files.add(f);
            enqueue(f);
        }

        @Override
        public void pause(int id) {
            DownloadingFile f = find(id);
            // Only a pending (0) or running (5) entry can pause: a pending one is then skipped by
            // its queued task, and a running one stops its copy loop and keeps the partial file
            // for resume.
            if (f != null && (f.status == 0 || f.status == 5)) {
                f.status = 1;
            }
        }

        @Override
        public void resume(int id) {
            DownloadingFile f = find(id);
            // Paused, failed or canceled entries go back on the queue, and download then continues
            // from the length of the partial file.
            if (f != null && (f.status == 1 || f.status == 4 || f.status == 6)) {
                enqueue(f);
            }
        }

        @Override
        public void cancel(int id) {
            DownloadingFile f = find(id);
            // Anything but a done entry can be canceled; a running copy stops at its next chunk
            // and the partial file stays until clear.
            if (f != null && f.status != 2) {
                f.status = 6;
            }
        }

        @Override
        public void delete(int id) {
            // An unknown id makes find return null, and removing null changes nothing; the file on
            // disk is left in place.
            files.remove(find(id));
        }

        @Override
        public void clear() {
            for (Iterator<DownloadingFile> it = files.iterator(); it.hasNext(); ) {
                DownloadingFile f = it.next();
                // Only settled entries (done, failed or canceled) are removed; pending, paused and
                // running ones stay.
                if (f.status == 2 || f.status == 4 || f.status == 6) {
                    if (f.status != 2) {
                        // A failed or canceled item's partial file goes too; a done one keeps its file.
                        new File(f.parentPath, f.fileName).delete();
                    }
                    it.remove();
                }
            }
        }

        @Override
        public List<DownloadingFile> getAllFile() {
            return files;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private DownloadingFile find(int id) {
        for (DownloadingFile f : files) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    private void enqueue(final DownloadingFile f) {
        // The status is set to 0 before the task runs, so a pause or cancel that comes first is
        // seen by the check in run, and the task then does nothing.
        f.status = 0;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Resume queues a new task, so one entry can have several; only a task that still
                // finds 0 downloads, and the rest see another status and return.
                if (f.status == 0) {
                    download(f);
                }
            }
        });
    }

    /**
     * Goes on from the partial file with a Range request, or from the start when the server
     * ignores the range. Stops as soon as the status is no longer 5.
     */
    private void download(DownloadingFile f) {
        f.status = 5;
        File out = new File(f.parentPath, f.fileName);
        out.getParentFile().mkdirs();
        try {
            // The bytes already on disk; 0 when the file doesn't exist yet.
            long done = out.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(f.url).openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // 206 means the server honored the range, so bytes are appended; any other success
            // code resends the whole file, which is overwritten while the count starts again at 0.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            // The total is the bytes kept plus the bytes announced, and an unknown length (-1)
            // counts as 0; e.g. 1000 on disk and 4000 in a 206 reply give 5000.
            f.length = done + Math.max(connection.getContentLengthLong(), 0);
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(out, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while (f.status == 5 && (n = in.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                    done += n;
                    // Percent of the total, e.g. 2500 of 5000 gives 50; the product is a long, so
                    // done * 100 does not overflow int, and the value is 0 while the length is
                    // unknown.
                    f.progress = f.length > 0 ? (int) (done * 100 / f.length) : 0;
                }
            }
            // Only a copy that reached the end of the stream while still downloading is stored;
            // after a pause or cancel the partial file stays for resume or clear.
            if (f.status == 5) {
                FFile stored = FFile.Manager.getInstance(this).add(out, f.name, f.type);
                // After the move the entry names the stored file, and url becomes its local path.
                f.parentPath = new File(stored.getFullPath()).getParent();
                f.fileName = new File(stored.getFullPath()).getName();
                f.url = stored.getFullPath();
                f.progress = 100;
                f.status = 2;
            }
        } catch (IOException e) {
            // An error after a pause or cancel keeps that status; only a running entry becomes
            // failed.
            if (f.status == 5) {
                f.status = 4;
            }
        }
    }
}
