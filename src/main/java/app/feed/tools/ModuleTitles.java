/*
 * Turns module names into display titles by looking them up as string resources in the app's
 * package, and falls back to the name itself.
 */
package app.feed.tools;

import android.content.Context;

public final class ModuleTitles {
    private ModuleTitles() {
    }

    /** A module name that names a string resource ("@string/x" or "x") shows that string. */
    public static String getTitle(Context context, String name) {
        if (name == null) {
            return null;
        }
        // 8 is the length of "@string/", so "@string/news" looks up "news".
        String key = name.startsWith("@string/") ? name.substring(8) : name;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 when there is no such resource, so a name like "Sports" with no
        // matching string stays "Sports".
        return id != 0 ? context.getString(id) : name;
    }
}
