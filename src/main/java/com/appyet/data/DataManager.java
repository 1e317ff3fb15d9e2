/*
 * Keeps modules, their feeds and the feeds' items in one SQLite database, seeded from the app
 * metadata on first open. Every list query goes through queryItems, which joins items to feeds and
 * modules, keeps only subscribed modules and undeleted items, applies the hide-read setting and
 * the chosen sort, and pages with LIMIT and OFFSET. readItems turns the cursor into FeedItem
 * objects, each linked to its cached Feed. storeFeed and setItemsDeleted wrap their loops in one
 * transaction; other writes are single statements.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import app.feed.model.FeedGroupData;

import java.util.ArrayList;
import java.util.List;

/** The app's store of modules, feeds and their items, on SQLite. */
public class DataManager extends SQLiteOpenHelper {
    /**
     * Module ids come from the metadata, while SQLite assigns feed and item ids. UNIQUE (FeedId,
     * Guid) lets storeFeed insert a feed's whole item list on every sync without making
     * duplicates.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT)",
            "CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER,"
                    + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                    + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))"};
    private final ApplicationContext context;

    public DataManager(ApplicationContext context) {
        // The database is opened, and on first use created through onCreate, by the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, "feeds.db", null, 1);
        this.context = context;
    }

    /** Creates the schema and stores the modules and feeds that the metadata names. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this once, inside its creation transaction; if it throws, nothing
        // is kept and it runs again on the next open.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        for (MetadataModule m : context.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Name", m.Name);
            v.put("Type", m.Type);
            v.put("Layout", m.Layout);
            v.put("JsonData", m.JsonData);
            // IsSubscribed takes its default of 1, so every module starts subscribed; insert
            // returns -1 on a failed row instead of throwing.
            db.insert("Module", null, v);
        }
        for (MetadataModuleFeed f : context.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Title", f.Title);
            v.put("Link", f.Link);
            // Feed rows start with only module, guid, title and link; the type, image and HTTP
            // validators arrive with the first storeFeed.
            db.insert("Feed", null, v);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsSubscribed = 1", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            return c.moveToNext() ? readModule(c) : null;
        }
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // Only feeds of subscribed modules; the join also drops feeds whose module row is missing.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Feed.* FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsSubscribed = 1", null)) {
            while (c.moveToNext()) {
                feeds.add(readFeed(c));
            }
        }
        return feeds;
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // 1 = 1 is always true, so only the shared filters apply.
        return queryItems("1 = 1", new ArrayList<>(), limit, offset);
    }

    /** Items of subscribed feeds matching where (with its arguments), less deleted and, by setting, read ones, in the set sort order. */
    public List<FeedItem> queryItems(String where, List<String> args, long limit, long offset) {
        // Copies args so the caller's list is left unchanged, then appends limit and offset to
        // fill the two trailing placeholders in order.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        // where is pasted inside parentheses, so an OR in it cannot escape the shared filters; its
        // values must come through args as ? placeholders. For example, getModuleItems(5, 20, 40)
        // binds 5, 20 and 40 and returns items 41 to 60 of module 5.
        String sql = "SELECT FeedItem.* FROM FeedItem JOIN Feed ON Feed.FeedId = FeedItem.FeedId JOIN Module ON Module.ModuleId = Feed.ModuleId"
                + " WHERE Module.IsSubscribed = 1 AND FeedItem.IsDeleted = 0" + (context.settings.isHideRead() ? " AND FeedItem.IsRead = 0" : "")
                + " AND (" + where + ") ORDER BY " + orderBy() + " LIMIT ? OFFSET ?";
        return readItems(getReadableDatabase().rawQuery(sql, all.toArray(new String[0])));
    }

    /** The ORDER BY of the sort order chosen from R.array.sortarticleby_entries. */
    private String orderBy() {
        // 0, or any unknown value, sorts newest first; FeedItemId breaks ties between equal dates
        // so the order is the same on every call.
        switch (context.settings.getSortOrder()) {
            case 1:
                return "FeedItem.PubDate ASC, FeedItem.FeedItemId ASC";
            case 2:
                return "FeedItem.Title COLLATE NOCASE ASC";
            default:
                return "FeedItem.PubDate DESC, FeedItem.FeedItemId DESC";
        }
    }

