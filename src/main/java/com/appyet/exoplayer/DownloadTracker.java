package com.appyet.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads media into the app's storage, keyed by the media URI. */
public class DownloadTracker {
    private final Context context;
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(Context context) {
        this.context = context;
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public Download getDownload(Uri uri) {
        return uri == null ? null : downloads.get(uri);
    }

    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, DefaultRenderersFactory renderersFactory) {
        throw new UnsupportedOperationException("issue 5");
    }
}
