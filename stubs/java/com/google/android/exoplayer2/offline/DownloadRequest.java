// Stand-in for ExoPlayer's DownloadRequest (not served by any registry), written for this project: only what the app calls.
package com.google.android.exoplayer2.offline;

public final class DownloadRequest {
    public final String id;
    /** The file in the app's downloads folder (the library keeps media in its cache instead). */
    public final String fileName;

    /**
     * ExoPlayer's request also carries a uri and mime type, absent here.
     */
    public DownloadRequest(String id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }
}
