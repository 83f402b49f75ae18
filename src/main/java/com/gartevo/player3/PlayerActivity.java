/*
 * Runs a YouTube player above a two-tab pager: one tab lists the videos being played and the other
 * shows videos related to the current one. The video list and start position come from the
 * launching intent. Playback only begins once the asynchronous player initialization calls
 * onInitializationSuccess. playVideo is the central path: it loads the video, records it in
 * history, shows the playing tab and appends the video there. The player's onLoading callback then
 * passes currentVideo to the related tab. A broadcast receiver lets other screens replace the list
 * or pick a position, and the fullscreen flag is shared by the player callback, orientation
 * changes and the back key.
 */
package com.gartevo.player3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiKeyProvider;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.PagedVideoFragment;
import unnamed.TabPagerAdapter;
import unnamed.VideoListFragment;
import unnamed.VideoRepository;

public class PlayerActivity extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnFullscreenListener {
    /**
     * Null until onInitializationSuccess runs; playVideo and setFullscreen do nothing while it is
     * null, so a video requested before initialization is dropped.
     */
    private YouTubePlayer youTubePlayer;
    private YouTubePlayerFragment playerFragment;
    private PlayerStateListener playerStateListener;
    private PlaybackListener playbackListener;

    VideoListFragment playingFragment;
    PagedVideoFragment relatedFragment;

    private AppSettings preferences;
    private VideoObject currentVideo;
    private ArrayList<VideoObject> videoList;

    List<BaseFragment> fragments;

    // Tab titles
    private String[] tabTitles = {"PLAYING", "RELATED"};

    // This is where we will add PagerSlidingTabStrip
    PagerSlidingTabStrip tabStrip;

    Context appContext;

    // App ViewPager
    ViewPager pager;

    // ViewPager Adapter
    TabPagerAdapter pagerAdapter;
    /**
     * Stays -1 only when the intent carries no list; loadVideosFromIntent sets 0 when a list
     * arrives without a position.
     */
    private int videoPosition = -1;

    private VideoRepository historyDb;

    /**
     * Mirrors the mode last applied by setFullscreen, which onBackPressed reads to decide whether
     * back leaves fullscreen or closes the screen.
     */
    public boolean fullscreen = false;

    /**
     * Inflates the UI, initializes data objects, obtains intent data, initializes the player.
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_activity);
        appContext = this;
        preferences = new AppSettings(appContext);

        // This empty list is what loadVideosFromIntent returns when the intent has no "videoLists"
        // extra, so videoList is not null when setPlaylist later reads its size.
        videoList = new ArrayList<>();
        historyDb = new VideoRepository(this);
        videoList = loadVideosFromIntent();

        /** Calling the function to setup tabs. */
        setupTabs();

        /** Initialize player. */
        initPlayer();

