/*
 * Configures the shared parser for RSS 1.0: the root is matched in the RDF namespace, while
 * channel and item names stay bare in the RSS 1.0 namespace.
 */
package app.feed.parser.syndication;

import android.content.Context;

/** RSS 1.0: root rdf:RDF, channel and item elements in the RSS 1.0 namespace. */
public class RdfParser extends SyndicationParser {
    public RdfParser(Context context) {
        super("RDF", RDF, "http://purl.org/rss/1.0/", "item");
    }
}
