/*
 * Saves and reads a forum's user name and password in the private forum preferences file, keyed by
 * module id, so each module keeps its own pair. Writes use apply, which returns before the disk
 * write finishes.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.model.entity.ForumModule;

/** Stored sign-in credentials, one pair per forum module. */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(ApplicationContext context) {
        prefs = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    public String getForumUserName(ForumModule forum) {
        // Returns null when nothing was saved for this module.
        return prefs.getString("UserName_" + forum.moduleId, null);
    }

    public void setForumUserName(ForumModule forum, String userName) {
        prefs.edit().putString("UserName_" + forum.moduleId, userName).apply();
    }

    public String getForumPassword(ForumModule forum) {
        return prefs.getString("Password_" + forum.moduleId, null);
    }

    public void setForumPassword(ForumModule forum, String password) {
        prefs.edit().putString("Password_" + forum.moduleId, password).apply();
    }
}