        // Registered after the tabs exist, because both handled actions go on to use
        // playingFragment and pager.
        registerActionReceiver();
    }

    /**
     * Get video data from intent.
     *
     * @return  ArrayList
     */
    private ArrayList<VideoObject> loadVideosFromIntent() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey("videoLists")) {
            this.videoList = bundle.getParcelableArrayList("videoLists");

            if (bundle != null && bundle.containsKey("videoPosition")) {
                this.videoPosition = bundle.getInt("videoPosition");
            } else {
                // A list without a position starts at the first video.
                this.videoPosition = 0;
            }

            // An out-of-range position, for example 3 in a three-item list, leaves currentVideo
            // null, so the first playVideo call does nothing.
            if (videoList != null && videoPosition >= 0 && videoPosition < videoList.size()) {
                this.currentVideo = videoList.get(videoPosition);
            }
        }

        // Returns the field it just set, so the assignment in onCreate keeps the same list.
        return this.videoList;
    }

    /**
     * Function to setup tabs
     */
    private void setupTabs() {
        fragments = new ArrayList<>();
        playingFragment = new VideoListFragment();
        relatedFragment = new PagedVideoFragment();

        fragments.add(playingFragment);
        fragments.add(relatedFragment);

        // Initialize ViewPager
        pager = (ViewPager) findViewById(R.id.pager);
        this.tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab);

        // Initializing the ViewPager Adapter
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        // A limit equal to the tab count keeps both tab pages alive when they are off screen, so
        // setVideos and setCurrentVideo can reach a tab that is not being shown.
        pager.setOffscreenPageLimit(fragments.size());

        tabStrip.setViewPager(pager);
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorHeight(7);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setUnderlineColor(Color.GRAY);
        tabStrip.setTextColor(Color.WHITE);
        tabStrip.setDividerColor(Color.WHITE);
        tabStrip.setIndicatorColor(Color.WHITE);
        tabStrip.setBackgroundColor(AppUtils.getColorCompat(appContext, R.color.colorPrimaryDark));

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pager.setCurrentItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Initializes a YouTubePlayer within a YouTubePlayerFragment.
     */
    private void initPlayer() {
        // YouTubePlayerFragment is a platform fragment declared in the layout, so it is looked up
        // through getFragmentManager rather than the support manager used for the tabs.
        playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);

        try {
            // Initialization finishes later through onInitializationSuccess on this activity. An
            // exception from loading the key or from initializing is only printed, and
            // youTubePlayer then stays null.
            playerFragment.initialize(ApiKeyProvider.loadApiKey(this), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both listeners are attached in onInitializationSuccess, so they must already exist when
        // that callback arrives.
        playerStateListener = new PlayerStateListener();
        playbackListener = new PlaybackListener();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youTubePlayer = player;

        // Configure the player and attach the listeners.
        youTubePlayer.addFullscreenControlFlag(8);
        youTubePlayer.setOnFullscreenListener(this);
        youTubePlayer.setPlayerStateChangeListener(playerStateListener);
        youTubePlayer.setPlaybackEventListener(playbackListener);
        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

        // When wasRestored is true, the player resumes its own saved state, so the list and the
        // video are not pushed again.
        if (!wasRestored) {
            // Start playing videos.
            setPlaylist(videoList);
            playVideo(currentVideo);
        }
    }

    /**
     * Sets a custom playlist to be used as default playback.
     *
     * @param list VideoList
     */
    private void setPlaylist(ArrayList<VideoObject> list) {
        // An empty list leaves the playing tab unchanged.
        if (list.size() > 0 && playingFragment != null) {
            playingFragment.setVideos(list);
        }
    }

    /**
     * Passes the given video to the related tab.
     *
     * @param video VideoObject
     */
    private void showRelated(VideoObject video) {
        if (relatedFragment != null && video != null) {
            relatedFragment.setCurrentVideo(video);
        }
    }

    /**
     * Returns a reference to the YouTubePlayerFragment, which is used
     * to initialize the YouTubePlayer.
     */
    @Override
    protected YouTubePlayer.Provider getPlayerProvider() {
        return playerFragment;
    }

    /**
     * Plays the given video.
     *
     * @param video  video object
     */
    public void playVideo(VideoObject video) {
        if (youTubePlayer != null && video != null) {
            currentVideo = video;
            // Loading triggers PlayerStateListener.onLoading, which shows videos related to
            // currentVideo; that is why currentVideo is set first.
            youTubePlayer.loadVideo(video.getVideoId());
            // Every call writes history, including the replays started from onVideoEnded.
            saveToHistory(video);
            // Playing any video, even one picked from the related tab, brings the PLAYING tab to
            // the front.
            pager.setCurrentItem(0);
            playingFragment.addVideo(video);
        }
    }

    public void clearPlaybackState() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFullscreen(boolean isFullscreen) {
        setFullscreen(isFullscreen);
    }

    private void setFullscreen(boolean isFullscreen) {
        if (youTubePlayer != null) {
            this.fullscreen = isFullscreen;
            youTubePlayer.setFullscreen(isFullscreen);
            if (isFullscreen) {
                // The two window flags are kept mutually exclusive: entering fullscreen sets
                // FLAG_FULLSCREEN and clears the force-not-fullscreen flag, and leaving does the
                // reverse.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /** Getting the current orientation of the screen
         * and changing full screen mode. */
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);
        } else {
            setFullscreen(false);
        }
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        // Both actions are handled in actionReceiver below.
        filter.addAction("action.it.com.item.listview.clicked");
        filter.addAction("action.it.com.play.this.position");

        AppUtils.registerInternalReceiver(this, this.actionReceiver, filter);
    }

    /**
     * Final class extends PlayerStateChangeListener interface.
     */
    final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {
        private PlayerStateListener() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoading() {
            showRelated(currentVideo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoaded(String videoId) {
            // Called when the video completes loading.
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdStarted() {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onVideoStarted() {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onVideoEnded() {
            // Play the current video again.
            clearPlaybackState();
            // Reaching the end loads currentVideo again, so one video repeats until another is
            // chosen.
            playVideo(currentVideo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
        }
    }

    /**
     * Final class extends PlaybackEventListener interface.
     */
    final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {
        private PlaybackListener() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPlaying() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBuffering(boolean isBuffering) {
            // Called when the player either starts or stops buffering video data
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStopped() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPaused() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSeekTo(int newPositionMillis) {

        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.it.com.item.listview.clicked")) {
                ArrayList<VideoObject> list = intent.getParcelableArrayListExtra("videoLists");
                int position = intent.getIntExtra("videoPosition", 0);

                // A missing list or an out-of-range position is ignored, leaving the current
                // playlist and video as they are.
                if (list != null && position >= 0 && position < list.size()) {
                    videoList = list;
                    videoPosition = position;
                    setPlaylist(videoList);
                    playVideo(videoList.get(videoPosition));
                }
            } else if (action.equals("action.it.com.play.this.position")) {
                int position = intent.getIntExtra("videoPosition", 0);
                if (playingFragment != null && position >= 0) {
                    videoPosition = position;
                    // The position is resolved against the playing tab's own list, not videoList.
                    currentVideo = playingFragment.getVideo(videoPosition);
                    playVideo(currentVideo);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate.
        unregisterReceiver(actionReceiver);
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, the first back press only leaves fullscreen and a second press closes the
        // activity.
        if (fullscreen && youTubePlayer != null) {
            setFullscreen(false);
        } else {
            finish();
        }
    }

    public void saveToHistory(VideoObject video) {
        // The index comes from a running counter in settings. For example, with a count of 5, the
        // video gets index 5 and the counter becomes 6, so later plays always get higher indexes.
        video.setHistoryIndex(preferences.getHistoryCount());
        preferences.setHistoryCount(preferences.getHistoryCount() + 1);

        // A video already stored is updated rather than inserted again, so repeated plays do not
        // create duplicate rows.
        if (historyDb.hasVideo(video.getVideoId())) {
            historyDb.updateHistory(video);
        } else {
            historyDb.saveVideo(video);
        }

        // Tells any history screen to reload after the write.
        Intent iHistory = new Intent("action.it.com.refresh.history");
        sendBroadcast(iHistory);
    }
}
