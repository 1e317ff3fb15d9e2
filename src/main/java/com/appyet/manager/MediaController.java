package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

/** The media player's controls: the mini player on the main screen and the items' downloads. */
public class MediaController {
    private final ApplicationContext context;
    /** The main screen's mini player, set by MainActivity. */
    public View miniPlayer;

    public MediaController(ApplicationContext context) {
        this.context = context;
    }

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
        throw new UnsupportedOperationException("issue 5");
    }

    public void resumeDownload(FeedItem item) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void removeDownload(FeedItem item) {
        throw new UnsupportedOperationException("issue 5");
    }
}