    public long getUnreadCount() {
        // Ignores the hide-read setting and the sort order, and counts every unread, undeleted
        // item of a subscribed module.
        return android.database.DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem JOIN Feed ON Feed.FeedId = FeedItem.FeedId JOIN Module ON Module.ModuleId = Feed.ModuleId"
                + " WHERE Module.IsSubscribed = 1 AND FeedItem.IsDeleted = 0 AND FeedItem.IsRead = 0", null);
    }

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        return queryItems("Feed.ModuleId = ?", list(moduleId), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData group, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // group.feedIds must not be null here; an empty list gives IN (NULL), which matches no
        // item.
        for (Long id : group.feedIds) {
            args.add(String.valueOf(id));
        }
        return queryItems("FeedItem.FeedId IN (" + placeholders(args.size()) + ")", args, limit, offset);
    }

    /** Items whose title or text holds the term. */
    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // A null term gives %%, which matches every item with a non-null title or description. %
        // and _ in the term act as wildcards, and SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + (term == null ? "" : term) + "%";
        return queryItems("FeedItem.Title LIKE ? OR FeedItem.Description LIKE ?", list(like, like), limit, offset);
    }

    /** Items matching where whose ids are among ids (the tracked downloads). */
    public List<FeedItem> getDownloadedItems(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        for (Long id : ids) {
            args.add(String.valueOf(id));
        }
        // An empty ids list gives IN (NULL), so no item is returned.
        return queryItems(where + " AND FeedItem.FeedItemId IN (" + placeholders(args.size()) + ")", args, limit, offset);
    }

    /** The stored state of the given items (nulls skipped), deleted ones included. */
    public List<FeedItem> getLatestItems(List<FeedItem> items) {
        List<String> args = new ArrayList<>();
        for (FeedItem i : items) {
            if (i != null && i.getFeedItemId() != null) {
                args.add(String.valueOf(i.getFeedItemId()));
            }
        }
        // Bypasses queryItems, so read, deleted and unsubscribed items all come back, in no set
        // order; an input with no ids gives an empty list.
        return readItems(getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(args.size()) + ")", args.toArray(new String[0])));
    }

    /** Stores a parsed feed's title, type and HTTP validators, and inserts its items not stored yet. */
    public void storeFeed(Feed feed) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // COALESCE keeps the stored title and image when the parsed feed has none, while the
            // type and validators are always overwritten, nulls included. getFeedType must not be
            // null, since name() is called on it.
            db.execSQL("UPDATE Feed SET Title = COALESCE(?, Title), ImageLink = COALESCE(?, ImageLink), FeedType = ?, ETag = ?, LastModified = ? WHERE FeedId = ?",
                    new Object[]{feed.getTitle(), feed.getImageLink(), feed.getFeedType().name(), feed.getETag(), feed.getLastModified(), feed.getFeedId()});
            for (FeedItem i : feed.getFeedItems()) {
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.getFeedId());
                v.put("Guid", i.getGuid());
                v.put("Title", i.getTitle());
                v.put("Link", i.getLink());
                v.put("Description", i.getDescription());
                v.put("Author", i.getAuthor());
                v.put("PubDate", i.getPubDate());
                v.put("EnclosureLink", i.getEnclosureLink());
                v.put("EnclosureType", i.getEnclosureType());
                v.put("EnclosureDuration", i.getEnclosureDuration());
                // CONFLICT_IGNORE skips an item whose (FeedId, Guid) is already stored, which
                // keeps its read, star and position state but leaves its stored text unrefreshed.
                db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Without this mark, endTransaction rolls everything back, so an exception leaves
            // neither the feed update nor any of its items.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setRead(FeedItem item, boolean read) {
        // Changes only the row; the item object's own flag is left as it was, unlike in markRead.
        update("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", read ? 1 : 0, item.getFeedItemId());
    }

    public void setStar(Long feedItemId, boolean star) {
        update("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", star ? 1 : 0, feedItemId);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        // A null position stores NULL, which readItems reads back as null.
        update("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", position, feedItemId);
    }

    /** Marks read the items of the module's feeds; a FeedGroup module's feeds are those of its group. */
    public void markModuleRead(Long moduleId) {
        Module m = getModule(moduleId);
        // The json is parsed only for FeedGroup modules; a FeedGroup whose parse gives null or no
        // feedIds falls back to the module's own feeds.
        FeedGroupData group = m != null && "FeedGroup".equals(m.getType()) ? new Gson().fromJson(m.getJsonData(), FeedGroupData.class) : null;
        if (group == null || group.feedIds == null) {
            update("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", moduleId);
            return;
        }
        for (Long feedId : group.feedIds) {
            // One statement per feed and no transaction, so an error partway through leaves the
            // earlier feeds marked.
            update("UPDATE FeedItem SET IsRead = 1 WHERE FeedId = ?", feedId);
        }
    }

    /** Marks read the items that a FeedQuery module's query selects. */
    public void markQueryRead(String query) {
        // query is pasted in as a subquery and must select a FeedItemId column.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (SELECT FeedItemId FROM (" + query + "))");
    }

    public void markRead(List<FeedItem> items) {
        for (FeedItem i : items) {
            if (i != null) {
                // Updates the in-memory item as well as its row; null entries are skipped.
                i.setIsRead(true);
                setRead(i, true);
            }
        }
    }

    public void setItemDeleted(FeedItem item, boolean deleted) {
        update("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", deleted ? 1 : 0, item.getFeedItemId());
    }

    /** Returns how many items changed. */
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem i : items) {
                ContentValues v = new ContentValues();
                v.put("IsDeleted", deleted ? 1 : 0);
                // update returns the number of rows changed, 0 for an id no longer stored, so
                // count can come out below items.size().
                count += db.update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(i.getFeedItemId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void setModuleLayout(Long moduleId, String layout) {
        update("UPDATE Module SET Layout = ? WHERE ModuleId = ?", layout, moduleId);
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        // An unsubscribed module's items stay stored until cleanup runs, but every item query
        // already leaves them out.
        update("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", subscribed ? 1 : 0, moduleId);
    }

    /** Removes the items of feeds whose module is no longer subscribed. */
    public void cleanup() {
        // Deletes only items; the Feed and Module rows stay, so subscribing again finds the feeds
        // still in place.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsSubscribed = 0)");
    }

    private void update(String sql, Object... args) {
        getWritableDatabase().execSQL(sql, args);
    }

    /**
     * Turns each value into its string form for binding; a null becomes the text null.
     */
    private static List<String> list(Object... values) {
        List<String> l = new ArrayList<>();
        for (Object v : values) {
            l.add(String.valueOf(v));
        }
        return l;
    }

    /**
     * Joins n placeholders with commas, so 3 gives ?, ?, ?; 0 gives NULL, so the IN list is never
     * empty and matches no row.
     */
    private static String placeholders(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(i == 0 ? "?" : ", ?");
        }
        return b.length() == 0 ? "NULL" : b.toString();
    }

    /**
     * Closes the cursor when done, even on error, so callers hand it over and must not use it
     * afterwards.
     */
    public List<FeedItem> readItems(Cursor c) {
        List<FeedItem> items = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                long feedId = c.getLong(c.getColumnIndexOrThrow("FeedId"));
                // Each item gets the FeedCache's Feed when the cache holds it, otherwise a bare
                // Feed carrying only its id, so getFeed is never null but may lack a title and
                // link.
                Feed feed = context.feedCache.feeds != null ? context.feedCache.feeds.get(feedId) : null;
                if (feed == null) {
                    feed = new Feed();
                    feed.setFeedId(feedId);
                }
                i.setFeed(feed);
                i.setGuid(string(c, "Guid"));
                i.setTitle(string(c, "Title"));
                i.setLink(string(c, "Link"));
                i.setDescription(string(c, "Description"));
                i.setAuthor(string(c, "Author"));
                int col = c.getColumnIndexOrThrow("PubDate");
                // Nullable columns are checked with isNull first, since getLong and getInt would
                // read NULL as 0.
                i.setPubDate(c.isNull(col) ? null : c.getLong(col));
                i.setEnclosureLink(string(c, "EnclosureLink"));
                i.setEnclosureType(string(c, "EnclosureType"));
                col = c.getColumnIndexOrThrow("EnclosureDuration");
                i.setEnclosureDuration(c.isNull(col) ? null : c.getInt(col));
                col = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                i.setEnclosureCurrentPosition(c.isNull(col) ? null : c.getInt(col));
                i.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
                i.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
                i.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
                items.add(i);
            }
        } finally {
            c.close();
        }
        return items;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Module readModule(Cursor c) {
        Module m = new Module();
        m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        m.setGuid(string(c, "Guid"));
        m.setName(string(c, "Name"));
        m.setType(string(c, "Type"));
        m.setLayout(string(c, "Layout"));
        m.setJsonData(string(c, "JsonData"));
        m.setIsSubscribed(c.getInt(c.getColumnIndexOrThrow("IsSubscribed")) != 0);
        return m;
    }

    private static Feed readFeed(Cursor c) {
        Feed f = new Feed();
        f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
        f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        f.setGuid(string(c, "Guid"));
        f.setTitle(string(c, "Title"));
        f.setLink(string(c, "Link"));
        f.setImageLink(string(c, "ImageLink"));
        String type = string(c, "FeedType");
        // valueOf throws IllegalArgumentException for a stored name that FeedTypeEnum no longer
        // has; storeFeed writes name(), so the two match.
        f.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
        f.setETag(string(c, "ETag"));
        f.setLastModified(string(c, "LastModified"));
        return f;
    }
}
