package com.appyet.exoplayer;

/** Holds the app's download tracker. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    /** Called once by the application. */
    public static synchronized void init(android.content.Context context) {
        if (single == null) {
            single = new ExoDownLoadManger(new DownloadTracker(context));
        }
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
