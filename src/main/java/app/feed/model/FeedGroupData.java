/*
 * Holds the feed ids that a feed-group module's stored json maps onto.
 */
package app.feed.model;

import java.util.List;

/** The json data of a FeedGroup module: the ids of its feeds. */
public class FeedGroupData {
    public List<Long> feedIds;
}
