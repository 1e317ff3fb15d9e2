package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/** Fetches the subscribed feeds and stores their new items. */
public class FeedSync {
    private final ApplicationContext context;
    private int runningCount;

    public FeedSync(ApplicationContext context) {
        this.context = context;
    }

    public synchronized int getRunningCount() {
        return runningCount;
    }

    public void syncAll(boolean manual) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void syncModule(Long moduleId, boolean manual) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void prepareItem(Feed feed, FeedItem item) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void prepareItems(List<FeedItem> items, boolean stored) {
        throw new UnsupportedOperationException("issue 3");
    }
}
