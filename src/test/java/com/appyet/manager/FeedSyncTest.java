package com.appyet.manager;

import static com.appyet.activity.MainActivityTest.settle;
import static com.appyet.activity.MainActivityTest.shownTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;
import com.ys.solutions.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.List;

import app.feed.articles.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FeedSyncTest {
    // Store feeds 1, 2, 3 (metadata order: module 1 RSS and Atom, module 2 RDF) are served as /1, /2, /3.
    private static final String[] DOCS = {
            "<rss><channel><title>Rss</title><item><title> R1 </title><link>http://x/r1</link><pubDate>01 Jan 2024 10:00:00 GMT</pubDate></item>"
                    + "<item><title>R4</title><description>kiwi pie</description><guid>r4</guid><pubDate>04 Jan 2024 10:00:00 GMT</pubDate></item></channel></rss>",
            "<feed xmlns='http://www.w3.org/2005/Atom'><title>Atom</title><entry><id>a2</id><title>A2</title><updated>2024-01-02T10:00:00Z</updated></entry>"
                    + "<entry><id>a5</id><title>A5 kiwi</title><updated>2024-01-05T10:00:00Z</updated></entry></feed>",
            "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns='http://purl.org/rss/1.0/' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
                    + "<channel><title>Rdf</title></channel><item rdf:about='d3'><title>D3</title><dc:date>2024-01-03T10:00:00Z</dc:date></item>"
                    + "<item rdf:about='d6'><title>D6</title><dc:date>2024-01-06T10:00:00Z</dc:date></item></rdf:RDF>",
            "<!DOCTYPE html><html><body>no feed</body></html>"};
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = DOCS[Integer.parseInt(ex.getRequestURI().getPath().substring(1)) - 1].getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app.dataManager.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? || FeedId", new Object[]{base});
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static ActivityController<MainActivity> open(Intent intent) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return c;
    }

    private static Intent list(String type, long moduleId) {
        return new Intent().putExtra("DisplayType", type).putExtra("ModuleId", moduleId);
    }

    private static FeedArticleListFragment fragment(MainActivity a) {
        return (FeedArticleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private static boolean empty(MainActivity a) {
        return a.findViewById(R.id.empty).getVisibility() == View.VISIBLE;
    }

    private void awaitSync() throws Exception {
        for (int i = 0; i < 200 && app.getRunningSyncCount() > 0; i++) {
            Thread.sleep(50);
        }
        settle();
    }

    private long stored() {
        return android.database.DatabaseUtils.queryNumEntries(app.dataManager.getReadableDatabase(), "FeedItem");
    }

    @Test
    public void pullToRefreshSyncsAllFeedsOnceAndResumeShowsChangesInPlace() throws Exception {
        ActivityController<MainActivity> c = open(new Intent());
        MainActivity a = c.get();
        assertTrue(empty(a));
        List<String> all = List.of("D6", "A5 kiwi", "R4", "D3", "A2", "R1");
        for (int i = 0; i < 2; i++) {
            fragment(a).onRefresh();
            awaitSync();
            assertEquals(all, shownTitles(a));
            assertEquals(6, stored());
        }
        FeedItem r4 = fragment(a).adapter.getItems().stream().filter(i -> i != null && i.getTitle().equals("R4")).findFirst().get();
        c.pause();
        app.dataManager.setRead(r4, true);
        app.dataManager.setStar(r4.getFeedItemId(), true);
        c.resume();
        settle();
        assertTrue(fragment(a).adapter.getItems().contains(r4));
        assertTrue(r4.getIsRead() && r4.getIsStar());
    }

    @Test
    public void modulesGroupQueryAndSearchListTheirItems() throws Exception {
        MainActivity a = open(list("Module", 1)).get();
        assertTrue(empty(a));
        fragment(a).onRefresh();
        awaitSync();
        List<String> news = List.of("A5 kiwi", "R4", "A2", "R1");
        assertEquals(news, shownTitles(a));
        assertEquals(4, stored());

        app.feedSync.syncAll(false);
        awaitSync();
        assertEquals(news, shownTitles(open(list("Module", 1)).get()));
        assertEquals(List.of("D6", "R4", "D3", "R1"), shownTitles(open(list("FeedGroup", 3)).get()));
        app.dataManager.getWritableDatabase().execSQL("UPDATE FeedItem SET IsStar = 1 WHERE Guid IN ('a2', 'd6')");
        assertEquals(List.of("D6", "A2"), shownTitles(open(list("FeedQuery", 4)).get()));

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kiwi");
        assertEquals(List.of("A5 kiwi", "R4"), shownTitles(open(search).get()));
        assertTrue(empty(open(search.putExtra(SearchManager.QUERY, "fig")).get()));
    }

    @Test
    public void previewListsEachFormatAndEmptyForPage() throws Exception {
        String[][] expected = {{"R4", "R1"}, {"A5 kiwi", "A2"}, {"D6", "D3"}, {}};
        for (int i = 0; i < 4; i++) {
            MainActivity a = open(new Intent().putExtra("DisplayType", "Preview").putExtra("PreviewLink", base + (i + 1))).get();
            assertEquals(List.of(expected[i]), shownTitles(a));
            assertEquals(i == 3, empty(a));
        }
        assertEquals(0, stored());
    }
}
