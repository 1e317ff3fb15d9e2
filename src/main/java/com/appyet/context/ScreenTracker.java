/*
 * Holds the front screen's view type in a public field, which is null until first set.
 */
package com.appyet.context;

import app.feed.core.AppTypes;

/** Remembers which kind of screen is in front. */
public class ScreenTracker {
    public AppTypes.ViewType currentView;

    public void setCurrentView(AppTypes.ViewType view) {
        currentView = view;
    }
}
