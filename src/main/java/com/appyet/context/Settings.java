/*
 * Caches the article-list settings from the private settings preferences file in fields and writes
 * each change back at once. Getters read the cached values, so a change made to the file elsewhere
 * shows only after reload. The default layout alone is read from the file on each call, with the
 * metadata's default as the fallback.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's settings for article lists. */
public class Settings {
    private final ApplicationContext context;
    private final SharedPreferences prefs;
    private int sortOrder;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;

    public Settings(ApplicationContext context) {
        this.context = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        reload();
    }

    public void reload() {
        sortOrder = prefs.getInt("SortOrder", 0);
        hideRead = prefs.getBoolean("HideRead", false);
        // Defaults: sort order 0, read items shown, a confirmation before marking all read, and no
        // unread mark on starring.
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
    }

    /** Index into R.array.sortarticleby_entries. */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        // The field is updated first, so getters see the new value before the asynchronous apply
        // finishes.
        this.sortOrder = sortOrder;
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", context.metadata.MetadataSetting.DefaultLayout);
    }
}
