/*
 * Hosts the app's content frame and the toolbar, tab strip and player sheet around it, and lets
 * its fragments drive them through public helpers. start reads the launching intent, or a new
 * search intent. A search shows a result list on the back stack, a forum module opens the account
 * screen, and anything else shows an article list. openModule swaps the content fragment and
 * records moduleId, which later searches and sign-in or sign-up results reuse.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ys.solutions.R;

import java.util.List;

import app.feed.articles.FeedArticleListFragment;
import app.feed.articles.adapter.FeedItemAdapter;
import app.feed.core.AppTypes;
import app.forum.account.ForumAccountFragment;

/**
 * The main screen: shows the article list of the launching intent's extras (all articles without
 * extras), or the account screen when they name a forum module.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnOpenArticlesListener {
    public ApplicationContext appContext;
    public Toolbar toolbar;
    public View tabFrame;
    public BottomSheetBehaviorEx<View> bottomSheetBehavior;
    public Fragment activeFragment;
    /** The module shown, 0 for all articles. */
    public long moduleId;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        appContext = (ApplicationContext) getApplicationContext();
        setTheme(appContext.themeManager.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabFrame = findViewById(R.id.home_tab_frame);
        appContext.mediaController.miniPlayer = findViewById(R.id.mini_player);
        // The cast holds only if the layout's bottom sheet declares BottomSheetBehaviorEx as its
        // behavior; otherwise it throws ClassCastException here.
        bottomSheetBehavior = (BottomSheetBehaviorEx<View>) BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        // On recreation the fragment manager restores the shown fragment, so starting again would
        // stack a second one on top.
        if (savedInstanceState == null) {
            start(getIntent());
        }
    }

    private void start(Intent intent) {
        Bundle extras = intent.getExtras();
        // A search keeps the current moduleId, which is 0 on a fresh start, and goes on the back
        // stack so Back returns to the previous screen.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Search");
            args.putLong("ModuleId", moduleId);
            args.putString("SearchTerm", intent.getStringExtra(SearchManager.QUERY));
            show(listFragment(args), true);
            return;
        }
        // A missing ModuleId extra, or an id the store does not hold, gives null and falls through
        // to the all-articles list.
        Module module = extras != null && extras.containsKey("ModuleId") ? appContext.dataManager.getModule(extras.getLong("ModuleId")) : null;
        if (module != null && "Forum".equals(module.getType())) {
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, true);
        } else {
            moduleId = module != null ? module.getModuleId() : 0;
            // The intent's own extras, possibly null, become the list's arguments unchanged.
            show(listFragment(extras), false);
        }
    }

    private static FeedArticleListFragment listFragment(Bundle args) {
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commit is asynchronous: the fragment appears after this method returns, and a commit
        // after the activity's state is saved throws IllegalStateException.
        ft.commit();
    }

    /** Opens a module: a forum's account screen, or the article list of any other type. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        // Recorded before the switch so that searches and activity results act on this module.
        this.moduleId = moduleId;
        Bundle args = new Bundle();
        if ("Forum".equals(type)) {
            args.putLong("ARG_MODULE_ID", moduleId);
            Fragment fragment = new ForumAccountFragment();
            fragment.setArguments(args);
            show(fragment, addToBackStack);
        } else {
            args.putString("DisplayType", type);
            args.putLong("ModuleId", moduleId);
            args.putBoolean("HideTabStrip", hideTabStrip);
            show(listFragment(args), addToBackStack);
        }
    }

    /** Shows the module again, rebuilt from its current state. */
    public void reloadModule(boolean hideTabStrip, boolean addToBackStack, long moduleId) {
        // Does nothing when the module is no longer stored.
        Module module = appContext.dataManager.getModule(moduleId);
        if (module != null) {
            // The old screen leaves first: the new one looks its views up in the activity by id.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            if (shown != null) {
                // commitNow completes the removal before returning, so it is done before
                // openModule queues the new screen.
                getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
            }
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, hideTabStrip);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: sign in, 7: sign up, started by the forum account screen.
        if (requestCode == 3 || requestCode == 7) {
            // Reuses the recorded moduleId, so the account screen is rebuilt with the sign-in
            // state just stored; the result code is not checked.
            reloadModule(true, false, moduleId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later readers; a non-search intent changes nothing
        // on screen.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            start(intent);
        }
    }

    /** Shows the tapped article's page. */
    @Override
    public void openArticles(List<FeedItem> items, Module module, AppTypes.DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int modulePosition, Long moduleId) {
        // modulePosition indexes items and must be in range, or get throws
        // IndexOutOfBoundsException.
        FeedItem item = items.get(modulePosition);
        if (item != null && item.getLink() != null) {
            // With no app able to handle the link, startActivity throws ActivityNotFoundException.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    public FeedItemAdapter.Options getAdapterOptions() {
        FeedItemAdapter.Options options = new FeedItemAdapter.Options();
        // The date format follows the device's locale and settings.
        options.dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        return options;
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public void refreshContent() {
        // Only article lists are reloaded; any other active fragment, or none, is left as it is.
        if (activeFragment instanceof FeedArticleListFragment) {
            ((FeedArticleListFragment) activeFragment).reloadItems();
        }
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void resetToolbar() {
        showToolbar(null);
        getSupportActionBar().setTitle(R.string.app_name);
    }

    public boolean isToolbarShown() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    /** Shows the toolbar, then runs onShown if given. */
    public void showToolbar(Runnable onShown) {
        toolbar.setVisibility(View.VISIBLE);
        if (onShown != null) {
            onShown.run();
        }
    }

    /** Hides the toolbar, then runs onHidden if given. */
    public void hideToolbar(Runnable onHidden) {
        // GONE rather than INVISIBLE, so the layout reclaims the toolbar's space.
        toolbar.setVisibility(View.GONE);
        if (onHidden != null) {
            onHidden.run();
        }
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public boolean isBottomSheetExpanded() {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Collapses the player sheet, then runs onCollapsed if given. */
    public void collapseBottomSheet(Runnable onCollapsed, boolean animate) {
        // onCollapsed runs right after the state is requested, not once the sheet has settled.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (onCollapsed != null) {
            onCollapsed.run();
        }
    }

    /** Shows the count of unread articles under the title. */
    public void updateUnreadCounts() {
        // Counts with a database query on the calling thread.
        getSupportActionBar().setSubtitle(getString(R.string.unread_count, appContext.dataManager.getUnreadCount()));
    }

    /** Stand-in: the ad service is not part of this app, so there are no ads to refresh. */
    public void refreshAds() {
    }
}
