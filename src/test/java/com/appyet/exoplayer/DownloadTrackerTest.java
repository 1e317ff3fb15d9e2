package com.appyet.exoplayer;

import static com.appyet.activity.MainActivityTest.settle;
import static com.appyet.activity.MainActivityTest.shownTitles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;
import com.ys.solutions.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.feed.articles.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {
    private final byte[] body = new byte[64 * 1024];
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a.mp3: 2 KB per 100 ms, honours "Range: bytes=N-"; other paths: 404
        server.createContext("/", ex -> {
            try {
                String range = ex.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                boolean found = ex.getRequestURI().getPath().equals("/a.mp3");
                if (found) ranges.add(String.valueOf(range));
                ex.sendResponseHeaders(found ? range == null ? 200 : 206 : 404, found ? body.length - from : -1);
                for (int i = from; found && i < body.length; i += 2048) {
                    ex.getResponseBody().write(body, i, Math.min(2048, body.length - i));
                    ex.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadPauseResumeDeleteFromTheItemSheet() throws Exception {
        insert("Episode", base + "a.mp3");
        insert("Other", base + "b.mp3");
        FeedArticleListFragment list = show("Module");
        int pos = position(list, "Episode");
        FeedItem item = list.getFeedItem(pos);
        assertEquals(List.of("Download"), sheet(list, pos));
        click("Download");
        assertTrue(texts(list.getView().getRootView()).containsKey("Downloading: Episode"));
        await(() -> polled(list, item, 2) && item.PercentDownloaded > 0);
        assertTrue(item.PercentDownloaded < 100);
        assertEquals(List.of("Pause download", "Delete download"), sheet(list, pos));

        click("Pause download");
        assertTrue(polled(list, item, 1));
        File file = new File(app.getFilesDir(), "downloads/" + item.getFeedItemId() + ".mp4");
        Thread.sleep(300);
        long partial = file.length();
        Thread.sleep(300);
        assertTrue(partial == file.length() && partial > 0 && partial < body.length);
        assertEquals(List.of("Resume download", "Delete download"), sheet(list, pos));

        click("Resume download");
        await(() -> polled(list, item, 3));
        assertEquals(List.of("null", "bytes=" + partial + "-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(100f, item.PercentDownloaded, 0);
        assertEquals(List.of("Delete download"), sheet(list, pos));

        assertEquals(List.of("Episode"), shownTitles((MainActivity) show("Download").getActivity()));
        sheet(list, pos);
        click("Delete download");
        assertTrue(!file.exists() && polled(list, item, -1));
        assertEquals(List.of(), shownTitles((MainActivity) show("Download").getActivity()));
    }

    @Test
    public void failedFetchAndTheRulesOfSheetAndRowPoll() throws Exception {
        insert("Broken", base + "missing.mp3");
        insert("Idle", base + "a.mp3");
        insert("Text", null);
        FeedArticleListFragment list = show("Module");
        int broken = position(list, "Broken");
        int idle = position(list, "Idle");
        list.downloadMedia(broken);
        await(() -> polled(list, list.getFeedItem(broken), 4));
        assertEquals(List.of("Resume download", "Delete download"), sheet(list, broken));
        assertEquals(List.of(), sheet(list, position(list, "Text")));

        list.getFeedItem(idle).DownloadState = -2;
        list.updateVisibleDownloads();
        assertEquals(-2, list.getFeedItem(idle).DownloadState);

        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(List.of(), sheet(list, broken));
        assertEquals(List.of(), sheet(list, idle));
    }

    private void insert(String title, String enclosure) {
        app.dataManager.getWritableDatabase().execSQL("INSERT INTO FeedItem (FeedId, Guid, Title, PubDate, EnclosureLink) VALUES (1, ?, ?, ?, ?)",
                new Object[]{title, title, System.nanoTime(), enclosure});
    }

    private FeedArticleListFragment show(String displayType) throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra("DisplayType", displayType).putExtra("ModuleId", 1L);
        var activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Runs the list's row poll; true when it left the item in state. */
    private static boolean polled(FeedArticleListFragment list, FeedItem item, int state) {
        list.updateVisibleDownloads();
        return item.DownloadState == state;
    }

    private static int position(FeedArticleListFragment list, String title) {
        int i = 0;
        while (list.getFeedItem(i) == null || !title.equals(list.getFeedItem(i).getTitle())) i++;
        return i;
    }

    /** Opens the item's sheet and returns its download entries. */
    private static List<String> sheet(FeedArticleListFragment list, int position) {
        list.showItemMenu(position);
        List<String> shown = new ArrayList<>(texts(null).keySet());
        shown.removeIf(entry -> !entry.contains("ownload"));
        return shown;
    }

    private static void click(String entry) {
        texts(null).get(entry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts under view, or in the sheet shown last. */
    private static Map<String, View> texts(View view) {
        if (view == null) view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Map<String, View> found = new LinkedHashMap<>();
        if (view instanceof TextView) found.put(((TextView) view).getText().toString(), view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.putAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }
}
