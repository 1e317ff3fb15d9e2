/*
 * Process-wide holder for one DownloadTracker. getSingle returns null until init runs, and each
 * init replaces the tracker together with its map of downloads.
 */
package com.appyet.exoplayer;

/** Holds the app's download tracker. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    /** Called by the application's onCreate, once per process (under tests, once per application). */
    public static synchronized void init(android.content.Context context) {
        // A second call drops the previous tracker; its worker threads keep reporting to that old
        // object.
        single = new ExoDownLoadManger(new DownloadTracker(context));
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
