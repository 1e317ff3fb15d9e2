/*
 * Shows a paged, scrollable grid of feed articles and lets the user open, star, mark read, mark
 * played, delete and download them. The fragment arguments pick the source: a module, a feed
 * group, a feed query, a search, downloads, a live preview of a feed link, or all items.
 * FeedLoadTask rebuilds the feed and module lookups and the first page, LoadMoreTask appends
 * 50-item pages as EndlessScrollListener reaches the end, and RefreshChangesTask patches changed
 * rows after a pause. configureLayout turns the module's layout name and the screen width into a
 * column count, a FeedItemAdapter and a GridLayoutManager. addSpacers puts null entries into the
 * item list when the app is not ad-free, and a list loaded by FeedLoadTask starts with one null
 * entry. The toggle and delete tasks share pendingLoads through showRefreshDelayed and
 * scheduleRefreshStop to drive the spinner, and onResume and onPause pair the download receiver,
 * the bottom sheet callback and a one-second download poll.
 */
package app.feed.articles;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.articles.adapter.FeedItemAdapter;
import app.feed.core.AppTypes;
import app.feed.core.AppTypes.DisplayType;
import app.feed.data.ThemeUtils;
import app.feed.model.FeedGroupData;
import app.feed.parser.syndication.AtomParser;
import app.feed.parser.syndication.ParseResult;
import app.feed.parser.syndication.RdfParser;
import app.feed.parser.syndication.RssParser;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.ListCallbacks;
import app.feed.tools.BackgroundTask;
import app.feed.tools.DimensionUtils;
import app.feed.tools.MenuItemTinter;
import app.feed.tools.ModuleTitles;
import app.feed.ui.ContentRefreshListener;
import app.feed.ui.MenuBottomSheetDialog;
import app.feed.util.AppLog;
import app.forum.util.ColorUtils;
import app.widgets.menu.sheet.BottomMenu;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ys.solutions.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for search input, swipe-to-refresh, scroll gestures, content
 * refresh and PlaybackSpeedDialog callbacks. The host activity must implement
 * OnOpenArticlesListener and be a MainActivity, because onAttach and onCreate cast it to both.
 */
public class FeedArticleListFragment extends Fragment implements ListCallbacks,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        ContentRefreshListener, PlaybackSpeedDialog.Listener {

    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

    // Holds the feed items currently visible
    public FeedItemAdapter adapter;

    // Current module ID
    public Long moduleId = null;

    // Opens the selected articles
    public OnOpenArticlesListener listener;
    /**
     * Three methods drive the spinner: showRefreshDelayed, scheduleRefreshStop and onRefresh.
     * onRefresh hides it after one second whatever the load is doing.
     */
    public MultiSwipeRefreshLayout swipeRefresh;
    public ObservableRecyclerView recyclerView;

    /**
     * Null until onCreateOptionsMenu runs. onPause and onQueryTextSubmit collapse it when it is
     * expanded, and the app-bar search text expands it.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Looked up from the activity in onResume. updateTitle only sets the toolbar title when this
     * view was found.
     */
    public TextView appBarSearch;

    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public AppBarLayout appBarLayout;
    /**
     * Read from the HideTabStrip argument and true when that argument is absent. When true,
     * onActivityCreated sets the activity's tab strip to GONE.
     */
    public boolean hideTabStrip = true;

    public ApplicationContext appContext;

    public DownloadReceiver receiver;
    /**
     * Set from the DisplayType argument in onActivityCreated, or All when there is no such
     * argument. It selects the query that FeedLoadTask, LoadMoreTask and DeleteItemsTask run. A
     * name that matches no branch leaves it unset.
     */
    public DisplayType displayType;
    public MainActivity mainActivity;

    /**
     * FeedLoadTask looks this up in modulesById by moduleId, and it stays null when moduleId is
     * null. A preview load creates a new Module here. With a null module, configureLayout uses the
     * classic list setup at its end.
     */
    public Module module;
    /**
     * Built by FeedLoadTask and also published as appContext.feedCache.feeds. GotoChannelTask
     * resolves an item's feed through it.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;

    // For restoring state when user navigates back to this
    public Parcelable listState;

    /**
     * Written by onSaveInstanceState and read back in onActivityCreated, together with
     * pauseOnFling below.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public TextView emptyView;

    /**
     * Set only for the Search display type. It is passed to searchItems and takes priority as the
     * toolbar title in updateTitle.
     */
    public String searchTerm;
    /**
     * Null or finished whenever reloadChanges may start a new RefreshChangesTask. The task sets
     * this field back to null at the end of its onPostExecute.
     */
    public RefreshChangesTask changesTask;

    /**
     * Rebuilt by setupScrollListener each time a new GridLayoutManager is attached, because it is
     * bound to that manager. FeedLoadTask resets it before a full reload.
     */
    public EndlessScrollListener endlessScrollListener;
    /**
     * Id of the first fully visible article, recorded in onConfigurationChanged.
     * scrollToLastFeedItem searches for it and clears it in its finally block.
     */
    public Long lastFeedItemId;
    // Tracks pending refreshes
    public int pendingLoads = 0;
    /**
     * Row limit of the first page query and the base offset for every later page. It is 50 unless
     * the adapter already holds more than 50 entries, so a reload refetches at least what is on
     * screen.
     */
    public long pageSize;
    /**
     * Set to the size of the first load and to the adapter count after each appended page.
     */
    public int loadedCount = 0;

    /**
     * Computed in onCreate from 2 dp.
     */
    public int spacingSmall;
    /**
     * Computed in onCreate from 0 dp. configureLayout and addSpacers add twice this value to the
     * width thresholds that decide the column count.
     */
    public int gutter;
    /**
     * -1 until onActivityCreated reads the configuration. onConfigurationChanged and onResume
     * compare against it to detect a rotation.
     */
    public int orientation = -1;
    /**
     * Null or finished whenever reloadItems may start a new full load. FeedLoadTask sets this back
     * to null at the end of onPostExecute.
     */
    public FeedLoadTask feedLoadTask;

    /**
     * The last page fetch started by the scroll listener, kept so that a new one is never started
     * while this one is running.
     */
    public LoadMoreTask loadMoreTask = null;
    /**
     * Counts pages appended since the last reset. LoadMoreTask increments it before querying, and
     * FeedLoadTask and a rebuilt scroll listener set it back to 0.
     */
    public int pageIndex = 0;
    /**
     * Starts true, but onCreate sets it false and each FeedLoadTask resets it. LoadMoreTask sets
     * it when a page comes back empty or short, and from then on no more pages are queried.
     */
    public boolean endReached = true;
    /**
     * Read from the arguments of a Preview display, together with previewLink and previewTitle.
     * Only the first image is used, as the preview feed's image link.
     */
    public List<String> previewImages;
    public String previewLink;
    public String previewTitle;
    public int itemWidthPx;

    /**
     * Used by onRefresh to hide the spinner one second after a pull.
     */
    public final Handler mainHandler = new Handler();

    /**
     * Carries the first post of visibleItemsUpdater from onResume. onPause clears every callback
     * queued on it.
     */
    public Handler handler = new Handler();
    /**
     * Each run calls updateVisibleDownloads, which posts this runnable again on the fragment view
     * one second later. The poll therefore keeps repeating while the view exists.
     */
    public final Runnable visibleItemsUpdater = new Runnable() {
        @Override
        public void run() {
            updateVisibleDownloads();
        }
    };
    /**
     * Set in onPause. onResume uses it to run reloadChanges only after a real pause, not on the
     * first display, and then clears it.
     */
    public boolean paused = false;
    /**
     * Added to the activity's bottom sheet in onResume and removed in onPause. The list is
     * refetched whenever the sheet settles hidden or collapsed, and any exception from that reload
     * is only logged.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public void onSlide(View view, float v) {

        }
    };

    /**
     * Only touches the spinner when it is showing. scheduleRefreshStop calls this after a 500 ms
     * delay.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * When a gesture ends scrolling up, the toolbar and mini player are hidden, and when it ends
     * scrolling down they are shown again. The isToolbarShown checks stop the calls from repeating
     * when the toolbar is already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaController.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaController.showMiniPlayer();
            }
        }
    }

    /**
     * A tap opens the article at the tapped adapter position through the activity listener.
     */
    private void onItemClick(RecyclerView parent, int position, View view) {
        openArticle(position);
    }

