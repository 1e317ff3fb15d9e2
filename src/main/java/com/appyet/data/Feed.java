/*
 * Plain holder for a feed's stored columns and, after a parse, the items read from it. It has no
 * logic of its own, and every field stays null until a setter runs.
 */
package com.appyet.data;

import java.util.List;

/**
 * A subscribed feed, one row of the Feed table; a parsed feed also carries its items.
 */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    /**
     * FeedSync.sync records which parser succeeded here: RSS is tried first, then Atom, then RDF.
     */
    private FeedTypeEnum feedType;
    /** HTTP validators of the last fetch, sent back so an unchanged feed answers 304. */
    private String eTag;
    private String lastModified;
    /**
     * A parse fills this list. FeedSync walks it and points each item back at this feed through
     * FeedItem.setFeed. It then removes repeated guids from the list in place and hands the feed
     * to storeFeed, so the list must allow removal.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public String getETag() { return eTag; }
    public void setETag(String eTag) { this.eTag = eTag; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
