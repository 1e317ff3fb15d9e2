/*
 * Configures the shared parser for Atom, whose elements all sit in the Atom namespace and so keep
 * bare names.
 */
package app.feed.parser.syndication;

import android.content.Context;

/** Atom 1.0: root feed, items are entry elements. */
public class AtomParser extends SyndicationParser {
    public AtomParser(Context context) {
        super("feed", ATOM, ATOM, "entry");
    }
}
