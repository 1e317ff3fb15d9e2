/*
 * Groups the enums for what an article list shows and which screen is in front; the class cannot
 * be instantiated.
 */
package app.feed.core;

public final class AppTypes {
    private AppTypes() {
    }

    /** What an article list shows. */
    public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }

    /** The screen in front, as the screen tracker records it. */
    public enum ViewType { FeedArticleView, ForumView }
}