    /**
     * A long press shows the bottom sheet item menu. Returning true consumes the gesture so no tap
     * follows.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);


    }

    /**
     * Picks up the layout manager state that onSaveInstanceState stored. configureLayout hands it
     * to the next GridLayoutManager it builds and then drops it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Connects the action-bar SearchView to the activity's searchable configuration and routes
     * submit, close and suggestion events to this fragment. searchView must already be set;
     * onCreateOptionsMenu assigns it just before calling this.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Counts one more pending operation and shows the spinner only if something is still pending
     * 500 ms later, so short tasks finish without a flash. scheduleRefreshStop sets the counter to
     * 0, so one finished task also clears the count for others still running.
     */
    public final void showRefreshDelayed() {
        pendingLoads++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingLoads > 0) swipeRefresh.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * The stored sort order is checked when the dialog opens. Choosing an entry saves it, drops
     * the adapter, detaches the recycler's adapter and reloads. With adapter null,
     * FeedLoadTask.onPostExecute takes its configureLayout(true, ...) path and builds a new
     * adapter for the newly sorted rows.
     */
    public final void showSortDialog() {
        try {

            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            appContext.settings.setSortOrder(which);

                            adapter = null;
                            recyclerView.setAdapter(null);
                            reloadItems();
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Asks feedSync to sync the current module, passing true. onRefresh calls this for modules of
     * type Feed.
     */
    public final void markModuleRead() {

        appContext.feedSync.syncModule(moduleId, true);
    }

    /**
     * Played, read and star toggles all follow the same steps in a background task. onPreExecute
     * reads the item at position, doInBackground writes the change to storage, and onPostExecute
     * refreshes that row. Any failure while creating or starting the task is only logged.
     */
    public final void togglePlayedAt(int position) {
        try {

            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public final void toggleReadAt(int position) {
        try {

            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    public final void toggleStarAt(int position) {
        try {

            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Pairs with registerDownloadReceiver: onResume registers and onPause unregisters.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Asks for confirmation before UnsubscribeTask runs, and cancel only dismisses the dialog.
     * onPrepareOptionsMenu hides the menu entry that leads here in both of its branches.
     */
    public final void showUnsubscribeDialog() {
        try {

            SweetAlertDialog sd = new SweetAlertDialog(getActivity(),
                    SweetAlertDialog.WARNING_TYPE);
            sd.setContentText(getResources().getString(R.string.confirm_message));
            sd.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sd.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sd.setCancelable(true);
            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sd.setCancelButton(getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
            sd.show();

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Clears the app-wide cache before passing the low-memory event to the superclass.
     */
    @Override
    public void onLowMemory() {

        appContext.clearCache();

        super.onLowMemory();
    }

    /**
     * Returns the pixel offset below which the swipe spinner appears. It is 48 dp in landscape and
     * 56 dp in portrait, or 94 dp and 102 dp when the fragment sits inside a parent fragment.
     * onResume adds it to both progress margins.
     */
    public int getToolbarOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 94.0F);
            }
            return DimensionUtils.dpToPx(appContext, 48.0F);
        }
        if (getParentFragment() != null) {
            return DimensionUtils.dpToPx(appContext, 102.0F);
        }
        return DimensionUtils.dpToPx(appContext, 56.0F);
    }

    /**
     * Returns whatever the adapter holds at position. That is null for the leading entry and for
     * spacer slots, so callers check for null.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects the ids of every download request the ExoPlayer tracker knows. Each id is parsed
     * with Long.valueOf, so it must be a numeric string, as downloadMedia creates it from a feed
     * item id; any other id throws NumberFormatException to the caller. The list restricts the
     * Download display queries.
     */
    public final List<Long> collectDownloadIds() {
        ArrayList<Long> ids = new ArrayList<>();
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        for (Map.Entry<Uri, Download> entry : tracker.getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    ids.add(Long.valueOf(request.id));
                }
            }
        }
        return ids;
    }

    /**
     * The item is marked deleted in memory before DeleteItemTask starts. A second request for the
     * same row is therefore ignored while the first is still running.
     */
    public void deleteFeedItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null)
            return;

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Finds the views, reads the arguments into displayType and the related fields, and restores
     * the scroll flags. It then starts the first load, or, when an adapter already exists,
     * rebuilds only the layout and reattaches that adapter without querying again. Any exception
     * during setup is logged and leaves the rest of the setup undone.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try {
            View v = getView();


            // These views belong to the activity, not to this fragment's layout, so they are
            // looked up through getActivity.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);

            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);

            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = v.findViewById(R.id.empty);


            // The empty-list text takes the footer colour of the active dark or light theme.
            if (appContext.themeManager.isDark()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = v.findViewById(R.id.feeditem_recycler);

            recyclerView.setHasFixedSize(true);

            recyclerView.setScrollViewCallbacks(this);

            recyclerView.setVerticalFadingEdgeEnabled(false);

            // A recycled view pool shared through the app context lets several article lists reuse
            // row views.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Allow these child views to trigger refresh
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String displayTypeName = args.getString("DisplayType");
                // Bundle.getLong returns 0 when ModuleId is missing, so moduleId is never null
                // once a DisplayType argument is present.
                moduleId = args.getLong("ModuleId");
                if (displayTypeName.equals("Module")) {
                    // Display module articles
                    displayType = DisplayType.Module;
                } else if (displayTypeName.equals("Search")) {
                    // Display search results
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeName.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeName.equals("Feed")) {
                    // A single feed is shown through the Module display type, using the same
                    // ModuleId argument.
                    displayType = DisplayType.Module;
                } else if (displayTypeName.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (displayTypeName.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeName.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeName.equals("Media")) {
                    displayType = DisplayType.Media;
                }

            } else {
                displayType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            // The tab strip is only ever hidden here; a false argument leaves it in whatever state
            // the activity has.
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // A standalone list resets the toolbar, while inside HomeTabsFragment the toolbar is
            // left as it is.
            if (!(getParentFragment() instanceof HomeTabsFragment)) {
                mainActivity.resetToolbar();
            }

            // Both scroll flags come back only when they were saved, otherwise they keep their
            // field defaults of false and true.
            if (savedInstanceState != null
                    && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // Recorded so that onConfigurationChanged and onResume can tell when the orientation
            // has changed since the last layout.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A missing adapter means nothing has been loaded yet. An existing adapter is reused,
            // and configureLayout(false, ...) only builds a layout manager if the recycler has
            // none.
            if (adapter == null) {
                reloadItems();
            } else {
                configureLayout(false, null, false, false);

                // A count of 1 is the empty case, because a FeedLoadTask result with no articles
                // still holds its leading null entry. The empty text then replaces the recycler.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * onlyRead is captured for the confirm listener. DeleteItemsTask receives a null list, so it
     * queries the items itself and skips starred ones, and with onlyRead it skips unread ones as
     * well.
     */
    public void showDeleteConfirm(final boolean onlyRead) {
        try {

            SweetAlertDialog sd = new SweetAlertDialog(getActivity(),
                    SweetAlertDialog.WARNING_TYPE);
            sd.setContentText(getResources().getString(R.string.confirm_message));
            sd.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sd.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sd.setCancelable(true);
            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteItemsTask(null, true, onlyRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sd.setCancelButton(getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
            sd.show();

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Runs on the main thread about once a second over the rows on screen. It copies each
     * download's state and percent from the ExoPlayer tracker into the FeedItem and notifies only
     * rows whose values changed, so unchanged rows are not rebound. It also notifies rows whose
     * playing flag or play state disagrees with the app's current playing item.
     */
    public final void updateVisibleDownloads() {
        try {

            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager llm = (GridLayoutManager) recyclerView.getLayoutManager();
            // Returning here skips the reschedule at the end, so the poll stops until onResume
            // posts it again.
            if (llm == null)
                return;


            int first = llm.findFirstVisibleItemPosition();
            int last = llm.findLastVisibleItemPosition();

            for (int i = first; i <= last; i++) {

                FeedItem article = adapter.getItem(i);

                // Null entries are the leading entry and the spacers. Those and items with missing
                // or negative ids have no download or playback state to track.
                if (article == null || article.getFeedItemId() == null || article.getFeedItemId() < 0) {
                    continue;
                }

                // Only items with an enclosure link are matched against the tracker, keyed by
                // their media URL.
                if (article.getEnclosureLink() != null && tracker != null) {
                    Download download = tracker.getDownload(article.getMediaUrl());
                    if (download != null) {
                        // Both state and percent are compared, so steady downloads cause no rebind
                        // and only real progress does.
                        if (article.DownloadState != download.state || article.PercentDownloaded != download.getPercentDownloaded()) {
                            article.DownloadState = download.state;
                            article.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, article);
                            AppLog.debug("mAdapter: " + i);
                        }
                    } else {
                        // There is no tracker entry. The state is reset to -1 unless it is already
                        // -1 or -2, so the row is notified once and not every second.
                        if (article.DownloadState != -2 && article.DownloadState != -1) {
                            article.DownloadState = -1;
                            adapter.notifyItemChanged(i, article);
                            AppLog.debug("mAdapter: " + i);
                        }
                    }
                }

                // Notifies when isPlaying disagrees with appContext.playingFeedItemId in either
                // direction. This method never changes isPlaying itself; it only asks the adapter
                // to redraw the row.
                if ((!article.isPlaying && article.getFeedItemId().equals(appContext.playingFeedItemId))
                        || (article.isPlaying && !article.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, article);
                    AppLog.debug("mAdapter: " + i);
                }

                // The row that is playing is also redrawn when its recorded play state differs
                // from the app's current play state.
                if (article.isPlaying
                        && article.getFeedItemId().equals(appContext.playingFeedItemId)
                        && article.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, article);
                    AppLog.debug("mAdapter: " + i);
                }
            }

        } catch (Exception ex) {
            AppLog.error(ex);
        }

        // Reschedules the poll on the fragment view, so the chain ends once the view is gone.
        if (getView() != null) getView().postDelayed(visibleItemsUpdater, 1000L);
    }

    /**
     * Builds a new EndlessScrollListener around the current GridLayoutManager and makes it the
     * recycler's only scroll listener. A load-more request starts a LoadMoreTask only when none
     * was created yet or the last one is pending or finished, so no page is requested while
     * another page fetch runs.
     */
    public final void setupScrollListener() {

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (endlessScrollListener == null) {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {

                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();

                            loadMoreTask.execute();
                        }
                    }
                };

                // When the listener is rebuilt with more than 50 entries shown, paging restarts
                // its page count and continues from the articles shown, spacers not counted.
                // Example: 120 articles gives pageSize 120.
                pageIndex = 0;
                if (adapter != null && adapter.getItemCount() > 50L) {
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    pageSize = 50L;
                }
            }
        }

        // Clearing first keeps exactly one listener attached. Otherwise a listener bound to an old
        // layout manager would keep firing after a layout rebuild.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    public final void clearItemDecorations() {
        // Removes decorations from index 0 until none are left, because removing by a rising index
        // would skip entries as the list shrinks.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses item layouts, column count and background from module.getLayout(). It builds a
     * FeedItemAdapter when createAdapter is true and a new GridLayoutManager when the recycler has
     * none or createLayout is true. Each named branch returns after its setup, while a null module
     * or an unknown layout name falls through to the classic list setup at the end. The adapter is
     * built here but attached by the callers, after they check the empty case.
     */
    public final void configureLayout(boolean createAdapter, List<FeedItem> items, boolean restoreListState, boolean createLayout) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Width in dp is the pixel width divided by density. The count starts at 1 and becomes 2
        // once the width reaches twice the gutter plus 660, and the second test, at twice the
        // gutter plus 980, also gives 2. With gutter at 0, a 411 dp phone keeps 1 column and an
        // 800 dp tablet gets 2.
        float dpWidth = outMetrics.widthPixels / density;
        int columnCount = 1;
        if (getActivity() != null) {
            if (dpWidth >= (gutter * 2) + (320 * 2) + 20) {
                columnCount = 2;
            }

            if (dpWidth >= (gutter * 2) + (320 * 3) + 20) {
                columnCount = 2;
            }
        }

        // A module without a layout takes the default layout from settings, and setLayout writes
        // it back, so later calls see that layout too.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // GRID layouts triple the base count, and TILE then takes two thirds of that. One base
            // column gives 3 columns for GRID and GRID_COMPACT and 2 for TILE; two base columns
            // give 6 and 4.
            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                columnCount *= 3;
                int mediaLayout = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    mediaLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    columnCount = columnCount / 3 * 2;
                    mediaLayout = R.layout.feeditem_tile_item_classic_simple;
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            mediaLayout,
                            -1, DimensionUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdapterOptions(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                // A new manager is built when none is attached or the caller forces one, as
                // onLayoutChanged does. Keeping the old manager would keep its old span count.
                if (recyclerView.getLayoutManager() == null || createLayout) {
                    final int mColumnCount = columnCount;

                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columnCount);

                    // View types -2, -1 and 0 span every column and all other rows take one. With
                    // 3 columns a full-width row uses span 3 and each article uses 1, and a
                    // missing adapter is treated as all single spans.
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            // These view types take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return mColumnCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // Saved scroll state is applied to the new manager once and then dropped, so a
                    // later rebuild does not jump back to an old position.
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    // setupScrollListener must come after setLayoutManager, because it binds the
                    // listener to the manager it finds on the recycler. Item listeners are
                    // attached again for the same reason.
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();

                    setupItemListeners();

                    if (restoreListState) {
                        // The grid passes its column count as the back-off, so the scroll target
                        // is one row earlier than the remembered article.
                        scrollToLastFeedItem(columnCount);
                    }
                }
                return;
            }

            // LIST and LIST_RICH keep the width-based column count. Only LIST_RICH changes the
            // default row layout, and in the light theme this branch uses the card background
            // colour.
            if (module.getLayout().equals("LIST")
                    || module.getLayout().equals("LIST_RICH")) {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex :
                                    R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb,
                            DimensionUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdapterOptions(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                // Same manager setup as the grid branch, except that the remembered article is
                // scrolled to with no back-off.
                if (recyclerView.getLayoutManager() == null || createLayout) {
                    final int mColumnCount = columnCount;

                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columnCount);

                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            // These view types take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return mColumnCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();

                    setupItemListeners();

                    if (restoreListState) {
                        scrollToLastFeedItem(0);
                    }
                }
                return;
            }


            // Card magazine layouts multiply the base count by 2 for the X2 names and by 3 for the
            // X3 names. The FLAT names change only the row layouts, not the column count.
            if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int defaultLayout;
                int viewHolderLayout;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount = columnCount * 2;
                        defaultLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        viewHolderLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount = columnCount * 3;
                        defaultLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        viewHolderLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        defaultLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        viewHolderLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount = columnCount * 2;
                        defaultLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        viewHolderLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount = columnCount * 3;
                        defaultLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        viewHolderLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        defaultLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        viewHolderLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                // Both layout ids passed here are the same for every magazine variant, as chosen
                // just above.
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            defaultLayout,
                            viewHolderLayout, DimensionUtils.dpToPx(appContext, 4),
                            false, false, module.getLayout(), mainActivity.getAdapterOptions(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || createLayout) {
                    final int mColumnCount = columnCount;

                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columnCount);

                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            // These view types take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return mColumnCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();

                    setupItemListeners();

                    if (restoreListState) {
                        // Magazine layouts pass a back-off of 1, as do the card flat and fallback
                        // branches below.
                        scrollToLastFeedItem(1);
                    }
                }

                return;
            }

            // CARD_FLAT keeps the width-based column count and uses the flat stroke rows.
            if (module.getLayout().equals("CARD_FLAT")) {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || createLayout) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columnCount);

                    int mColumnCount = columnCount;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            // These view types take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return mColumnCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    clearItemDecorations();

                    setupItemListeners();

                    if (restoreListState) {
                        scrollToLastFeedItem(1);
                    }
                }
                return;
            }

        }

        // Fallback for a null module or an unrecognised layout name. When there is no module, the
        // adapter is told the layout is LIST.
        if (appContext.themeManager.isDark()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (createAdapter) {
            adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb, DimensionUtils.dpToPx(appContext, 4),
                    false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columnCount + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || createLayout) {
            final int mColumnCount = columnCount;

            GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columnCount);

            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null)
                        return 1;

                    // These view types take the whole row
                    switch (adapter.getItemViewType(position)) {
                        case -2:
                        case -1:
                        case 0:
                            return mColumnCount;
                        default:
                            return 1;
                    }
                }
            });

            if (listState != null) {
                mLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(mLayoutManager);
            setupScrollListener();

            clearItemDecorations();

            setupItemListeners();

            if (restoreListState) {
                scrollToLastFeedItem(1);
            }
        }
    }

    /**
     * Casts the host activity to OnOpenArticlesListener. When the host does not implement it, this
     * rethrows with a message that names the interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            listener = (OnOpenArticlesListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnOpenArticlesListener");
        }
    }

    /**
     * Remembers the first fully visible article. On an orientation change it saves the scroll
     * state, drops the layout manager and re-spaces the list for the new column count before
     * configureLayout builds a new manager. Without an orientation change the current manager is
     * kept, since configureLayout only builds one when none is attached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {

            ThemeUtils.apply(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem feedItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (feedItem != null) {
                    lastFeedItemId = feedItem.getFeedItemId();
                }
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Detaching the manager makes the configureLayout call below build one with the
                // new column count.
                recyclerView.setLayoutManager(null);

                if (adapter != null && adapter.getItems() != null && !appContext.isAdFree) {
                    // addSpacers with removeSpacers true strips every null, the leading entry
                    // included, and inserts spacers for the new width. The leading null is then
                    // added back at index 0.
                    addSpacers(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            configureLayout(false, null, false, false);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {

            // toAdapterPosition returns the menu position unchanged.
            int position = toAdapterPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteFeedItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception ex) {
            AppLog.error(ex);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Caches the app context and the activity and resets the paging state before any view exists.
     * setHasOptionsMenu makes onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();

        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        endReached = false;
        lastFeedItemId = null;

        setHasOptionsMenu(true);
        appContext.settings.reload();

        // Converts 150 dp on tablets or 130 dp otherwise to pixels with the app's display metrics.
        int itemWidthDp = appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130;
        itemWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidthDp, appContext.getResources().getDisplayMetrics());

        gutter = DimensionUtils.dpToPx(appContext, 0);
        spacingSmall = DimensionUtils.dpToPx(appContext, 2);
    }

    /**
     * Delete stays visible unless the item's feed has metadata that forbids deleting, so items
     * with no metadata entry can be deleted from here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            FeedItem feedItem = getFeedItem(toAdapterPosition(info.position));

            if (feedItem == null)
                return;

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            // metadataFeeds is keyed by feed id and is rebuilt by every FeedLoadTask.
            MetadataModuleFeed mf = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (mf != null) {
                deleteItem.setVisible(mf.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {

            searchMenuItem = menu.findItem(R.id.menu_search);

            // Layout style 1 makes the search action visible.
            if (appContext.layoutSettings.getStyle() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();

            setupSearchView();

            // The icon is tinted white when the action bar colour calls for a white foreground,
            // and grey otherwise.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getActiveTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaching the adapter releases the recycler's hold on it. The adapter field keeps its value.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        try {

            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }

        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * The return value always comes from the superclass, so each selection is also passed on after
     * it has been handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                showDeleteConfirm(false);
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_deleteallread:
                showDeleteConfirm(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                // menu_layout opens PlaybackSpeedDialog with this fragment set as the dialog's
                // listener.
                showSpeedDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses onResume. It deactivates the adapter, unregisters the receiver, saves the scroll
     * position, stops the queued poll and detaches the bottom sheet callback. paused tells the
     * next onResume to refresh the changed rows.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (adapter != null) adapter.setActive(false);

        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        handler.removeCallbacksAndMessages(null);

        // The activity must contain a bottom_sheet_frame whose behavior is a
        // BottomSheetBehaviorEx, or this cast fails.
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        // A preview hides every action except the layout switch. Other lists show exactly one of
        // show-read and hide-read, the opposite of the current setting, and the metadata settings
        // can hide the read toggles, the delete actions and the layout switch.
        if (displayType == DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {

            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }

            unsubscribeItem.setVisible(false);
            // The layout switch also needs a module id; the unsubscribe entry just above is hidden
            // in both branches.
            layoutItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks this fragment active, restores the app bar and search state, registers the receiver
     * and the bottom sheet callback again, and starts the download poll. If the orientation
     * changed while paused the layout is rebuilt. After a pause only the changed rows are
     * refreshed, and the list is not reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setActiveFragment(this);

        if (adapter != null) adapter.setActive(true);


        // While read articles are hidden, a long toast reminds the user each time the list
        // resumes.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isBottomSheetExpanded())
            mainActivity.collapseBottomSheet(null, false);

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        // App-bar search is hidden inside SearchHostFragment and for previews. Otherwise tapping
        // it expands the search action, and it is visible only in layout style 2.
        if (getParentFragment() instanceof SearchHostFragment || displayType == DisplayType.Preview) {
            if (appBarSearch != null) {
                appBarSearch.setVisibility(View.GONE);
            }
        } else {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.layoutSettings.getStyle() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        }


        registerDownloadReceiver();

        appContext.screenTracker.setCurrentView(AppTypes.ViewType.FeedArticleView);

        // The saved scroll state lets configureLayout restore the position if it has to build a
        // new manager.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            configureLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();
        if (paused) {
            reloadChanges();
            paused = false;
        }

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);

        handler.postDelayed(visibleItemsUpdater, 1000L);

        // The spinner's start and end offsets are each the toolbar offset plus a dimension margin.
        // In portrait with no parent fragment, 56 dp in pixels is added to each margin.
        int swipeRefreshStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int progressViewOffset = getToolbarOffset();
        swipeRefresh.setProgressViewOffset(false, swipeRefreshStart + progressViewOffset, progressViewOffset + swipeRefreshEnd);

        // Ads are refreshed on each resume unless the app is ad-free.
        if (!appContext.isAdFree) mainActivity.refreshAds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        // Storing the state in listState as well keeps the in-memory copy equal to what was saved
        // in the bundle.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Runs MarkAllReadTask at once unless the settings ask for confirmation. The shared listener
     * starts the task only for the positive button, so cancel does nothing.
     */
    public void confirmMarkAllRead() {
        try {

            final DialogInterface.OnClickListener areYouSureListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), areYouSureListener).setNegativeButton(
                                getString(R.string.cancel), areYouSureListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Applies a new layout name to the module and rebuilds both the adapter and the layout manager
     * around the current items. Unless the app is ad-free, spacers are recomputed for the new
     * column count. addSpacers strips all nulls, the leading one included, and that leading null
     * is then added back. Adapter and manager are detached first, so configureLayout builds both
     * anew.
     */
    @Override
    public void onLayoutChanged(String layout) {

        module.setLayout(layout);

        List<FeedItem> items = adapter.getItems();

        if (!appContext.isAdFree) {
            addSpacers(items, true, false);
            items.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        configureLayout(true, items, false, true);

        // A count of 1 means only the leading null entry is left, so the empty text is shown in
        // place of the list.
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the position unchanged. onContextItemSelected, onCreateContextMenu and showItemMenu
     * pass their positions through it.
     */
    public final int toAdapterPosition(int position) {
        return position;
    }

    /**
     * Scans the whole adapter for lastFeedItemId and scrolls to its position minus jump, so an
     * article found at 7 with jump 3 scrolls to 4. The finally block clears lastFeedItemId even
     * after a failure, so the id is never reused by a later rebuild.
     */
    public final void scrollToLastFeedItem(int jump) {
        try {

            if (lastFeedItemId != null && adapter != null) {
                // Check the current adapter to find out where to scroll
                for (int position = 0; position < adapter.getItemCount(); position++) {
                    FeedItem feedItem = adapter.getItem(position);
                    // Null rows are skipped. The loop does not stop at a match, so a later entry
                    // with the same id decides the final scroll.
                    if (feedItem != null && feedItem.getFeedItemId().equals(lastFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(position - jump);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        } finally {
            lastFeedItemId = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        try {

            // A new intent reloads the list only while the fragment is visible.
            if (isVisible()) reloadItems();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Hands the whole item list, null entries included, to the activity. With it go the module,
     * display type, search term, pageIndex, endReached, the tapped position and the module id.
     */
    public final void openArticle(int position) {
        listener.openArticles(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Builds a bottom sheet from the item context menu and hides the entries this item cannot use.
     * Nothing is shown for previews, without a module, for null rows, or when the item has media
     * and ExoDownLoadManger has no instance.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }
        if (displayType == DisplayType.Preview) {
            return;
        }
        final FeedItem feedItem = getFeedItem(toAdapterPosition(position));
        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed mf = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

        int dialogTheme = appContext.themeManager.isDark() ? R.style.BottomSheetDialogDark
                : R.style.BottomSheetDialogLight;
        final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), dialogTheme);

        BottomMenu bottomMenu = new BottomMenu(getActivity(), BottomMenu.Style.LIST, null, new BottomMenu.OnItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is dismissed before the chosen action runs.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarAt(position);
                    return true;
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadAt(position);
                    return true;
                }
                if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                }
                // Toggle played falls through to the final return true. The download actions
                // refresh the row so its new state shows at once.
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedAt(position);
                } else {
                    if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                        deleteFeedItem(position);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_media_download) {
                        downloadMedia(position);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_delete) {
                        appContext.mediaController.removeDownload(feedItem);
                        adapter.refreshItem(feedItem);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_resume) {
                        appContext.mediaController.resumeDownload(feedItem);
                        adapter.refreshItem(feedItem);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_pause) {
                        appContext.mediaController.pauseDownload(feedItem);
                        adapter.refreshItem(feedItem);
                    }
                }
                return true;
            }
        }, appContext.themeManager.isDark());

        // Menu items listed here are left out of the sheet
        List<Integer> hiddenItems = new ArrayList<>();
        // Delete is hidden only when the feed has metadata and either that metadata or the global
        // setting forbids deleting.
        if (mf != null && (!mf.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            hiddenItems.add(R.id.feeditem_context_menu_delete);
        }
        // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenItems.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            // With media and no download, only the download action is offered. A running download
            // hides resume; failed, stopped or queued downloads hide pause; a completed one hides
            // both.
            if (download == null) {
                hiddenItems.add(R.id.menu_resume);
                hiddenItems.add(R.id.menu_pause);
                hiddenItems.add(R.id.menu_delete);
            } else {
                hiddenItems.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenItems.add(R.id.menu_resume);
                }
                int state = download.state;
                if (state == Download.STATE_FAILED || state == Download.STATE_STOPPED || state == Download.STATE_QUEUED) {
                    hiddenItems.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenItems.add(R.id.menu_resume);
                    hiddenItems.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without media hide every download action and the played toggle.
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
            hiddenItems.add(R.id.feeditem_context_menu_toggle_played);
        }

        boolean hideDownload;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            // menu_download is hidden whenever a download already exists or the item has no media.
            hideDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl()) != null;
        } else {
            hideDownload = true;
        }
        if (hideDownload) {
            hiddenItems.add(R.id.menu_download);
        }

        // When podcast downloads are disabled globally, every download action is hidden whatever
        // the item's state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
        }

        bottomMenu.setMenu(R.menu.feeditem_context_menu, hiddenItems);

        if (appContext.themeManager.isDark()) {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // The sheet opens fully expanded, and skipCollapsed makes one swipe down hide it without
        // stopping at a collapsed height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(((BottomSheetDialog) dialogInterface)
                        .findViewById(R.id.design_bottom_sheet));
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(bottomMenu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Returning false leaves the SearchView's default handling in place; typing does not filter
     * the list.
     */
    @Override
    public boolean onQueryTextChange(String searchTerm) {

        return false;
    }

    /**
     * Saves the query as a recent suggestion and opens a new instance of this fragment in Search
     * mode in place of the main content. The transaction goes on the back stack, so back returns
     * to this list. The suggestion authority, the package name plus .suggestion.provider, must
     * match the provider the app declares.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        FeedArticleListFragment fragment = new FeedArticleListFragment();

        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The module id is passed when known. Otherwise the new fragment reads 0 from getLong.
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // A retained instance keeps its adapter field across activity recreation, so
        // onActivityCreated reattaches it and does not reload.
        fragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Hides the spinner after one second, separately from the reload's own spinner handling, then
     * reloads from storage. Outside previews it also starts a sync. A Feed module syncs only
     * itself. Any other list syncs everything unless a sync is already running, and the same toast
     * appears in both cases.
     */
    @Override
    public void onRefresh() {

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        reloadItems();

        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                markModuleRead();
            } else {
                if (appContext.getRunningSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.feedSync.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {

        return false;
    }

    /**
     * Reads the display text column of the suggestion row at position p from the suggestions
     * cursor.
     */
    public final String getSuggestionText(int p) {

        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(p);

        return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void openChannel(int position) {
        new GotoChannelTask(position).execute();
    }

    @Override
    public boolean onSuggestionClick(int position) {

        String suggestionText = getSuggestionText(position);
        // setQuery with submit true runs onQueryTextSubmit, so a chosen suggestion opens a search
        // right away.
        searchView.setQuery(suggestionText, true);

        return true;
    }

    /**
     * Sets the pending count to 0 at once, so showRefreshDelayed callbacks still waiting see
     * nothing pending, and hides a showing spinner 500 ms later.
     */
    public final void scheduleRefreshStop() {

        pendingLoads = 0;

        swipeRefresh.postDelayed(() -> stopRefreshing(), 500);
    }

    @Override
    public void onContentRefresh() {

        mainActivity.refreshContent();
    }

    public final void setupItemListeners() {

        // Called again after every new layout manager, so taps and long presses reach onItemClick
        // and onItemLongClick.
        ItemClickHelper.attach(recyclerView).setOnItemClickListener((parent, position, view) -> onItemClick(parent, position, view));
        ItemClickHelper.attach(recyclerView).setOnItemLongClickListener((parent, position, view) -> onItemLongClick(parent, position, view));
    }

    /**
     * Fetches the next 50 items after those already loaded and appends them. The offset is
     * pageSize plus 50 for each page already appended. With pageSize 50, the first call reads rows
     * 50 to 99 and the second reads rows 100 to 149.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {

            try {

                // Incremented before the query, so the first load-more gets pageIndex 1 and offset
                // pageSize. It grows even when no query runs.
                pageIndex++;

                // With no adapter or with the end reached, items stays null, and onPostExecute
                // then marks the end.
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Media:
                        case Module: {
                            items = appContext.dataManager.getModuleItems(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        }
                        case FeedGroup: {
                            // A feed group's feed ids come from the module's JSON. A group with no
                            // ids fetches nothing, which ends paging.
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                                items = appContext.dataManager.getFeedGroupItems(feedGroupData, 50L, pageSize + (pageIndex - 1) * 50L);
                            }
                            break;
                        }
                        case All: {
                            items = appContext.dataManager.getAllItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        }
                        case Search: {
                            items = appContext.dataManager.searchItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        }
                        case FeedQuery: {
                            items = appContext.feedCache.getModuleItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        }
                        case Download: {
                            items = appContext.dataManager.getDownloadedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Appended mode continues the spacer spacing from the entries already in the
                // adapter.
                if (!appContext.isAdFree) {
                    addSpacers(items, false, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                // The task can finish after the fragment was removed, and then nothing is touched.
                if (!isAdded()) {
                    return;
                }

                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.appendItems(items);
                    loadedCount = adapter.getItemCount();
                    // The size here includes any spacers added in doInBackground. A page shorter
                    // than 50 marks the end.
                    if (items.size() < 50L) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Switches an item's media between played and unplayed, keeps its read flag in step, and saves
     * both to storage.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public TogglePlayedTask(int position) {

            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            showRefreshDelayed();

            try {

                // The item is read on the main thread before the background work starts. A null
                // row leaves feedItem null.
                feedItem = getFeedItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // A known positive duration equal to the current position counts as played. The
                // position is reset to 0 and the item becomes unread, so duration 300 at position
                // 300 becomes position 0, unread.
                if (feedItem.getEnclosureCurrentPosition() != null &&
                        feedItem.getEnclosureDuration() != null &&
                        feedItem.getEnclosureDuration() > 0 &&
                        feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.dataManager.setRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.dataManager.setEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    // Otherwise a known non-zero duration marks the item played: the position
                    // moves to the duration and the item is read. Duration 300 at position 120
                    // becomes position 300, read.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.dataManager.setRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                        // Without a duration, a positive position counts as played, so it is reset
                        // to 0 and the item becomes unread.
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.dataManager.setRead(feedItem, false);
                        }
                    } else {
                        // With neither duration nor position, 1 is stored as the played marker, so
                        // the next toggle takes the reset branch above.
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.dataManager.setRead(feedItem, true);
                        }
                    }
                    // The position is saved once for all three unplayed-to-played branches; the
                    // first branch saved its own 0 already.
                    appContext.dataManager.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            // The spinner is stopped, the row is redrawn and the unread counts are updated, since
            // played changes can change read state.
            scheduleRefreshStop();

            adapter.refreshItem(feedItem);

            mainActivity.updateUnreadCounts();
        }
    }

    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public ToggleReadTask(int position) {

            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            showRefreshDelayed();

            try {

                feedItem = getFeedItem(position);

                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Flips the read flag in memory and in storage in the same step, so the row and
                // storage agree.
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.dataManager.setRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.dataManager.setRead(feedItem, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }
            // The spinner is stopped, the row is redrawn and the activity's unread counts are
            // updated.
            scheduleRefreshStop();

            adapter.refreshItem(feedItem);

            mainActivity.updateUnreadCounts();
        }
    }

    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public ToggleStarTask(int position) {

            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            showRefreshDelayed();

            try {

                feedItem = getFeedItem(position);

                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // This task alone guards against a null row before touching the item.
                if (feedItem == null)
                    return null;

                // Unstarring leaves the read state alone. Starring also marks the item unread when
                // the MarkUnreadOnStar setting is on.
                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.dataManager.setStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.dataManager.setStar(feedItem.getFeedItemId(), true);
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.dataManager.setRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }
            // Only the spinner and the row are updated here, and unread counts are not refreshed
            // even when starring changed the read flag.
            scheduleRefreshStop();

            adapter.refreshItem(feedItem);
        }
    }


    /**
     * Chooses how to mark items read from the module type. With no module, and for types not
     * listed, the loaded items are marked. Feed, Media and FeedGroup modules are marked whole in
     * storage. FeedQuery runs the query of the matching metadata module. Afterwards the list
     * reloads and the unread counts update.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (module == null) {
                    appContext.dataManager.markRead(adapter.getItems());
                } else if (module.getType().equals("Feed")
                        || module.getType().equals("Media")) {
                    appContext.dataManager.markModuleRead(moduleId);
                } else if (module.getType().equals("FeedGroup")) {
                    appContext.dataManager.markModuleRead(moduleId);
                } else if (module.getType().equals("FeedQuery")) {
                    // Looks for the feed-query SQL of the metadata module whose Guid matches this
                    // module and stops after the first match. Without a match nothing is marked.
                    for (MetadataModuleFeedSql msql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mm : appContext.metadata.MetadataModules) {
                            if (mm.Id == msql.ModuleId && mm.Guid.equals(module.getGuid())) {
                                appContext.dataManager.markQueryRead(msql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = adapter.getItems();

                    appContext.dataManager.markRead(items);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }
            reloadItems();

            scheduleRefreshStop();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * With delete true, the item is deleted and an undo is offered; with false, it is restored and
     * the list reloads. Storage changes only when the feed has no metadata or allows deleting, but
     * with delete true the row is removed from the adapter either way.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem feedItem;
        public final boolean delete;

        public DeleteItemTask(FeedItem feedItem, boolean delete) {
            this.feedItem = feedItem;
            this.delete = delete;
        }

        /**
         * Undo starts a restoring task for the same item.
         */
        private void undo(View view) {
            new DeleteItemTask(feedItem, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed mf = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
                if (mf == null || mf.IsAllowDelete) {
                    appContext.dataManager.setItemDeleted(feedItem, delete);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // The row is removed from the adapter, and also from the list that getItems returns.
            if (delete) {
                adapter.removeItem(feedItem);
                List<FeedItem> items = adapter.getItems();
                if (appContext.feedCache != null && items != null) {
                    items.remove(feedItem);
                }
                // The snackbar stays for 6000 ms and reports a single deleted item, with an undo
                // action.
                Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackBar);
                snackBar.setAction(R.string.undo, view -> undo(view));
                snackBar.show();
                mainActivity.refreshAds();
            } else {
                // A restore reloads the whole list 500 ms after the storage write has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500L);
            }

            // Both paths stop the spinner and update the unread counts.
            scheduleRefreshStop();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Given a null list, the task gathers up to 50000 items for the current display type and keeps
     * those it may delete. Given a list, as in undo, it uses that list unchanged. setItemsDeleted
     * returns the count shown in the snackbar.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> loadedItems;
        public int deletedCount = 0;
        public final boolean delete;
        public List<FeedItem> items;
        public boolean onlyRead;
        public boolean hasItems;

        /**
         * A null list is replaced by an empty one, which the background query fills. hasItems
         * records which of the two cases applies.
         */
        public DeleteItemsTask(List<FeedItem> items, boolean delete, boolean onlyRead) {
            this.delete = delete;
            if (items == null) {
                this.items = new ArrayList<>();
                this.onlyRead = onlyRead;
                hasItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasItems = true;
            }
        }

        /**
         * Undo passes the same list, now filled, with delete false. The restore therefore skips
         * the query and covers exactly the items that were deleted.
         */
        private void undo(View view) {
            new DeleteItemsTask(items, false, onlyRead).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The up-to-50000 query mirrors the display-type switch in FeedLoadTask, from
                // offset 0.
                if (!hasItems) {
                    switch (displayType) {
                        case Media:
                        case Module: {
                            loadedItems = appContext.dataManager.getModuleItems(moduleId, 50000L, 0L);
                            break;
                        }
                        case FeedGroup: {
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                                loadedItems = appContext.dataManager.getFeedGroupItems(feedGroupData, 50000L, 0L);
                            }
                            break;
                        }
                        case All:
                            loadedItems = appContext.dataManager.getAllItems(50000L, 0L);
                            break;
                        case Search: {
                            loadedItems = appContext.dataManager.searchItems(searchTerm, 50000L, 0L);
                            break;
                        }
                        case FeedQuery: {
                            loadedItems = appContext.feedCache.getModuleItems(module, 50000L, 0L);
                            break;
                        }
                        case Download: {
                            loadedItems = appContext.dataManager.getDownloadedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000L, 0L);
                            break;
                        }
                        default:
                            break;
                    }

                    for (FeedItem feedItem : loadedItems) {
                        // Java precedence reads this as (onlyRead and unread) or starred. Starred
                        // items are never bulk-deleted, and with onlyRead the unread ones are kept
                        // too.
                        if (onlyRead && !feedItem.getIsRead() || feedItem.getIsStar()) {
                            continue;
                        }
                        MetadataModuleFeed mf = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
                        // Feeds whose metadata forbids deleting are skipped, and feeds without
                        // metadata are included.
                        if (mf != null && !mf.IsAllowDelete) {
                            continue;
                        }
                        items.add(feedItem);
                    }
                }

                if (items != null) {
                    deletedCount = appContext.dataManager.setItemsDeleted(items, delete);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // A delete reloads the list, stops the spinner, updates the counts and shows the
                // deleted count with undo. A restore only reloads, and the FeedLoadTask it starts
                // stops the spinner.
                if (delete) {
                    reloadItems();
                    scheduleRefreshStop();
                    mainActivity.updateUnreadCounts();
                    Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackBar);
                    snackBar.setAction(R.string.undo, view -> undo(view));
                    snackBar.show();
                    mainActivity.refreshAds();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Does a full reload. It rebuilds the module and feed lookups that appContext.feedCache shares
     * and queries the first page for the display type. Every item's flag is set to None, spacers
     * and a leading null are inserted, and then either the adapter and layout are built or the
     * rows are swapped into the existing adapter.
     */
    public class FeedLoadTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Hides the empty text during loading and resets paging.
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();
            pageIndex = 0;
            endReached = false;
            if (endlessScrollListener != null) {
                endlessScrollListener.reset();
            }
            // pageSize keeps the adapter's whole count when that is over 50, spacers and the
            // leading entry included. With 130 entries on screen, the first query's limit is 130.
            if (adapter != null && adapter.getItemCount() > 50L) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Get all modules and create lookup
                List<Module> modules = appContext.dataManager.getModules();
                // modulesById is reused across loads. It is emptied when no modules come back;
                // otherwise entries are overwritten but never removed.
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }
                if (modules != null) {
                    for (Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }
                // Load module meta data
                if (moduleId != null)
                    module = modulesById.get(moduleId);
                else
                    module = null;

                // The feed list is stored in the shared cache before the id lookups are built.
                List<Feed> feeds = appContext.dataManager.getFeeds();

                // Add feeds to re-usable cache
                appContext.feedCache.feedList = feeds;

                // Create feedsById
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }

                // metadataFeeds is rebuilt on every load by matching each feed's Guid against the
                // metadata feeds, and the first match wins.
                if (appContext.feedCache.metadataFeeds == null) {
                    appContext.feedCache.metadataFeeds = new Hashtable<>();
                } else {
                    appContext.feedCache.metadataFeeds.clear();
                }

                // Like modulesById, feedsById is emptied only when the feed list is null.
                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedsById.put(f.getFeedId(), f);
                        for (MetadataModuleFeed m : appContext.metadata.MetadataModuleFeeds) {
                            if (m.Guid.equals(f.getGuid())) {
                                appContext.feedCache.metadataFeeds.put(f.getFeedId(), m);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                // Add feedsById to re-usable cache
                appContext.feedCache.feeds = feedsById;

                // Load items
                switch (displayType) {
                    case Media:
                    case Module: {
                        // pageIndex is 0 here after onPreExecute, so every query below asks for
                        // pageSize rows from offset 0.
                        items = appContext.dataManager.getModuleItems(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    }
                    case FeedGroup: {
                        FeedGroupData feedData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedData != null && feedData.feedIds != null && feedData.feedIds.size() > 0) {
                            items = appContext.dataManager.getFeedGroupItems(feedData, (pageIndex + 1) * pageSize, 0L);
                        }
                        break;
                    }
                    case All: {
                        items = appContext.dataManager.getAllItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    }
                    case Search: {
                        items = appContext.dataManager.searchItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    }
                    case FeedQuery: {
                        items = appContext.feedCache.getModuleItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    }
                    case Download: {
                        items = appContext.dataManager.getDownloadedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), (pageIndex + 1) * pageSize, 0L);
                        break;
                    }
                    // A preview fetches and parses the link directly. Atom is tried only when RSS
                    // returned null or Failed, and RDF only when Atom did the same. Each
                    // successful parser tags the feed with its own type.
                    case Preview: {

                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);
                        try {
                            // Try RSS first, then Atom, then RDF
                            ParseResult result = new RssParser(appContext).parse(previewFeed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // NoChange returns with no items. Any other non-failed result that has
                            // items becomes a feed with id -1, its items numbered from 0, stored
                            // in the shared feed cache. A parse that yields nothing usable returns
                            // before the spacers and the leading null are added, and items stays
                            // null.
                            if (result != null && result.getStatus() != ParseResult.Status.Failed && result.getFeed() != null
                                    && result.getFeed().getFeedItems() != null) {
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                }
                                items = result.getFeed().getFeedItems();

                                module = new Module();

                                Feed feed = new Feed();
                                feed.setFeedId(-1L);
                                feed.setLink(previewLink);
                                feed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    feed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedCache.feeds.put(feed.getFeedId(), feed);

                                long id = 0;
                                for (FeedItem f : items) {
                                    f.setFeed(feed);
                                    f.setFeedItemId(id);
                                    appContext.feedSync.prepareItem(feed, f);
                                    id++;
                                }
                                appContext.feedSync.prepareItems(items, false);
                                break;
                            }
                            return null;
                        } catch (Exception ex) {
                            AppLog.error(ex);
                            break;
                        }
                    }
                    default:
                        break;
                }

                // From here items is non-null, so inserting the header below cannot fail on a null
                // list.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }

                // Counted before spacers and the header are added, so this is the number of
                // articles loaded.
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded item starts with its flag set to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Spacers are placed before the header is inserted, so every spacer index shifts
                // up by one.
                if (!appContext.isAdFree) {
                    addSpacers(items, false, false);
                }

                // This leading null is why every empty-state check compares the item count with 1.
                // The list must be mutable, since spacers and this entry are inserted in place.
                items.add(0, null);

            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {

                if (!isAdded()) {
                    return;
                }
                // The spinner is stopped before the adapter is touched.
                scheduleRefreshStop();

                if (!(getParentFragment() instanceof HomeTabsFragment)) {
                    updateTitle();
                }

                // A missing or detached adapter is rebuilt with the new rows. Otherwise the rows
                // are swapped into the existing adapter, which keeps its layout manager.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    configureLayout(true, items, false, false);
                } else {
                    adapter.replaceItems(items);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
            // Clearing the field lets reloadItems start the next load.
            feedLoadTask = null;
        }
    }

    /**
     * Refreshes rows in place after a pause. It fetches the stored versions of the adapter's
     * items, copies any differences into the FeedItem objects already shown, and rebinds the whole
     * list only when something differed. The number and order of rows stay as they are.
     */
    public class RefreshChangesTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> changedById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                items = appContext.dataManager.getLatestItems(adapter.getItems());

                // Indexing the fresh copies by id makes the match against each shown row a single
                // lookup.
                changedById = new Hashtable<Long, FeedItem>();
                for (FeedItem f : items) {
                    changedById.put(f.getFeedItemId(), f);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem f = adapter.getItem(i);
                    // The leading entry, spacers and items with missing or negative ids have no
                    // stored copy to compare.
                    if (f == null || f.getFeedItemId() == null || f.getFeedItemId() < 0) {
                        continue;
                    }

                    FeedItem cf = changedById.get(f.getFeedItemId());
                    if (cf != null) {
                        // compare returning false means the stored copy differs. applyChange
                        // writes the changes into the object the adapter already holds.
                        if (!cf.compare(f, appContext)) {
                            f.applyChange(cf);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) {
                    return;
                }
                scheduleRefreshStop();

                if (!(getParentFragment() instanceof HomeTabsFragment)) {
                    updateTitle();
                }

                if (adapter != null) {
                    if (recyclerView.getAdapter() != null) {
                        if (changed) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // configureLayout(false, ...) builds a layout manager only if the recycler has
                // none, for example after a rotation.
                configureLayout(false, null, false, false);

            } catch (Exception ex) {
                AppLog.error(ex);
            }

            changesTask = null;
        }
    }

    /**
     * Marks the module unsubscribed and runs storage cleanup in the background, then pops the top
     * back stack entry. No spinner is shown.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.dataManager.setModuleSubscribed(moduleId, false);
            appContext.dataManager.cleanup();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Finds the module that owns the item's feed and opens it in the activity. Its module field is
     * its own and never changes the fragment's module.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {

        public final int channelIndex;
        public Module module;

        public GotoChannelTask(int position) {
            channelIndex = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {

                showRefreshDelayed();
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // The row is read on the background thread. A null row or a row without a feed
                // ends the task quietly.
                FeedItem feedItem = adapter.getItem(channelIndex);
                if (feedItem == null || feedItem.getFeed() == null) {
                    return null;
                }

                Feed feed = feedsById.get(feedItem.getFeed().getFeedId());

                if (feed != null) {
                    module = appContext.dataManager.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) {
                    return;
                }
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Implemented by the host activity. It receives the whole list, the tapped position and the
     * paging state.
     */
    public interface OnOpenArticlesListener {

        void openArticles(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int modulePosition, Long moduleId);
    }

    /**
     * Starts a FeedLoadTask unless one exists and has not finished. A request made while a load
     * runs is dropped, not queued.
     */
    public void reloadItems() {
        try {

            if (feedLoadTask == null || feedLoadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                feedLoadTask = new FeedLoadTask();
                feedLoadTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Starts a RefreshChangesTask under the same rule as reloadItems: a running refresh absorbs
     * the request.
     */
    public void reloadChanges() {
        try {

            if (changesTask == null || changesTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                changesTask = new RefreshChangesTask();

                changesTask.execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Does nothing when the app-bar search view was not found. Otherwise the title is the search
     * term, then the preview title, then the module's name through ModuleTitles, whichever is set
     * first.
     */
    public void updateTitle() {
        try {

            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String moduleName = ModuleTitles.getTitle(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleName);
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are not logged.
            if (ex.getMessage() != null) {
                AppLog.error(ex);
            }
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean k() {
        return false;
    }

    /**
     * Each call creates a new receiver bound to this fragment for appContext.feedUpdatedAction
     * broadcasts. onPause must unregister it before onResume registers the next.
     */
    public final void registerDownloadReceiver() {
        receiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.feedUpdatedAction);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The request id is
     * the feed item id as text, which collectDownloadIds later parses back to a Long.
     */
    public void downloadMedia(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null)
            return;

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = tracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
            // The download is requested with the mp4 type and the item title, and the tracker is
            // given the fragment manager.
            tracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", renderersFactory);
            Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackBar);
            snackBar.show();

            mainActivity.refreshAds();
        }
    }

    /**
     * Opens PlaybackSpeedDialog with this fragment's module, module id and listener set before it
     * is shown.
     */
    public final void showSpeedDialog() {
        PlaybackSpeedDialog fragment = PlaybackSpeedDialog.newInstance();
        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = this;
        fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Inserts null spacer entries into items at a fixed stride that depends on the layout and the
     * screen width. removeSpacers first strips every null, including a leading one. appended means
     * items is a new page that will follow the adapter's current list, so the first insert index
     * is offset to continue the adapter's pattern.
     */
    public final void addSpacers(List<FeedItem> items, boolean removeSpacers, boolean appended) {

        if (removeSpacers) {
            Iterator<FeedItem> iter = items.iterator();
            while (iter.hasNext()) {
                FeedItem feedItem = iter.next();
                if (feedItem == null) {
                    iter.remove();
                }
            }
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Uses the same width thresholds as configureLayout. adCount starts at the column count,
        // and spaceCount is the stride.
        int columnCount = 1;
        int adCount = 1;
        if (getActivity() != null) {
            if (dpWidth >= (gutter * 2) + (320 * 2) + 20) {
                columnCount = 2;
                adCount = 2;
            }

            if (dpWidth >= (gutter * 2) + (320 * 3) + 20) {
                columnCount = 2;
                adCount = 2;
            }
        }

        // Spacing for list, card and unknown layouts: 10 articles between spacers.
        int spaceCount = 10;

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }


            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                // With one base column, a grid gets adCount 3 and spaceCount 15. TILE then
                // switches to 2 columns, adCount 2 and spaceCount 10.
                adCount = columnCount * 3;
                spaceCount = adCount * 5;
                if (module.getLayout().equals("TILE")) {
                    columnCount *= 2;
                    spaceCount = columnCount * 5;
                    adCount = columnCount;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // With one base column, X2 gives 2 columns, adCount 2 and spaceCount 10. X3 gives
                // 3, 3 and 15, and the plain magazine layouts keep 1, 1 and 10.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount *= 2;
                        adCount *= 2;
                        spaceCount = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount *= 3;
                        adCount *= 3;
                        spaceCount = columnCount * 5;
                    } else {
                        columnCount *= 1;
                        adCount *= 1;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount *= 2;
                        adCount *= 2;
                        spaceCount = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount *= 3;
                        adCount *= 3;
                        spaceCount = columnCount * 5;
                    } else {
                        columnCount *= 1;
                        adCount *= 1;
                    }
                }

            }
        }

        if (appended && !removeSpacers) {
            // Take an adapter list of 34 entries with adCount 1 and spaceCount 10. The remainder
            // is (34 - 1 - 2) % 11 = 9, so the first spacer of the new page goes at index 1. For a
            // non-negative count the start index lies between 0 and spaceCount.
            int remainder = (adapter.getItems().size() - adCount - 2) % (spaceCount + 1);
            if (items != null) {
                // The i++ inside the loop steps past the null just inserted, so each stride adds
                // spaceCount + 1 entries to the final list. The <= test allows a spacer at the
                // very end of the list.
                for (int i = spaceCount - remainder; i <= items.size(); i += spaceCount) {
                    items.add(i, null);
                    i++;
                }
            }
        } else {
            // Insert empty slots at regular intervals
            if (items != null) {

                // Take 30 articles with adCount 1 and spaceCount 10. Spacers land at indexes 1, 12
                // and 23, with ten articles between each, before FeedLoadTask adds its leading
                // null.
                for (int i = adCount; i <= items.size(); i += spaceCount) {
                    items.add(i, null);
                    i++;
                }
            }
        }
    }

}
