// Stand-in for ExoPlayer's Download (not served by any registry), written for this project: only what the app calls.
package com.google.android.exoplayer2.offline;

public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    public final int state;
    private final float percentDownloaded;

    /**
     * Takes the percentage directly, unlike ExoPlayer, whose constructor also takes times, sizes
     * and reasons.
     */
    public Download(DownloadRequest request, int state, float percentDownloaded) {
        this.request = request;
        this.state = state;
        this.percentDownloaded = percentDownloaded;
    }

    public float getPercentDownloaded() {
        return percentDownloaded;
    }
}
