/*
 * Exercises MainActivity's forum module (ModuleId 5) and its forum screens under Robolectric,
 * against a stub forum server loaded from a JSON fixture. Each test starts the server on a free
 * port and rewrites module 5's JsonData so that its baseUrl points there; pointAt can redirect it
 * to another server. The tests check which rows the account and forum cards show signed in or out,
 * and which screens those rows open with which extras. They also cover sign-in and sign-out,
 * stored credentials and the server session, search, and the statistics screen's formatting,
 * refresh and failure handling.
 */
package app.forum;

import static com.appyet.activity.MainActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.context.ApplicationContext;
import com.sun.net.httpserver.HttpServer;
import com.ys.solutions.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.forum.account.ForumAccountFragment;
import app.forum.api.ApiClient;
import app.forum.api.ForumManager;
import app.forum.model.entity.ForumModule;
import app.forum.model.entity.ForumStatistics;
import forumserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * View ids used by shown and tap: the account card, the statistics card and each row's label
     * text.
     */
    private static final int ACCOUNT = R.id.card_account, STATS = R.id.card_statistics_stats, LABEL = R.id.row_label;
    private ForumServer server;
    private ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub server pick a free port, which port() reads back.
        server = ForumServer.start(Path.of("stubs/forum-server/forum.json"), 0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        pointAt(server.port());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pointAt(int port) {
        // Replaces module 5's whole JsonData with only a baseUrl for the given port.
        app.dataManager.getWritableDatabase().execSQL("UPDATE Module SET JsonData = ? WHERE ModuleId = 5", new Object[]{"{\"baseUrl\":\"http://127.0.0.1:" + port + "\"}"});
    }

    private MainActivity openForum() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ModuleId", 5L)).setup().get();
        settle();
        return activity;
    }

    /** A card's header title and row labels (or values). */
    private static List<String> shown(Activity activity, int cardId, int rowText) {
        // A card's first child holds the header, and its second child holds the rows, each
        // searched for the rowText id.
        ViewGroup box = (ViewGroup) ((ViewGroup) activity.findViewById(cardId)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) box.findViewById(R.id.card_header_title)).getText().toString());
        ViewGroup rows = (ViewGroup) box.getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(rowText)).getText().toString());
        return texts;
    }

    private static void tap(Activity activity, int cardId, int row) {
        ViewGroup box = (ViewGroup) ((ViewGroup) activity.findViewById(cardId)).getChildAt(0);
        ((ViewGroup) box.getChildAt(1)).getChildAt(row).performClick();
    }

    /** The screen started last is the given one, for module 5, and it opens. */
    private Intent assertOpened(Intent intent, Class<? extends Activity> screen) {
        // Also builds the started screen, so a failure in its setup fails the test; the intent is
        // returned so its extras can be checked.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(5L, intent.getLongExtra("ARG_MODULE_ID", 0));
        Robolectric.buildActivity(screen, intent).setup();
        return intent;
    }

    @Test
    public void signedOutCardsShowRowsByForumFlagsAndRowsOpenTheirScreens() throws Exception {
        MainActivity activity = openForum();
        assertEquals(List.of("Account", "Sign in", "Sign up"), shown(activity, ACCOUNT, LABEL));
        // When signed out, the account card offers Sign in and Sign up, and the forum card offers
        // People and Statistics.
        assertEquals(List.of("Forum", "People", "Statistics"), shown(activity, R.id.card_forum, LABEL));
        List<Class<? extends Activity>> screens = List.of(ForumSignInActivity.class, ForumSignUpActivity.class, ForumPeopleActivity.class, ForumStatisticsActivity.class);
        for (int i = 0; i < 4; i++) {
            // Rows 0 and 1 of the account card, then rows 0 and 1 of the forum card; i % 2 picks
            // the row.
            tap(activity, i < 2 ? ACCOUNT : R.id.card_forum, i % 2);
            if (i < 2) {
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                // Sign in and sign up start for a result with request codes 3 and 7, while the
                // forum card's rows start plain activities seen on the application.
                assertEquals(i == 0 ? 3 : 7, started.requestCode);
                assertOpened(started.intent, screens.get(i));
            } else
                assertOpened(shadowOf(app).getNextStartedActivity(), screens.get(i));
        }
        settle();
    }

    @Test
    public void signInKeepsWrongPasswordOnFormStoresRightOneAndSignsInAgainOnNextStart() throws Exception {
        MainActivity main = openForum();
        tap(main, ACCOUNT, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        TextView message = form.findViewById(R.id.forum_message);
        ((TextView) form.findViewById(R.id.forum_user_name)).setText("alice");
        form.findViewById(R.id.forum_sign_in).performClick();
        settle();
        // A missing password gives a prompt message and keeps the form open.
        assertEquals("Enter your user name and password", message.getText().toString());
        ((TextView) form.findViewById(R.id.forum_password)).setText("bad");
        form.findViewById(R.id.forum_sign_in).performClick();
        settle();
        assertFalse(form.isFinishing());
        assertEquals("Wrong user name or password", message.getText().toString());
        // A wrong password keeps the form open and stores no user name.
        assertNull(app.preferences.getForumUserName(app.forumManager.getForum(5)));

        ((TextView) form.findViewById(R.id.forum_password)).setText("alice-pass");
        form.findViewById(R.id.forum_sign_in).performClick();
        settle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("alice-pass", app.preferences.getForumPassword(app.forumManager.getForum(5)));
        // Hands the result back to the main screen, which then shows the signed-in rows with the
        // user's name first.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();
        List<String> signedIn = List.of("alice", "Messages", "Conversations", "Profile", "Sign out");
        assertEquals(signedIn, shown(main, ACCOUNT, LABEL));

        // A new ForumManager drops in-memory state, so the second openForum has to sign in again
        // from the stored credentials.
        app.forumManager = new ForumManager(app);
        assertEquals(signedIn, shown(openForum(), ACCOUNT, LABEL));
    }

    private long signedInOnServer() throws Exception {
        ForumStatistics s = app.forumManager.fetchStatistics(5).data;
        // Members signed in on the server: everyone online minus guests.
        return s.totalOnline - s.guestOnline;
    }

    @Test
    public void signOutAsksFirstThenClearsUserCredentialsAndServerSession() throws Exception {
        ForumModule forum = app.forumManager.getForum(5);
        app.preferences.setForumUserName(forum, "bob");
        // Credentials stored before opening, so the forum signs bob in when it starts.
        app.preferences.setForumPassword(forum, "bob-pass");
        MainActivity activity = openForum();
        List<Class<? extends Activity>> screens = List.of(ForumMessageActivity.class, ForumConversationActivity.class, ForumProfileActivity.class);
        Intent opened = null;
        // Rows 0 to 2 of the signed-in account card open messages, conversations and profile; the
        // last one carries bob's name and server user id 2.
        for (int row = 0; row < 3; row++) {
            tap(activity, ACCOUNT, row);
            opened = assertOpened(shadowOf(app).getNextStartedActivity(), screens.get(row));
        }
        assertEquals("bob", opened.getStringExtra("ARG_USER_NAME"));
        assertEquals(2L, opened.getLongExtra("ARG_USER_ID", 0));

        // Row 3 is Sign out, which asks first. The negative button keeps everything, including
        // bob's session on the server.
        tap(activity, ACCOUNT, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("bob", shown(activity, ACCOUNT, LABEL).get(0));
        assertEquals("bob", app.preferences.getForumUserName(forum));
        assertEquals(1, signedInOnServer());

        // Confirming signs out: the rows revert, the forum's user and stored credentials are
        // cleared, and the server counts no signed-in members.
        tap(activity, ACCOUNT, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of("Account", "Sign in", "Sign up"), shown(activity, ACCOUNT, LABEL));
        assertNull(forum.user);
        assertNull(app.preferences.getForumUserName(forum));
        assertNull(app.preferences.getForumPassword(forum));
        assertEquals(0, signedInOnServer());
    }

    @Test
    public void searchSubmitOpensForumSearchWithModuleAndQuery() throws Exception {
        MainActivity activity = openForum();
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(fragment.searchItem.isVisible());
        fragment.searchItem.expandActionView();
        // Submitting starts the forum search screen with the module and the query as extras.
        fragment.searchView.setQuery("feeds", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("feeds", intent.getStringExtra("ARG_SEARCH_QUERY"));
    }

    private Activity openStatistics() throws Exception {
        Activity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 5L)).setup().get();
        settle();
        return activity;
    }

    private static void refresh(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
    }

    @Test
    public void statisticsShowServerCountsRefreshAndEmptyViewWhenServerIsDown() throws Exception {
        Activity activity = openStatistics();
        assertEquals(List.of("Statistics", "Threads", "Posts", "Members", "Active members", "Online", "Guests online"), shown(activity, STATS, LABEL));
        // Values come from the stub server's fixture, in the same order as the labels.
        assertEquals(List.of("Statistics", "3", "5", "4", "3", "1", "1"), shown(activity, STATS, R.id.row_value));
        // Signing carol in through a separate client raises Online (index 5) from 1 to 2 after a
        // refresh.
        new ApiClient("http://127.0.0.1:" + server.port()).signIn("carol", "carol-pass");
        refresh(activity);
        assertEquals("2", shown(activity, STATS, R.id.row_value).get(5));
        // With the server gone, a refresh hides the statistics card and shows the empty view.
        server.stop();
        refresh(activity);
        assertEquals(View.GONE, activity.findViewById(STATS).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void statisticsFormatAndCutPresentCountersAndToastServerMessage() throws Exception {
        // A one-element array, so the handler lambda reads whatever answer the test sets later.
        String[] answer = {"{\"success\":true,\"data\":{\"totalThreads\":1234567890123456789,\"totalMembers\":12345}}"};
        HttpServer counters = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        counters.createContext("/", ex -> {
            byte[] body = answer[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        counters.start();
        try {
            pointAt(counters.getAddress().getPort());
            Activity activity = openStatistics();
            // Only the counters present in the answer get rows.
            assertEquals(List.of("Statistics", "Threads", "Members"), shown(activity, STATS, LABEL));
            // Counts are grouped with commas. The long one shows its first 19 characters followed
            // by ..., and tapping its row toasts the full value.
            assertEquals(List.of("Statistics", "1,234,567,890,123,4...", "12,345"), shown(activity, STATS, R.id.row_value));
            tap(activity, STATS, 0);
            assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());
            // A failure answer hides the statistics, shows the empty view and toasts the server's
            // message.
            answer[0] = "{\"success\":false,\"message\":\"Statistics are disabled\"}";
            refresh(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
            assertEquals("Statistics are disabled", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the extra server even when an assertion fails; the stub server is stopped in
            // tearDown.
            counters.stop(0);
        }
    }
}
