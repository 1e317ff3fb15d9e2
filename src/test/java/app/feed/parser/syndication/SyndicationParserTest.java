/*
 * Runs the RSS, Atom and RDF parsers against a local HTTP server that serves fixed documents,
 * checking parsed fields, failures, redirects and conditional requests. The server answers /moved
 * with a 301 to /rss, any request carrying If-None-Match v1 with a 304, and any other path with
 * its document and an ETag of v1. Helpers build a feed with id 7 at a given path and check the
 * common feed fields in one concatenated string.
 */
package app.feed.parser.syndication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyndicationParserTest {
    /**
     * All three fixtures give the same instant, so every parser must yield these milliseconds. The
     * RDF date's .250 fraction is expected to be dropped, and the leading space fits the joined
     * strings.
     */
    private static final String JAN2 = " 1704189600000"; // 2024-01-02T10:00:00Z
    private final Map<String, String> docs = new HashMap<>();
    private final Context c = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        docs.put("/rss", "<rss xmlns:content='http://purl.org/rss/1.0/modules/content/' xmlns:itunes="
                + "'http://www.itunes.com/dtds/podcast-1.0.dtd'><channel><title>C</title><image><url>i.png</url><title>L</title>"
                + "</image><item><title>E1</title><description>s</description><content:encoded><![CDATA[<p>f</p>]]>"
                + "</content:encoded><author>an</author><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><guid>g1</guid>"
                + "<enclosure url='e.mp3' type='audio/mpeg'/><itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><link>http://x/2</link></item></channel></rss>");
        docs.put("/atom", "<feed xmlns='http://www.w3.org/2005/Atom'><title>A</title><logo>l.png</logo><entry><id>e1</id>"
                + "<link rel='self' href='s'/><link href='http://x/e'/><link rel='enclosure' href='e.mp3' type='audio/mpeg'/>"
                + "<author><name>Bo</name></author><updated>2024-01-02T11:00:00+01:00</updated>"
                + "<content type='html'>&lt;b>c&lt;/b></content><summary>s</summary></entry></feed>");
        docs.put("/rdf", "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns='http://purl.org/rss/1.0/'"
                + " xmlns:dc='http://purl.org/dc/elements/1.1/'><channel><title>R</title></channel><item rdf:about='r1'>"
                + "<link>http://x/r</link><dc:creator>Cy</dc:creator><dc:date>2024-01-02T10:00:00.250Z</dc:date></item></rdf:RDF>");
        docs.put("/html", "<!DOCTYPE html><html><body>hi</body></html>");
        // Port 0 takes any free port, and feed() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", "/rss");
                ex.sendResponseHeaders(301, -1);
            } else if ("v1".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
            } else {
                byte[] b = docs.get(path).getBytes("UTF-8");
                ex.getResponseHeaders().add("ETag", "v1");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Feed feed(String path) {
        Feed f = new Feed();
        f.setFeedId(7L);
        // The link keeps the requested path, so for /moved the parsed feed is expected to keep
        // /moved rather than the redirect target.
        f.setLink("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return f;
    }

    private FeedItem parse(SyndicationParser parser, String path, String title, String image) {
        ParseResult r = parser.parse(feed(path));
        assertEquals(ParseResult.Status.Success, r.getStatus());
        Feed f = r.getFeed();
        // Checks in one string the title, the image, id 7, the unchanged link and the ETag v1 from
        // the response.
        assertEquals(title + image + 7 + feed(path).getLink() + "v1",
                f.getTitle() + f.getImageLink() + f.getFeedId() + f.getLink() + f.getETag());
        return f.getFeedItems().get(0);
    }

    @Test
    public void rssFollowsRedirectAndReadsEnclosure() {
        FeedItem i = parse(new RssParser(c), "/moved", "C", "i.png");
        // The duration 1:02:03 becomes 3723 seconds (3600 + 120 + 3), and content:encoded is
        // preferred over description.
        assertEquals("E1 <p>f</p> an g1 e.mp3 audio/mpeg 3723" + JAN2, i.getTitle() + " " + i.getDescription() + " "
                + i.getAuthor() + " " + i.getGuid() + " " + i.getEnclosureLink() + " " + i.getEnclosureType() + " "
                + i.getEnclosureDuration() + " " + i.getPubDate());
        // An item with only a link uses that link as its guid.
        assertEquals("http://x/2", new RssParser(c).parse(feed("/rss")).getFeed().getFeedItems().get(1).getGuid());
    }

    @Test
    public void atomReadsEntry() {
        FeedItem i = parse(new AtomParser(c), "/atom", "A", "l.png");
        // The link without a rel is the item link, rel=enclosure gives the enclosure and rel=self
        // is skipped. The escaped html content wins over summary, and 11:00+01:00 comes out as
        // JAN2.
        assertEquals("e1 http://x/e e.mp3 Bo <b>c</b>" + JAN2, i.getGuid() + " " + i.getLink() + " "
                + i.getEnclosureLink() + " " + i.getAuthor() + " " + i.getDescription() + " " + i.getPubDate());
    }

    @Test
    public void rdfReadsItem() {
        // An RDF channel without an image gives null. rdf:about becomes the guid and dc:creator
        // the author.
        FeedItem i = parse(new RdfParser(c), "/rdf", "R", null);
        assertEquals("r1 http://x/r Cy" + JAN2, i.getGuid() + " " + i.getLink() + " " + i.getAuthor() + " " + i.getPubDate());
    }

    @Test
    public void htmlWrongFormatAndConnectionErrorFail() {
        for (SyndicationParser p : new SyndicationParser[]{new RssParser(c), new AtomParser(c), new RdfParser(c)}) {
            // An HTML page fails all three parsers.
            assertEquals(ParseResult.Status.Failed, p.parse(feed("/html")).getStatus());
        }
        // The RSS parser rejects an Atom document.
        assertEquals(ParseResult.Status.Failed, new RssParser(c).parse(feed("/atom")).getStatus());
        Feed down = feed("/rss");
        // With the server stopped the connection fails, and the parse reports Failed instead of
        // throwing.
        server.stop(0);
        assertEquals(ParseResult.Status.Failed, new RssParser(c).parse(down).getStatus());
    }

    @Test
    public void storedETagGivesNoChange() {
        Feed f = feed("/rss");
        f.setETag("v1");
        // Sending the stored ETag gets a 304, and the parser returns NoChange with the very same
        // Feed object.
        ParseResult r = new RssParser(c).parse(f);
        assertEquals(ParseResult.Status.NoChange, r.getStatus());
        assertSame(f, r.getFeed());
    }
}
