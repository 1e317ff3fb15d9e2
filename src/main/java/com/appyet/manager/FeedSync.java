/*
 * Each sync request starts a daemon thread that runs through the stored feeds, parsing, preparing
 * and storing each. runningCount counts live threads under this object's lock. Every thread sends
 * the feed-updated broadcast when it ends, even after an error. prepareItem and prepareItems are
 * public so other code can normalise items the same way.
 */
package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.feed.parser.syndication.AtomParser;
import app.feed.parser.syndication.ParseResult;
import app.feed.parser.syndication.RdfParser;
import app.feed.parser.syndication.RssParser;
import app.feed.util.AppLog;

/** Fetches the subscribed feeds and stores their new items. */
public class FeedSync {
    private final ApplicationContext context;
    /**
     * Guarded by this object's monitor in both getRunningCount and the worker's finally block.
     */
    private int runningCount;

    public FeedSync(ApplicationContext context) {
        this.context = context;
    }

    public synchronized int getRunningCount() {
        return runningCount;
    }

    public void syncAll(boolean manual) {
        start(null);
    }

    public void syncModule(Long moduleId, boolean manual) {
        start(moduleId);
    }

    /** Syncs the feeds of moduleId (all feeds when null) on a thread of its own, then announces the update. */
    private synchronized void start(Long moduleId) {
        // Counted before the thread starts, so getRunningCount is already above zero when start
        // returns.
        runningCount++;
        Thread thread = new Thread(() -> {
            try {
                // An exception from any feed ends the whole loop; the remaining feeds wait for the
                // next sync.
                for (Feed feed : context.dataManager.getFeeds()) {
                    if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                        sync(feed);
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            } finally {
                // setPackage limits delivery to this app's own receivers. Sending from finally
                // means listeners refresh after failures too.
                context.sendBroadcast(new Intent(context.feedUpdatedAction).setPackage(context.getPackageName()));
                // Inside the lambda, this is still the FeedSync instance, so this is the same
                // monitor that getRunningCount uses.
                synchronized (this) {
                    runningCount--;
                }
            }
        }, "FeedSync");
        thread.setDaemon(true);
        thread.start();
    }

    /** Parses the feed as RSS, then Atom, then RDF, and stores what a successful parse gives. */
    private void sync(Feed feed) {
        ParseResult r = new RssParser(context).parse(feed);
        Feed.FeedTypeEnum type = Feed.FeedTypeEnum.RSS;
        // The next parser is tried only on Failed. Any other non-Success status skips the
        // remaining parsers and is rejected below.
        if (r.getStatus() == ParseResult.Status.Failed) {
            r = new AtomParser(context).parse(feed);
            type = Feed.FeedTypeEnum.ATOM;
        }
        if (r.getStatus() == ParseResult.Status.Failed) {
            r = new RdfParser(context).parse(feed);
            type = Feed.FeedTypeEnum.RDF;
        }
        if (r.getStatus() != ParseResult.Status.Success) {
            return;
        }
        Feed parsed = r.getFeed();
        parsed.setFeedType(type);
        for (FeedItem item : parsed.getFeedItems()) {
            prepareItem(parsed, item);
        }
        // Passing true keeps the parsed order and only removes repeated guids.
        prepareItems(parsed.getFeedItems(), true);
        context.dataManager.storeFeed(parsed);
    }

    /** Fills in what a parsed item lacks: its feed, a guid (link, else title), a date (now), trimmed text. */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // A missing title becomes "", so the guid fallback below never stores null.
        item.setTitle(item.getTitle() == null ? "" : item.getTitle().trim());
        if (item.getLink() != null) {
            item.setLink(item.getLink().trim());
        }
        if (item.getGuid() == null) {
            // The link is trimmed first, so " x " and "x" give the same guid and repeats are
            // caught by prepareItems.
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        if (item.getPubDate() == null) {
            // Undated items get the time of this sync and so sort as the newest.
            item.setPubDate(System.currentTimeMillis());
        }
    }

    /** Drops items repeating a guid; items not stored are ordered newest first, as the store lists them. */
    public void prepareItems(List<FeedItem> items, boolean stored) {
        Set<String> guids = new HashSet<>();
        // HashSet.add is false for a guid already seen, so the first copy is kept: guids a, b, a
        // leave a, b.
        items.removeIf(item -> !guids.add(item.getGuid()));
        if (!stored) {
            // Comparator.comparing throws on a null date, so this relies on prepareItem having set
            // every pubDate.
            items.sort(Comparator.comparing(FeedItem::getPubDate).reversed());
        }
    }
}
