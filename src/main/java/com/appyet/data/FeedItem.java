/*
 * Holds an article's stored columns plus public fields of row state that the list adapter reads
 * and writes. compare and applyChange cover the same five stored fields: compare tells whether a
 * fresher copy differs in what the list shows, and applyChange copies those fields across.
 * getMediaUrl turns the enclosure link into the URI that DownloadTracker uses as a key.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Objects;

/**
 * One article of a feed, one row of the FeedItem table.
 */
public class FeedItem {
    /**
     * An item starts with flag None until a setter changes it.
     */
    public enum FlagEnum { None, New }

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    /** Publication time in milliseconds since the epoch. */
    private Long pubDate;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Only the explicit initialiser gives None; a new item is never flagged New by this class.
     */
    private FlagEnum flag = FlagEnum.None;

    // Row state drawn by the adapter: download state (-1 none), percentage and playback.
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Long getPubDate() { return pubDate; }
    public void setPubDate(Long pubDate) { this.pubDate = pubDate; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The enclosure as a URI, the key of its download. */
    public Uri getMediaUrl() {
        // An item without an enclosure gets null. DownloadTracker.getDownload answers null for a
        // null URI, so such an item simply has no download.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /** True when the stored state that the list shows equals other's. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Only read, star and deleted flags, playback position and title count. Description, date
        // and download state may differ while this still returns true. Objects.equals makes two
        // null positions equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(title, other.title);
    }

    /** Copies the stored state of a fresher copy of this item. */
    public void applyChange(FeedItem changed) {
        // Copies exactly the fields compare checks, so afterwards compare against changed returns
        // true. The download state and playback fields of this object are left as they were.
        isRead = changed.isRead;
        isStar = changed.isStar;
        isDeleted = changed.isDeleted;
        enclosureCurrentPosition = changed.enclosureCurrentPosition;
        title = changed.title;
    }
}
