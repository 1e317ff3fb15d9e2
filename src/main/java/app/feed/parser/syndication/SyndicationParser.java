/*
 * Downloads a feed with conditional requests and redirects handled by hand, then streams the XML
 * once with a pull parser into a new Feed. Subclasses only supply the root name and namespace, the
 * namespace whose names stay bare, and the item element name. parse never throws: network, XML and
 * date errors all come back as Failed with the caller's feed. read tracks a depth-indexed path so
 * each start tag knows its parent's short name, and text consumes an element up to its end tag,
 * leaving the parser on that end tag.
 */
package app.feed.parser.syndication;

import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fetches feed.getLink() and reads the document when its root is this format's. Elements are keyed
 * "parent/name", names in the format's namespace bare, known extensions prefixed (content:, dc:, itunes:).
 */
public abstract class SyndicationParser {
    static final String ATOM = "http://www.w3.org/2005/Atom", RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    /**
     * Tried in order, and the first pattern that parses wins. Day-name forms used by RSS come
     * first, then ISO forms with a zone before those without.
     */
    private static final String[] DATES = {"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
    private final String root, rootNs, home, item;

    SyndicationParser(String root, String rootNs, String home, String item) {
        this.root = root;
        this.rootNs = rootNs;
        this.home = home;
        this.item = item;
    }

    public ParseResult parse(Feed feed) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(feed.getLink());
            // i counts requests: i == 5 is the sixth, so at most five redirects are followed
            // before a further 3xx fails.
            for (int i = 0; ; i++) {
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Redirects are followed here so each hop carries the conditional headers, may
                // switch protocol and is counted.
                c.setInstanceFollowRedirects(false);
                // The validators saved from the last successful parse let the server answer 304.
                if (feed.getETag() != null) c.setRequestProperty("If-None-Match", feed.getETag());
                if (feed.getLastModified() != null) c.setRequestProperty("If-Modified-Since", feed.getLastModified());
                int code = c.getResponseCode();
                if (code == 304) return new ParseResult(ParseResult.Status.NoChange, feed);
                if (code / 100 == 2) break;
                // Any code that is not 2xx or 3xx, such as 404 or 500, fails.
                if (code / 100 != 3 || i == 5) return new ParseResult(ParseResult.Status.Failed, feed);
                // A relative Location resolves against the current URL.
                url = new URL(url, c.getHeaderField("Location"));
                // Closes the finished hop; the connection that breaks out of the loop is the one
                // closed in finally.
                c.disconnect();
            }
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            try (InputStream in = c.getInputStream()) {
                // A null encoding lets the parser take it from the XML declaration.
                p.setInput(in, null);
                // Skips the prolog and stops on the root start tag.
                p.nextTag();
                // A document of another format, or the same name in the wrong namespace, gives
                // Failed.
                if (!root.equals(p.getName()) || !rootNs.equals(p.getNamespace())) {
                    return new ParseResult(ParseResult.Status.Failed, feed);
                }
                // Identity fields are copied from the caller's feed; title and image come from the
                // document, and ETag and Last-Modified from this response for the next request.
                Feed f = new Feed();
                f.setFeedId(feed.getFeedId());
                f.setModuleId(feed.getModuleId());
                f.setGuid(feed.getGuid());
                f.setLink(feed.getLink());
                f.setETag(c.getHeaderField("ETag"));
                f.setLastModified(c.getHeaderField("Last-Modified"));
                f.setFeedItems(read(p, f));
                return new ParseResult(ParseResult.Status.Success, f);
            }
        } catch (Exception e) {
            return new ParseResult(ParseResult.Status.Failed, feed);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private List<FeedItem> read(XmlPullParser p, Feed f) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        // Maps each depth to the short name of the element last opened at that depth. Deeper
        // entries go stale when a sibling opens, but lookups only ever read the parent of the
        // current tag.
        Map<Integer, String> path = new HashMap<>();
        FeedItem it = null;
        int itemDepth = 0;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            int d = p.getDepth();
            // The item's own end tag: when no guid or id was found, its link becomes the guid.
            if (e == XmlPullParser.END_TAG && d == itemDepth && it != null) {
                if (it.getGuid() == null) it.setGuid(it.getLink());
                it = null;
            }
            // Only start tags are handled; element text is read by text().
            if (e != XmlPullParser.START_TAG) continue;
            String ns = p.getNamespace(), q = p.getName();
            // Example: creator in the Dublin Core namespace becomes "dc:creator"; a name from any
            // other unknown namespace becomes "{namespace}name".
            q = ns.equals(home) ? q : ns.equals("http://purl.org/rss/1.0/modules/content/") ? "content:" + q
                    : ns.equals("http://purl.org/dc/elements/1.1/") ? "dc:" + q
                    : ns.equals("http://www.itunes.com/dtds/podcast-1.0.dtd") ? "itunes:" + q : "{" + ns + "}" + q;
            // An item element nested inside an open item does not start a new item. The name is
            // changed to "item" so that Atom entry children key as "item/title" like the RSS ones.
            if (it == null && q.equals(item)) {
                items.add(it = new FeedItem());
                // Gives RSS 1.0 items their guid from rdf:about; other formats have no such
                // attribute and get null here.
                it.setGuid(p.getAttributeValue(RDF, "about"));
                itemDepth = d;
                q = "item";
            }
            path.put(d, q);
            // Example: title under channel gives "channel/title". The root has no parent, so its
            // key starts with "null/" and matches no case.
            String key = path.get(d - 1) + "/" + q, href = p.getAttributeValue(null, "href"), v;
            // Outside an item only the feed's title and image are read; continue skips the item
            // cases.
            if (it == null) {
                switch (key) {
                    case "channel/title": case "feed/title": f.setTitle(text(p)); break;
                    case "image/url": case "feed/logo": f.setImageLink(text(p)); break;
                    // Fills the image only when none is set yet; an image/url or Atom logo met
                    // later still replaces it.
                    case "channel/itunes:image": if (f.getImageLink() == null) f.setImageLink(href); break;
                }
                continue;
            }
            switch (key) {
                case "item/title": it.setTitle(text(p)); break;
                case "item/link":
                    String rel = p.getAttributeValue(null, "rel");
                    // No href means an RSS text link. An Atom link with rel enclosure is a media
                    // file, one with no rel or alternate is the article link, and other rels are
                    // ignored.
                    if (href == null) it.setLink(text(p));
                    else if ("enclosure".equals(rel)) enclosure(it, href, p);
                    else if (rel == null || rel.equals("alternate")) it.setLink(href);
                    break;
                case "item/enclosure": enclosure(it, p.getAttributeValue(null, "url"), p); break;
                case "item/content:encoded": case "item/content":
                    // Full content replaces any summary whenever it is non-empty; empty content
                    // keeps the summary.
                    if (!(v = text(p)).isEmpty()) it.setDescription(v);
                    break;
                case "item/description": case "item/summary":
                    // A summary is only used when no description has been set yet.
                    if (it.getDescription() == null) it.setDescription(text(p));
                    break;
                // Only an author element with no namespace, as in RSS, carries the name as text;
                // an Atom author's name comes through author/name.
                case "item/author": if (ns.isEmpty()) it.setAuthor(text(p)); break;
                case "author/name": case "item/dc:creator": it.setAuthor(text(p)); break;
                case "item/pubDate": case "item/published": it.setPubDate(date(text(p))); break;
                // pubDate and published always set the date; updated and dc:date only fill it when
                // still empty.
                case "item/updated": case "item/dc:date": if (it.getPubDate() == null) it.setPubDate(date(text(p))); break;
                // Replaces a guid taken from rdf:about.
                case "item/guid": case "item/id": it.setGuid(text(p)); break;
                case "item/itunes:duration": it.setEnclosureDuration(duration(text(p))); break;
            }
        }
        return items;
    }

    private static void enclosure(FeedItem it, String link, XmlPullParser p) {
        it.setEnclosureLink(link);
        it.setEnclosureType(p.getAttributeValue(null, "type"));
    }

    /** The element's text; the markup inside a div of type="xhtml" content is kept. */
    private static String text(XmlPullParser p) throws Exception {
        // Only content of type xhtml has its markup rebuilt; for other types, only the text nodes
        // are joined.
        boolean x = "xhtml".equals(p.getAttributeValue(null, "type"));
        StringBuilder b = new StringBuilder();
        // Runs until the end tag at the starting depth d, so nested end tags do not stop it, and
        // the parser is left on the element's own end tag.
        for (int d = p.getDepth(), e; (e = p.next()) != XmlPullParser.END_TAG || p.getDepth() > d; ) {
            if (e == XmlPullParser.TEXT) {
                b.append(x ? esc(p.getText()) : p.getText());
            } else if (x && p.getDepth() > d + 1) {
                if (e == XmlPullParser.END_TAG) {
                    b.append("</").append(p.getName()).append('>');
                    continue;
                }
                b.append('<').append(p.getName());
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    // Attribute values are escaped again because the parser returns them decoded.
                    b.append(' ').append(p.getAttributeName(i)).append("=\"").append(esc(p.getAttributeValue(i))).append('"');
                }
                b.append('>');
            }
        }
        return b.toString().trim();
    }

    private static String esc(String s) {
        // & is replaced first so the entities added afterwards are not escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Long date(String s) {
        // Strips fractional seconds, which none of the patterns accept; 10:15:30.250+02:00 becomes
        // 10:15:30+02:00.
        s = s.replaceFirst("\\.\\d+", "");
        for (String pattern : DATES) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            // UTC only applies to patterns without a zone, so a bare date is read as midnight UTC.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // parse(String) accepts a leading match and ignores trailing text, which is why
                // longer patterns are tried before shorter ones.
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        // Null when no pattern fits; s is never null here, since text() returns a string.
        return null;
    }

    private static Integer duration(String s) {
        int v = 0;
        try {
            // Each part shifts the total by 60: "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723
            // seconds, and "90" gives 90. An empty string or a non-numeric part gives null.
            for (String part : s.split(":")) v = v * 60 + Integer.parseInt(part.trim());
            return v;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
