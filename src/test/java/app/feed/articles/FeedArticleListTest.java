/*
 * Drives MainActivity's article list under Robolectric against the app's real database. Each test
 * inserts FeedItem rows with add, opens the activity on a module with open, then works the list's
 * menu, long-press sheet, dialogs and snackbar undo through small helpers. It checks both the
 * shown titles and the stored rows. Every action is followed by run, so that background loads
 * finish before any assertion.
 */
package app.feed.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.activity.MainActivityTest;
import com.appyet.context.ApplicationContext;
import com.ys.solutions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedArticleListTest {
    final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Increases with each insert and becomes the PubDate, so later items are newer; the expected
     * title orders rely on newest-first listing.
     */
    int clock;

    /** Stores an item; flags: 1 read, 2 starred, 4 with a 3600 s enclosure, 8 deleted, 16 three images. */
    void add(long feed, String title, int flags) {
        // Flags combine by bit. For example, 9 (8 + 1) stores a read, deleted item and 3 stores a
        // read, starred one. Every row gets duration 3600, but only flag 4 gives it an enclosure
        // link. Flag 16's description holds three img tags, one of them upper-case with double
        // quotes.
        app.dataManager.getWritableDatabase().execSQL("INSERT INTO FeedItem (FeedId, Title, Link, PubDate, IsRead, IsStar, IsDeleted,"
                + " EnclosureLink, EnclosureDuration, Description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 3600, ?)", new Object[]{feed, title,
                "http://x/" + title, ++clock, flags & 1, flags >> 1 & 1, flags >> 3 & 1, (flags & 4) != 0 ? "http://x/a.mp3" : null,
                (flags & 16) != 0 ? "<img src='/1'><IMG alt=a src=\"/2\"><img src='/3'>" : ""});
    }

    long count(String where) {
        // The where text is pasted into the SQL as it stands.
        return DatabaseUtils.longForQuery(app.dataManager.getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE " + where, null);
    }

    FeedArticleListFragment open(String type, long moduleId) throws Exception {
        // open(null, 0) is what the tests use for the main list; a type such as Feed or FeedGroup
        // opens that module's list instead.
        var intent = new Intent(app, MainActivity.class).putExtra("ModuleId", moduleId);
        if (type != null) intent.putExtra("DisplayType", type);
        // Builds a fresh activity each time, so reopening is how the tests check what was
        // persisted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        run();
        return list();
    }

    FeedArticleListFragment list() {
        // Looked up anew on each call, because a reopen creates a new activity and fragment.
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    void run() throws Exception {
        // Runs main-thread work posted or delayed by up to one second, then waits on
        // MainActivityTest.settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivityTest.settle();
    }

    void menu(int id) throws Exception {
        // Calls the fragment's handler directly with the toolbar's item, bypassing the activity's
        // menu dispatch.
        list().onOptionsItemSelected(activity.toolbar.getMenu().findItem(id));
        run();
    }

    List<String> titles() {
        return MainActivityTest.shownTitles(activity);
    }

    View row(String title) {
        // Finds the first view showing the title and climbs to the RecyclerView child that holds
        // it, so the row must currently be attached.
        return list().recyclerView.findContainingItemView(find(list().recyclerView, title));
    }

    boolean shown(String title, int id) {
        return row(title).findViewById(id).getVisibility() == View.VISIBLE;
    }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Matching is a case-insensitive contains. A short title can therefore match a longer one
        // first; for example, "Read" also matches "Unread" and "ReadStar".
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the entry of the row's sheet; returns all entries. */
    List<String> sheet(String title, String entry) throws Exception {
        row(title).performLongClick();
        // The long press opens the sheet as the latest dialog. Its entries are the siblings of
        // Star / unstar, which every sheet in these tests lists first.
        ViewGroup menu = (ViewGroup) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Star / unstar").getParent();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        find(menu, entry).performClick();
        run();
        return entries;
    }

    void confirm() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof SweetAlertDialog ? ((SweetAlertDialog) d).getButton(SweetAlertDialog.BUTTON_CONFIRM) : ((AlertDialog) d).getButton(-1)).performClick();
        run();
    }

    void choose(Dialog d, int which) throws Exception {
        ((AlertDialog) d).getListView().performItemClick(null, which, which);
        run();
    }

    void undo() throws Exception {
        // Presses the action button of the snackbar shown by the last delete.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        run();
    }

    @Test
    public void layoutsGiveColumnsRowsAndSpacersAndTheChooserReLaysTheItems() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty items in feed 1. Only A19, the newest and so the first in the list, has the
            // three-image description.
            add(1, "A" + i, i == 19 ? 16 : 0);
        }
        var f = open(null, 0);
        // The main list uses one column and shows no image view for a plain item.
        assertEquals(1, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        assertNull(row("A18").findViewById(R.id.image));
        f = open("Feed", 1);
        String[] layouts = app.getResources().getStringArray(R.array.layout_values);
        // Expected span count for each entry of layout_values, in the same order.
        int[] columns = {3, 3, 2, 1, 1, 1, 2, 3, 1, 2, 3, 1};
        for (int i = layouts.length - 1; i >= 0; i--) {
            String layout = layouts[i];
            int n = columns[i];
            menu(R.id.menu_layout);
            // The layout chooser is found under the fragment tag exoVideoPlayerSpeedFragment.
            // Picking row i stores layouts[i] on module 1.
            choose(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment")).getDialog(), i);
            assertEquals(layout, app.dataManager.getModule(1L).getLayout());
            var lm = (GridLayoutManager) f.recyclerView.getLayoutManager();
            assertEquals(layout, n, lm.getSpanCount());
            // Spacers (full rows) after the first row, then every five rows (ten items in one column).
            boolean grid = layout.startsWith("GRID");
            // Worked positions: with one column the spacers fall at 0, 2 and 13 (2 + 10 + 1); with
            // two columns at 0, 3 and 14; with three columns, and in grids, at 0, 4 and 20. Twenty
            // items plus three spacers give the 23 asserted below.
            int next = 1 + (grid ? 3 : n);
            for (int p = 0; p < f.adapter.getItemCount(); p++) {
                boolean spacer = p == 0 || p == next;
                next += p == next ? (grid ? 15 : n == 1 ? 10 : n * 5) + 1 : 0;
                assertEquals(spacer, f.adapter.getItem(p) == null);
                // A spacer spans all n columns.
                assertTrue(!spacer || lm.getSpanSizeLookup().getSpanSize(p) == n);
            }
            assertEquals(23, f.adapter.getItemCount());
            // A19 (three images): a full row with thumbnails where the list has a second layout.
            grid |= layout.equals("TILE");
            View top = row("A19");
            assertEquals(layout, grid ? 1 : n, lm.getSpanSizeLookup().getSpanSize(f.recyclerView.getChildAdapterPosition(top)));
            assertEquals(layout, layout.contains("MAGAZINE") || grid, top.findViewById(R.id.thumb3) == null);
            // Only CARD_FLAT drops the image view from a plain row.
            assertEquals(layout, !layout.equals("CARD_FLAT"), row("A18").findViewById(R.id.image) != null);
        }
    }

    @Test
    public void scrollingLoadsTheNextPageOnceAndStopsAtTheEnd() throws Exception {
        for (int i = 0; i < 70; i++) {
            add(1, "P" + i, 0);
        }
        var f = open(null, 0);
        // The first load takes 50 of the 70 items.
        assertEquals(50, f.loadedCount);
        scroll(f, 3);
        assertEquals(70, shownIds(f));
        // 70 items plus eight spacers in one column, at positions 0, 2, 13, 24, 35, 46, 57 and 68.
        assertEquals(70 + 8, f.adapter.getItemCount());
        assertTrue(f.endReached);
    }

    @Test
    public void pagingGoesOnWithoutGapsAfterTheLayoutChanges() throws Exception {
        for (int i = 0; i < 130; i++) {
            add(1, "P" + i, 0);
        }
        // 130 items need three loads of 50, and the layout change falls between the second and
        // third loads.
        var f = open("Feed", 1);
        scroll(f, 1);
        assertEquals(100, shownIds(f));
        menu(R.id.menu_layout);
        // Switches to layouts[1], which is three columns, before the remaining page loads.
        choose(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment")).getDialog(), 1);
        scroll(f, 3);
        assertEquals(130, shownIds(f));
    }

    void scroll(FeedArticleListFragment f, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Each round scrolls far past the end twice and then idles, giving one page load a
            // chance per round.
            f.recyclerView.scrollBy(0, 100000);
            f.recyclerView.scrollBy(0, 100000);
            run();
        }
    }

    /** Counts the articles shown, failing on a repeated one. */
    int shownIds(FeedArticleListFragment f) {
        HashSet<Long> ids = new HashSet<>();
        for (var item : f.adapter.getItems()) {
            // Spacers are null items and are skipped; a repeated id fails the assertion.
            assertTrue(item == null || ids.add(item.getFeedItemId()));
        }
        return ids.size();
    }

    @Test
    public void tapOpensAndSheetTogglesStarReadPlayed() throws Exception {
        // Pod has an enclosure (flag 4) and Plain has none, so only Pod's sheet offers Played and
        // Download.
        add(1, "Pod", 4);
        add(1, "Plain", 0);
        open("Feed", 1);
        row("Pod").performClick();
        // A tap starts an activity whose data is the item's Link.
        assertEquals("http://x/Pod", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Download", "Delete"), sheet("Pod", "Star / unstar"));
        assertEquals(List.of("Star / unstar", "Read / unread", "Delete"), sheet("Plain", "Read / unread"));
        sheet("Pod", "Played / not played");
        // Marking as played also sets IsRead and puts the position at the 3600 s duration; the
        // star comes from the earlier sheet tap.
        assertEquals(1, count("IsStar AND IsRead AND EnclosureCurrentPosition = 3600 AND Title = 'Pod'"));
        // Reopening shows the saved state: Pod starred and played, Plain unstarred, and Plain
        // drawn at half alpha because it was marked read.
        open("Feed", 1);
        assertTrue(shown("Pod", R.id.star) && shown("Pod", R.id.played) && !shown("Plain", R.id.star));
        assertEquals(0.5f, row("Plain").findViewById(R.id.title).getAlpha(), 0);
        // Toggling played again clears it: the item becomes unread at position 0.
        sheet("Pod", "Played / not played");
        assertEquals(1, count("NOT IsRead AND EnclosureCurrentPosition = 0 AND Title = 'Pod'"));
        assertTrue(!shown("Pod", R.id.played));
        // Without a duration, played is position 1.
        app.dataManager.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureDuration = NULL");
        open("Feed", 1);
        sheet("Pod", "Played / not played");
        assertEquals(1, count("IsRead AND EnclosureCurrentPosition = 1"));
        sheet("Pod", "Played / not played");
        assertEquals(1, count("NOT IsRead AND EnclosureCurrentPosition = 0 AND Title = 'Pod'"));
        // The download state set on the item shows on its row.
        var pod = list().adapter.getItem(3);
        pod.DownloadState = 2;
        pod.PercentDownloaded = 42.5f;
        list().adapter.refreshItem(pod);
        shadowOf(Looper.getMainLooper()).idle();
        // State 2 at 42.5 percent shows as Downloading 42%, with the fraction dropped.
        assertEquals("Downloading 42%", ((TextView) row("Pod").findViewById(R.id.download_status)).getText().toString());
    }

    @Test
    public void deleteWithUndoAndGoToChannel() throws Exception {
        add(1, "News", 0);
        add(3, "Show", 0);
        // News is in feed 1 and Show in feed 3, and group module 3 lists both. Unlike the
        // single-feed sheet above, its sheet offers Go to channel.
        open("FeedGroup", 3);
        assertTrue(sheet("News", "Delete").contains("Go to channel"));
        assertEquals(List.of("Show"), titles());
        // Delete sets IsDeleted and hides the row; undo brings it back in date order.
        assertEquals(1, count("IsDeleted AND Title = 'News'"));
        undo();
        assertEquals(List.of("Show", "News"), titles());
        // Go to channel switches the fragment to module 1, whose list holds only feed 1's item.
        sheet("News", "Go to channel");
        assertEquals(Long.valueOf(1), list().moduleId);
        assertEquals(List.of("News"), titles());
    }

    @Test
    public void hideAndShowReadWithHintAndMarkAllRead() throws Exception {
        // Old is already read (flag 1).
        add(1, "Old", 1);
        add(3, "New", 0);
        open("FeedGroup", 3);
        menu(R.id.menu_hide_read);
        assertEquals(List.of("New"), titles());
        // The hide choice persists: after reopening, Old stays hidden and a toast explains why.
        open("FeedGroup", 3);
        assertEquals("Read articles are hidden", ShadowToast.getTextOfLatestToast());
        menu(R.id.menu_show_read);
        assertEquals(List.of("New", "Old"), titles());
        menu(R.id.menu_mark_all_read);
        // By default, marking all as read asks for confirmation first.
        confirm();
        assertEquals(0, count("NOT IsRead"));
        // Without the confirm setting the main list marks what it holds at once.
        add(2, "Later", 0);
        // With ConfirmMarkAllRead off, the dialog is skipped, and Later in feed 2 is marked as
        // well from the main list.
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        open(null, 0);
        menu(R.id.menu_mark_all_read);
        assertEquals(0, count("NOT IsRead"));
    }

    @Test
    public void deleteAllReadDeleteAllUndoAndSortBy() throws Exception {
        add(1, "Read", 1);
        add(1, "ReadStar", 3);
        add(1, "Unread", 0);
        add(1, "Star", 2);
        // Gone (9) is read and already deleted, so it never shows.
        add(1, "Gone", 9);
        open("Feed", 1);
        menu(R.id.menu_deleteallread);
        confirm();
        // Deleting all read items spares starred ones, so only Read goes.
        assertEquals(List.of("Star", "Unread", "ReadStar"), titles());
        undo();
        assertEquals(List.of("Star", "Unread", "ReadStar", "Read"), titles());
        menu(R.id.menu_delete_all);
        confirm();
        // Deleting all also spares starred items.
        assertEquals(List.of("Star", "ReadStar"), titles());
        undo();
        assertEquals(List.of("Star", "Unread", "ReadStar", "Read"), titles());
        // Undo restores only what the last delete removed, so Gone stays deleted.
        assertEquals(1, count("IsDeleted AND Title = 'Gone'"));
        menu(R.id.menu_sortby);
        // Sort entry 2 gives alphabetical order for these titles.
        choose(ShadowDialog.getLatestDialog(), 2);
        assertEquals(List.of("Read", "ReadStar", "Star", "Unread"), titles());
    }

    @Test
    public void unsubscribeLeavesAndRemovesTheModuleItems() throws Exception {
        add(1, "News", 0);
        add(3, "Show", 0);
        open(null, 0);
        // Switches the open activity to module 1's feed list.
        activity.openModule("Feed", 1L, "news", true, true);
        run();
        menu(R.id.menu_unsubscribe);
        confirm();
        // Confirming leaves the module, so moduleId is null, and no rows remain for feeds 1 or 2.
        assertNull(list().moduleId);
        assertEquals(0, count("FeedId IN (1, 2)"));
        open(null, 0);
        // Back on the main list, only feed 3's Show remains.
        assertEquals(List.of("Show"), titles());
    }

    @Test
    public void searchStoresSuggestionAndSuggestionSearches() throws Exception {
        add(1, "apple pie", 0);
        add(1, "banana", 0);
        open(null, 0);
        // Submitting filters the list by the term and saves it as a recent suggestion.
        list().searchView.setQuery("apple", true);
        run();
        assertEquals("apple", list().searchTerm);
        assertEquals(List.of("apple pie"), titles());
        // Queries the suggestion provider with the prefix app, which must match the saved apple
        // entry.
        var c = app.getContentResolver().query(Uri.parse("content://com.ys.solutions.suggestion.provider/search_suggest_query"), null, null, new String[]{"app"}, null);
        assertTrue(c.moveToFirst());
        // An empty submit clears the filter, and both items return, newest first.
        list().onQueryTextSubmit("");
        run();
        assertEquals(List.of("banana", "apple pie"), titles());
        // An adapter over the provider's cursor lets onSuggestionClick(0) read the first
        // suggestion's text.
        list().searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, 0, c, new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{0}, 0));
        list().onSuggestionClick(0);
        run();
        assertEquals("apple", list().searchTerm);
        assertEquals(List.of("apple pie"), titles());
    }

    @Test
    public void scrollHidesAndShowsBarsAndRotationKeepsFirstItem() throws Exception {
        for (int i = 0; i < 40; i++) {
            add(1, "R" + i, 0);
        }
        var f = open(null, 0);
        // The mini player is made visible first, so that hiding it can be observed.
        app.mediaController.showMiniPlayer();
        // Dragging from y 400 to 50 moves the content up, hiding the toolbar and mini player;
        // dragging back down from 50 to 150 shows them again.
        drag(f, 400, 50);
        assertTrue(!activity.isToolbarShown() && !activity.findViewById(R.id.mini_player).isShown());
        drag(f, 50, 150);
        assertTrue(activity.isToolbarShown() && activity.findViewById(R.id.mini_player).isShown());
        f.recyclerView.scrollToPosition(25);
        run();
        String top = titles().get(0);
        // After scrolling to 25, the top row is no longer R39, the newest item.
        assertTrue(!top.equals("R39"));
        // Rotating to landscape recreates the activity, and the same item must stay at the top.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        activity = controller.visible().get();
        run();
        assertEquals(top, titles().get(0));
    }

    void drag(FeedArticleListFragment f, int from, int to) throws Exception {
        for (int i = 0; i <= 5; i++) {
            // Action 0 is DOWN at i = 0, 1 is UP at i = 5, and 2 is MOVE in between. y moves over
            // i = 0 to 4 and holds at i = 5, so going from 400 to 50 gives 400, 313, 225, 138, 50,
            // 50 with integer division.
            f.recyclerView.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? 0 : i == 5 ? 1 : 2, 100, from + (to - from) * Math.min(i, 4) / 4, 0));
        }
        run();
    }
}
