/*
 * Configures the shared parser for plain RSS; empty namespace strings match elements that declare
 * none, so their names stay bare.
 */
package app.feed.parser.syndication;

import android.content.Context;

/** RSS 0.9x/2.0: root rss without namespace, items are item elements. */
public class RssParser extends SyndicationParser {
    public RssParser(Context context) {
        super("rss", "", "", "item");
    }
}
