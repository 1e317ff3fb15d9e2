/*
 * Sets an activity's theme from the resource id the application's theme manager reports. The cast
 * requires the application object to be an ApplicationContext.
 */
package app.feed.data;

import android.app.Activity;

import com.appyet.context.ApplicationContext;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Applies the app's light or dark theme to the activity. */
    public static void apply(Activity activity) {
        ApplicationContext context = (ApplicationContext) activity.getApplicationContext();
        activity.setTheme(context.themeManager.getThemeResId());
    }
}
