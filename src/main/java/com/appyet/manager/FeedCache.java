/*
 * Caches feed lists and their metadata for the list screens. It also pages the stored items of a
 * FeedQuery module by running that module's metadata query. The public maps and list start null,
 * since the constructor does not set them.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Feeds and their metadata kept between list loads, and the FeedQuery modules' items. */
public class FeedCache {
    private final ApplicationContext context;
    public List<Feed> feedList;
    public Hashtable<Long, Feed> feeds;
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds;

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /** Runs the metadata query of the FeedQuery module. */
    public List<FeedItem> getModuleItems(Module module, long limit, long offset) {
        // First finds the metadata module whose Guid equals the module's guid. Then it takes the
        // first MetadataModuleFeedSql whose ModuleId is that module's Id.
        for (MetadataModule mm : context.metadata.MetadataModules) {
            if (mm.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == mm.Id) {
                        // The query is wrapped in a subselect so paging works whatever it selects.
                        // Limit 20 with offset 40 returns its rows 41 to 60.
                        return context.dataManager.readItems(context.dataManager.getReadableDatabase().rawQuery(
                                "SELECT * FROM (" + sql.Query + ") LIMIT ? OFFSET ?", new String[]{String.valueOf(limit), String.valueOf(offset)}));
                    }
                }
            }
        }
        // A module with no matching metadata or query yields an empty list, not null.
        return new ArrayList<>();
    }
}
