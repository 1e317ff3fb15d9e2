/*
 * Writes each screen name to the debug log under the tag Analytics.
 */
package com.appyet.context;

import android.util.Log;

/** Stand-in for the analytics service, which is not part of this app: screens are only logged. */
public class Analytics {
    public void trackScreen(String screen) {
        Log.d("Analytics", screen);
    }
}
