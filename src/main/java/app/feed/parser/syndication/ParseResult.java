/*
 * Pairs a status with a feed. The package-private constructor leaves creation to this package's
 * parsers. On NoChange and Failed, the feed is the caller's own, unchanged.
 */
package app.feed.parser.syndication;

import com.appyet.data.Feed;

/** Outcome of a parse: the new feed on Success, the given feed otherwise. */
public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() { return status; }
    public Feed getFeed() { return feed; }
}
