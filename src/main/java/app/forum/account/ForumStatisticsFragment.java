/*
 * Loads a forum module's statistics and shows them as a list card, or shows an empty view when
 * nothing usable comes back. onCreate stores the application context that every later hook reads,
 * and onCreateView inflates a dark or light layout from the active theme. onActivityCreated
 * resolves the module and its forum, hides both the card and the empty view, then starts
 * LoadStatisticsTask. The task shows the progress bar, may load forum info before fetching
 * statistics, turns each non-null count into a label/value row, swaps the result into the card,
 * and fades the progress bar out. The refresh menu item, and a returning activity result with
 * request code 111, start the same task again.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ys.solutions.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.forum.api.ApiClient;
import app.feed.tools.BackgroundTask;
import app.feed.tools.MenuItemTinter;
import app.forum.model.LabelValue;
import app.forum.model.entity.ForumModule;
import app.forum.model.entity.ForumStatistics;
import app.forum.util.ColorUtils;
import app.feed.util.AppLog;

/**
 * The public fields are the state shared between the lifecycle hooks and the inner task and card
 * classes; statsCard, emptyView and forum are only assigned in onActivityCreated, so the task must
 * not run before it.
 */
public class ForumStatisticsFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Holds the most recent task so the refresh handler can tell whether a load is still in
     * progress.
     */
    public LoadStatisticsTask loadTask;
    public ForumModule forum;
    public CardViewNative statsCard;
    public TextView emptyView;

    /**
     * Both result views start hidden, so only the loading task decides whether the card or the
     * empty view becomes visible.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The module id comes from the fragment arguments under "ARG_MODULE_ID"; the forum lookup
        // and both API calls in the task use it.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.forum = appContext.forumManager.getForum(this.moduleId);

        statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        statsCard.setVisibility(View.GONE);

        this.emptyView = getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 reloads; unlike the refresh menu, this path starts a new task
        // without checking whether one is still running.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    /**
     * appContext is set here because onCreateView, onCreateOptionsMenu and onActivityCreated all
     * dereference it and are called after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try
        {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            // The refresh icon is tinted white when the foreground color computed from the action
            // bar background is white, and grey600 otherwise; both branches set the same drawable.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getActiveTheme().ActionBarBgColor) == Color.WHITE) {
                menuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, menuItem, R.color.white);
            }
            else {
                menuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, menuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            // A failure while looking up or tinting the menu item is logged, and the inflated menu
            // is kept.
            AppLog.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so it does not pick up layout parameters from
        // the container.
        View view = null;
        if (appContext.themeManager.isDark()) {
            view = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when no task exists yet or the last one has finished, so
            // repeated taps do not stack parallel fetches.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadStatisticsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure the fragment's options menu, including refresh, is shown whenever the
        // fragment resumes.
        setMenuVisibility(true);
    }

    /**
     * When the fragment has no view, nothing happens and the progress bar keeps its current
     * visibility.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar bar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The listener hides the bar only at the animation's end, so it stays in layout
                // while it fades.
                anim.setAnimationListener(new ProgressFadeListener(bar));
                bar.startAnimation(anim);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * If getView() returns null the resulting exception is caught and logged, so the task goes on
     * without a visible spinner.
     */
    public final void showProgress() {
        try {
            ProgressBar bar = getView().findViewById(R.id.progress);
            bar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * A list card whose rows come from the items list; items must be set through setItems before
     * the card is shown.
     */
    public class StatisticsCard extends CardWithList {
        public List<ListObject> rows;
        public List<LabelValue> items;

        public StatisticsCard(Context context) {
            super(context);
        }

        /**
         * Each row is inflated from the dark or light item layout, matching the theme choice made
         * in onCreateView.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDark()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        /**
         * The header title comes from the statistics string resource; the header's icon URL is
         * never set here, so the header hides its icon view.
         */
        @Override
        public CardHeader initCardHeader() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // initChildren() rebuilds the rows from items each time it is called. items must
            // already be set, because a null list throws here.
            rows = new ArrayList<>();
            for (LabelValue entry : items) {
                StatisticsRowItem item = new StatisticsRowItem(this);
                item.label = entry.label;
                item.value = entry.value;
                item.iconRes = R.drawable.label_variant_outline;
                rows.add(item);
            }
            return rows;
        }

        @Override
        public void initCard() {

        }

        /**
         * Each call replaces the whole list; the task builds a fresh card for every load instead
         * of reusing this one.
         */
        public void setItems(List<LabelValue> items) {
            // items is assigned before init() is called.
            this.items = items;
            init();
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            StatisticsRowItem item = (StatisticsRowItem) object;
            label.setText(item.label);
            // Values longer than 20 characters are cut to their first 19 characters plus "...", so
            // a 25-character value shows as 22 characters; a 20-character value is shown
            // unchanged.
            if (item.value.length() > 20) {
                value.setText(item.value.substring(0, 19) + "...");
            } else {
                value.setText(item.value);
            }

            icon.setImageResource(item.iconRes);
            // The icon is tinted with the value's current text color so it follows the dark or
            // light row style.
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        public class StatisticsRowItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowItem(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            /**
             * Tapping a row shows the full value in a long toast, which is the only way to read a
             * value that setupChildView truncated.
             */
            public final void setupClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int pos, ListObject object) {
                        StatisticsRowItem item = (StatisticsRowItem) object;
                        Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public class StatisticsHeaderCard extends CardHeader {
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View convertView) {
                if (convertView != null) {

                    SimpleDraweeView img = convertView.findViewById(R.id.card_header_ico);
                    if (img != null) {
                        // An empty or null iconUrl hides the icon instead of leaving a blank image
                        // slot.
                        if (TextUtils.isEmpty(iconUrl)) {
                            img.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the view's old controller lets Fresco reuse it when the
                                // header is rebound; animated images are not started
                                // automatically.
                                img.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(img.getController())
                                        .build());
                            } catch (Exception ex) {
                                // An unparsable URL or a failed controller build is logged and
                                // leaves the image view as it was.
                                AppLog.error(ex);
                            }
                        }
                    }

                    TextView titleTextView = convertView.findViewById(R.id.card_header_title);
                    if (titleTextView != null) {
                        // header title inherited from the card header
                        titleTextView.setText(mTitle);
                        // The title color is read from the dark or light title resource, depending
                        // on the active theme.
                        if (appContext.themeManager.isDark()) {
                            titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the statistics fetch: it shows the progress bar, calls the forum manager, and applies
     * the result to the card or the empty view.
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ApiClient.Result<ForumStatistics>> {
        public LoadStatisticsTask() {
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public ApiClient.Result<ForumStatistics> doInBackground(Void... params) {
            try {
                // When the cached module has no forum info yet, loadForumInfo runs before the
                // fetch. This reads the forum found in onActivityCreated, so that lookup must
                // come before the task starts.
                if (ForumStatisticsFragment.this.forum.forumInfo == null) {
                    appContext.forumManager.loadForumInfo(moduleId);
                }
                // The fetch result, which carries success, data and message fields, goes to
                // onPostExecute unchanged.
                return appContext.forumManager.fetchStatistics(moduleId);
            } catch (Exception ex) {
                AppLog.error(ex);
                // Any exception turns into a null result, which onPostExecute handles like a
                // failed fetch: it shows the empty view and no toast.
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiClient.Result<ForumStatistics> result) {
            // If the fragment is no longer attached, getString and the views cannot be used, so
            // the result is dropped and the progress bar is not faded.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null) {
                // The default DecimalFormat groups digits for the default locale, so in an English
                // locale a count of 1234567 is shown as "1,234,567".
                DecimalFormat df = new DecimalFormat();

                List<LabelValue> items = new ArrayList<>();

                // Each count adds a row only when it is non-null, in this fixed order: threads,
                // posts, members, active members, online, guests.
                if (result.data.totalThreads != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_threads);
                    item.value = df.format(result.data.totalThreads);
                    items.add(item);
                }

                if (result.data.totalPosts != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_posts);
                    item.value = df.format(result.data.totalPosts);
                    items.add(item);
                }

                if (result.data.totalMembers != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_members);
                    item.value = df.format(result.data.totalMembers);
                    items.add(item);
                }

                if (result.data.activeMembers != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.active_members);
                    item.value = df.format(result.data.activeMembers);
                    items.add(item);
                }

                if (result.data.totalOnline != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_online);
                    item.value = df.format(result.data.totalOnline);
                    items.add(item);
                }

                if (result.data.guestOnline != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.guest_online);
                    item.value = df.format(result.data.guestOnline);
                    items.add(item);
                }

                // A successful response with every count null leaves items empty, and is shown
                // with the empty view just like a failure.
                if (items.size() > 0) {
                    StatisticsCard card = new StatisticsCard(appContext);
                    card.setItems(items);

                    // The first successful load attaches the card with setCard. Later reloads pass
                    // the new card through replaceCard() instead.
                    if (statsCard.getCard() == null)
                        statsCard.setCard(card);
                    else
                        statsCard.replaceCard(card);

                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // A toast is shown only for a non-null result with a non-empty message; a null
                // result from an exception fails silently apart from the log.
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }

            // Runs for every attached result, whether it succeeded or failed, so the progress bar
            // started in onPreExecute goes away.
            fadeOutProgress();
        }
    }

    /**
     * Hides the given progress bar once its fade-out animation ends; the start and repeat
     * callbacks do nothing.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
