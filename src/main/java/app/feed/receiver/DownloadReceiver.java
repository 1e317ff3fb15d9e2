/*
 * Passes every broadcast it receives, without filtering, to the list's onNewIntent; which
 * broadcasts arrive depends on the filter it is registered with.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears that feeds were updated and makes the list reload. */
public class DownloadReceiver extends BroadcastReceiver {
    private final ListCallbacks callbacks;

    public DownloadReceiver(ListCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onNewIntent(intent);
    }
}
