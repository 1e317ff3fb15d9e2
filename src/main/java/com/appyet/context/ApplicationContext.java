/*
 * Builds the app's shared parts once per process and exposes them as public fields, which screens
 * and managers reach through getApplicationContext. onCreate sets up image loading first, then
 * loads the metadata that later parts read, then builds the rest. It also adds a new-task flag to
 * every activity start, and offers helpers that clear image memory and count running syncs.
 */
package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DataManager;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.FeedCache;
import com.appyet.manager.FeedSync;
import com.appyet.manager.MediaController;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.forum.api.ForumManager;

/** The application: creates and holds the app's parts. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Settings settings;
    public LayoutSettings layoutSettings;
    public ThemeManager themeManager;
    public DataManager dataManager;
    public FeedCache feedCache;
    public FeedSync feedSync;
    public MediaController mediaController;
    public ForumManager forumManager;
    public Preferences preferences;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** Broadcast when a sync has stored new items. */
    public String feedUpdatedAction;
    /** The item whose media plays, and the player's state. */
    public Long playingFeedItemId;
    public int playState;
    public boolean isAdFree;

    @Override
    public void onCreate() {
        super.onCreate();
        // Java-only Fresco: the native image pipeline cannot load everywhere the app runs.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Comes first, so that anything created afterwards can load images.
        Fresco.initialize(this, config, null, false);
        try {
            metadata = Metadata.load(this);
        } catch (java.io.IOException ex) {
            // A missing or unreadable metadata file stops the app at launch.
            throw new IllegalStateException("assets/metadata.json is missing", ex);
        }
        feedUpdatedAction = getPackageName() + ".FEED_UPDATED";
        // metadata must already be set here: Settings, LayoutSettings and the database's first
        // creation read it.
        settings = new Settings(this);
        layoutSettings = new LayoutSettings(this);
        themeManager = new ThemeManager(this);
        dataManager = new DataManager(this);
        feedCache = new FeedCache(this);
        feedSync = new FeedSync(this);
        mediaController = new MediaController();
        forumManager = new ForumManager(this);
        preferences = new Preferences(this);
        analytics = new Analytics();
        screenTracker = new ScreenTracker();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        ExoDownLoadManger.init(this);
    }

    /** The forum screens start activities from here, outside an activity's task. */
    @Override
    public void startActivity(android.content.Intent intent) {
        // addFlags changes the caller's intent object too, since it returns that same intent.
        super.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Frees the images held in memory. */
    public void clearCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getRunningSyncCount() {
        return feedSync.getRunningCount();
    }
}
