/*
 * Declares a single callback for telling a screen that its content should be refreshed.
 */
package app.feed.ui;

public interface ContentRefreshListener {
    void onContentRefresh();
}
