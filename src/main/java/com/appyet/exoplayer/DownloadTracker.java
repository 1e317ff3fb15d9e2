/*
 * Keeps two maps keyed by media URI. downloads holds the latest immutable Download snapshot, and
 * running holds the thread that owns each active download. download and resume queue a snapshot
 * and call start, whose thread runs fetch; fetch reports progress through update. Each file step
 * first checks that its thread is still the one listed in running. pause and remove therefore stop
 * a worker just by dropping its entry. resume registers a new thread, and the old one returns at
 * its next check. All changes hold this object's lock.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads media over HTTP into the app's storage, keyed by the media URI, one thread per running
 * download. Downloads are snapshots, replaced on each change; they are not kept across restarts.
 */
public class DownloadTracker {
    private final Context context;
    /**
     * Concurrent so callers of getDownloads can read snapshots without the lock while the
     * synchronized methods replace them.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();
    /** The thread fetching each running download; a thread no longer listed stops. */
    private final Map<Uri, Thread> running = new ConcurrentHashMap<>();

    public DownloadTracker(Context context) {
        this.context = context;
    }

    /**
     * Returns the live map, not a copy, so later changes show through it.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public Download getDownload(Uri uri) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return uri == null ? null : downloads.get(uri);
    }

    public synchronized void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, DefaultRenderersFactory renderersFactory) {
        // Any existing entry makes this a no-op, even a completed or failed one; resume handles
        // those.
        if (getDownload(uri) == null) {
            // The file name is the id, a dot and the extension: id "42" with extension "mp3" gives
            // "42.mp3" under the downloads folder.
            DownloadRequest request = new DownloadRequest(id, id + "." + extension);
            // A file left by an earlier run of the app is not tracked: start afresh.
            file(request).delete();
            // The queued snapshot is stored before start, so the new thread finds its request in
            // downloads.
            downloads.put(uri, new Download(request, Download.STATE_QUEUED, 0));
            start(uri);
        }
    }

    /** Stops a queued or running download, keeping its partial file. */
    public synchronized void pause(Uri uri) {
        Download d = getDownload(uri);
        // running.remove returns non-null only while a thread owns the download. Pausing a
        // completed, failed or already stopped download therefore changes nothing.
        if (d != null && running.remove(uri) != null) {
            downloads.put(uri, new Download(d.request, Download.STATE_STOPPED, d.getPercentDownloaded()));
        }
    }

    /** Continues a stopped or failed download. */
    public synchronized void resume(Uri uri) {
        Download d = getDownload(uri);
        // The old percentage is kept. The new fetch sends a Range from the partial file's length
        // to continue from there.
        if (d != null && (d.state == Download.STATE_STOPPED || d.state == Download.STATE_FAILED)) {
            downloads.put(uri, new Download(d.request, Download.STATE_QUEUED, d.getPercentDownloaded()));
            start(uri);
        }
    }

    /** Cancels the download and deletes its file. */
    public synchronized void remove(Uri uri) {
        Download d = getDownload(uri);
        if (d != null) {
            // write and open take the same lock and check running. Once this method returns, the
            // old thread never writes to the file again.
            running.remove(uri);
            downloads.remove(uri);
            file(d.request).delete();
        }
    }

    private File file(DownloadRequest request) {
        return new File(new File(context.getFilesDir(), "downloads"), request.fileName);
    }

    private void start(Uri uri) {
        // The thread is a daemon, so a running download does not keep the process alive.
        Thread t = new Thread(() -> fetch(uri), "download");
        t.setDaemon(true);
        // The thread is registered before it starts, so its first ownership check in open or
        // update succeeds.
        running.put(uri, t);
        t.start();
    }

    /** Stores a new state if the calling thread still runs the download; false tells it to stop. */
    private synchronized boolean update(Uri uri, int state, float percent) {
        Download d = downloads.get(uri);
        // A thread that was paused, removed or replaced by resume gets false and stops without
        // touching the snapshot.
        if (d == null || running.get(uri) != Thread.currentThread()) {
            return false;
        }
        // In ExoPlayer's numbering the states above DOWNLOADING include COMPLETED and FAILED.
        // Ending in one of them unregisters the thread.
        if (state > Download.STATE_DOWNLOADING) {
            running.remove(uri);
        }
        downloads.put(uri, new Download(d.request, state, percent));
        return true;
    }

    private void fetch(Uri uri) {
        float percent = 0;
        HttpURLConnection c = null;
        try {
            // If the download was removed before this thread ran, this throws
            // NullPointerException. The catch below passes it to update, which refuses because the
            // entry is gone.
            File f = file(downloads.get(uri).request);
            f.getParentFile().mkdirs();
            // length() is 0 for a missing file, so a fresh download sends no Range header.
            long have = f.length();
            c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (have > 0) {
                // With 1000 bytes on disk the header is "bytes=1000-", asking for the rest.
                c.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = c.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code);
            }
            // Only a 206 answer continues the file. A 200 carries the whole body, so the count
            // restarts at 0 and open truncates the file.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                have = 0;
            }
            long length = c.getContentLengthLong();
            // A 206 with Content-Length 4000 after 1000 bytes on disk gives a total of 5000. An
            // unknown length gives -1, and the percentage then stays -1.
            long total = length < 0 ? -1 : have + length;
            try (InputStream in = c.getInputStream(); OutputStream out = open(uri, f, append)) {
                // In that example the first percentage is 100 × 1000 / 5000 = 20.
                percent = total > 0 ? 100f * have / total : -1;
                // A null stream means the download was paused or removed after the response
                // arrived. The thread leaves without changing the snapshot.
                if (out == null || !update(uri, Download.STATE_DOWNLOADING, percent)) {
                    return;
                }
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (!write(uri, out, buffer, n)) {
                        return;
                    }
                    have += n;
                    percent = total > 0 ? 100f * have / total : -1;
                    if (!update(uri, Download.STATE_DOWNLOADING, percent)) {
                        return;
                    }
                }
                // With an unknown total (-1) this check never fires, so such a download completes
                // whenever the stream ends.
                if (have < total) {
                    throw new IOException("Connection closed early");
                }
            }
            update(uri, Download.STATE_COMPLETED, 100);
        } catch (IOException | RuntimeException ex) {
            // The last percentage is kept so a failed download still shows its progress. update
            // ignores this if the thread no longer owns the download.
            update(uri, Download.STATE_FAILED, percent);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Opens the file unless the download was paused or removed meanwhile. */
    private synchronized OutputStream open(Uri uri, File f, boolean append) throws IOException {
        // With append false, FileOutputStream truncates whatever the file held.
        return running.get(uri) == Thread.currentThread() ? new FileOutputStream(f, append) : null;
    }

    /** Writes unless the download was paused or removed meanwhile, so a stopped thread never touches the file. */
    private synchronized boolean write(Uri uri, OutputStream out, byte[] data, int n) throws IOException {
        if (running.get(uri) != Thread.currentThread()) {
            return false;
        }
        out.write(data, 0, n);
        return true;
    }
}
