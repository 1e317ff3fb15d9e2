/*
 * Writes errors and debug messages to the platform log under one fixed tag.
 */
package app.feed.util;

import android.util.Log;

/** The app's log. */
public final class AppLog {
    private static final String TAG = "FeedReader";

    private AppLog() {
    }

    public static void error(Throwable ex) {
        // String.valueOf turns a null message into the text "null"; ex itself must be non-null.
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
