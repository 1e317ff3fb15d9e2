/*
 * Declares what a list exposes to a receiver; DownloadReceiver only calls onNewIntent.
 */
package app.feed.receiver;

import android.content.Intent;

/** What a list offers to a receiver that hears its content changed. */
public interface ListCallbacks {
    boolean k();

    /** Hands on the intent that announced the change. */
    void onNewIntent(Intent intent);
}
