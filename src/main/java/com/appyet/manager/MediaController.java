/*
 * Shows or hides the mini player view once one is set, and passes an item's download pause, resume
 * and remove requests to the shared download tracker, keyed by the item's media URL.
 */
package com.appyet.manager;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;

/** The media player's controls: the mini player on the main screen and the items' downloads. */
public class MediaController {
    /** The main screen's mini player, set by MainActivity. */
    public View miniPlayer;

    /**
     * Does nothing until the mini player field has been set.
     */
    public void showMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.VISIBLE);
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    public void pauseDownload(FeedItem item) {
        tracker().pause(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        tracker().resume(item.getMediaUrl());
    }

    public void removeDownload(FeedItem item) {
        tracker().remove(item.getMediaUrl());
    }

    /**
     * The tracker is looked up on every call, so each request goes to whatever the singleton
     * manager holds at that moment.
     */
    private static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }
}
