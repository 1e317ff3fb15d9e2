// Stand-in for ExoPlayer's DownloadRequest (not served by any registry), written for this project: only what the app calls.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

public final class DownloadRequest {
    public final String id;
    public final Uri uri;
    /** The file in the app's downloads folder (the library keeps media in its cache instead). */
    public final String fileName;

    public DownloadRequest(String id, Uri uri, String fileName) {
        this.id = id;
        this.uri = uri;
        this.fileName = fileName;
    }
}
