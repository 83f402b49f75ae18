/*
 * Lists the playlists of the channel named by the launching intent and opens a playlist's videos
 * when one is tapped. The first load runs in the background and keeps fetching pages until at
 * least 20 playlists are available; scrolling near the end then fetches one more page at a time,
 * with a null placeholder row shown meanwhile. loadingMore and the single loadTask field keep
 * loads from overlapping. A broadcast receiver also reacts to app-wide actions: it recolors the
 * status bar, shows a sleep-timer dialog, switches fullscreen in landscape, locks or unlocks
 * rotation and closes the screen. The isScreen, isLocked and paused flags are shared between that
 * receiver and the lifecycle methods.
 */
package com.gartevo.player3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gartevo.player3.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.ApiKeyProvider;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.ChannelItem;
import unnamed.ColorCompat;
import unnamed.DateTimeDialog;
import unnamed.LoadTask;
import unnamed.PlaylistGridAdapter;
import unnamed.VideoDetail;
import unnamed.YouTubeRepository;

/**
 * Shows the playlists of a channel.
 */
public class PlaylistOfChannelActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {
    private ArrayList<VideoDetail> playlists;
    private ChannelItem channel;
    Context appContext;

    LoadTask loadTask;
    private PlaylistGridAdapter adapter;
    private ProgressBar progressBar;
    /**
     * True while a page request is running, so the scroll listener does not start another one.
     */
    private boolean loadingMore;
    private YouTubeRepository repository;
    /**
     * Number of rows before the end at which the next page is requested.
     */
    private int preloadThreshold = 5;
    private int lastVisibleItem;
    private int totalItemCount;
    AppSettings preferences;
    HardwareReceiver hardwareReceiver;
    private RecyclerView recyclerView;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_of_playlistid_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        appContext = this;
        // loadChannelFromIntent always returns an object, but its name is null when the extras are
        // missing; in that case the layout's default title is kept.
        channel = loadChannelFromIntent();
        if (channel.getChannelName() != null) {
            setTitle(channel.getChannelName());
        }

        preferences = new AppSettings(appContext);
        repository = new YouTubeRepository(appContext);
        adapter = new PlaylistGridAdapter(appContext);
        playlists = new ArrayList<>();

        initHardwareReceiver();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Load the next page shortly before the end of the list is reached
                if (!loadingMore && totalItemCount <= (lastVisibleItem + preloadThreshold)) {
                    loadMorePlaylists();
                }
            }
        });
        adapter.setOnItemClickListener(new PlaylistGridAdapter.PlaylistClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes the adapter's current items, which may differ from the
                // playlists field after more pages are added.
                VideoDetail playlist = adapter.getItems().get(position);
                openPlaylist(playlist);
            }
        });

        recyclerView.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // The receiver is registered before the first load starts.
        registerActionReceiver();
        loadPlaylists();
    }

    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateStatusBar(boolean isColored) {
        // Window.setStatusBarColor exists only from Lollipop on, so older versions keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar color
            if (isColored) {
                Window window = getWindow();

                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();

                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    private ChannelItem loadChannelFromIntent() {
        // A new object each time, so missing extras give a channel with null id and name rather
        // than a null channel.
        channel = new ChannelItem();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String channelId = bundle.getString("channelId");
            String channelName = bundle.getString("channelName");

            channel.setChannelId(channelId);
            channel.setChannelName(channelName);
        }

        return channel;
    }

    protected void openPlaylist(VideoDetail playlist) {
        Intent videoGenres = new Intent(PlaylistOfChannelActivity.this, VideoGenresActivity.class);
        videoGenres.putExtra("playlistId", playlist.getPlaylistId());
        videoGenres.putExtra("playlistName", playlist.getTitle());
        startActivity(videoGenres);
    }

    /**
     * Loads the channel's playlists and shows them in the list.
     */
    private void loadPlaylists() {
        // Only one load runs at a time, so a load still in progress is cancelled first.
        if (loadTask != null) {
            loadTask.cancel();
        }

        progressBar.setVisibility(View.VISIBLE);

        playlists = new ArrayList<>();
        // Blocks scroll-triggered paging until this first load completes.
        loadingMore = true;
        loadTask = new LoadTask(this) {
            @Override
            protected void doInBackground() {
                // Load the first page, then fetch further pages
                // until at least 20 playlists are available.
                playlists = repository.getChannelPlaylists(channel.getChannelId(), ApiKeyProvider.loadApiKey(appContext));

                // totalResults is read after the first page. For example, a first page of 12 with
                // 50 in total fetches more pages until at least 20 are held; the cap of 10 extra
                // requests ends the loop if pages keep returning too few items.
                if ((playlists.size() < 20L) && (playlists.size() < repository.getTotalResults())) {
                    int i = 0;
                    while (i < 10 && playlists.size() < 20L) {
                        ArrayList<VideoDetail> morePlaylists = repository.loadNextPlaylistsPage(ApiKeyProvider.loadApiKey(appContext));
                        playlists.addAll(morePlaylists);
                        i++;
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // Clearing the flag re-enables scroll paging once the list is filled.
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                // The list is replaced with the playlists collected in the background step.
                adapter.setItems(playlists);
            }
        };
        loadTask.start();
    }

    /**
     * Loads the next page of playlists when scrolling down.
     */
    private void loadMorePlaylists() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        // Paging only continues when the server reports more results than are shown and at least
        // 20 are shown already. For example, with 50 in total and 20 shown, a page is fetched;
        // with 12 shown, the first load has already taken everything.
        if (repository != null
                && repository.getTotalResults() > this.adapter.getItemCount()
                && 20L <= this.adapter.getItemCount()) {
            // The null entry is a placeholder row at the end of the list while the page loads.
            playlists.add(null);
            this.adapter.notifyItemInserted(playlists.size() - 1);

            loadingMore = true;
            loadTask = new LoadTask(this) {
                ArrayList<VideoDetail> morePlaylists = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    morePlaylists = repository.loadNextPlaylistsPage(ApiKeyProvider.loadApiKey(appContext));
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();

                    loadingMore = false;
                    // Remove loading item
                    playlists.remove(playlists.size() - 1);
                    adapter.notifyItemRemoved(playlists.size());
                    // Add more items
                    adapter.addItems(morePlaylists);
                }
            };
            loadTask.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // When the float status setting is positive, back asks for the floating view to be shown
        // instead of closing the activity.
        if (preferences.getFloatStatus() > 0) {
            Intent iFloat = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            iFloat.putExtra("showFloat", preferences.getFloatStatus());
            sendBroadcast(iFloat);
        } else {
            finish();
        }
    }

    /**
     * Function to register action receiver.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.change.statusbar.color");
        filter.addAction("action.it.com.timer.showdialog.sleep");
        filter.addAction("action.it.com.is.screen");
        filter.addAction("action.it.com.change.view");
        filter.addAction("action.it.com.INTENT_LOCK_SCREEN");
        filter.addAction("action.it.com.notification.close");
        filter.addAction("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN");

        // Every action added here has a branch in actionReceiver.
        AppUtils.registerInternalReceiver(this, this.actionReceiver, filter);
    }

    /**
     * Function to handle onAction receive.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.it.com.change.statusbar.color".equals(action)) {
                // The color choice comes from settings rather than from the intent.
                updateStatusBar(preferences.isColored());
            } else if ("action.it.com.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("action.it.com.is.screen".equals(action)) {
                // The flag is stored so that later configuration changes can reapply fullscreen.
                isScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();
            } else if ("action.it.com.change.view".equals(action)) {
                boolean changeView = intent.getBooleanExtra("change", false);
                if (changeView) {
                    // After 2000 ms, delayChangeView broadcasts this same action with
                    // change=false, which this branch ignores, so the reset does not retrigger
                    // itself.
                    delayChangeView(2000);
                }
            } else if ("action.it.com.INTENT_LOCK_SCREEN".equals(action)) {
                // Each lock-screen broadcast toggles between a fixed and a free orientation.
                if (!isLocked) {
                    lockOrientation();
                } else {
                    unlockOrientation();
                }
            } else if ("action.it.com.notification.close".equals(action)) {
                finish();
            } else if ("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // Rotation is only freed again when the system auto-rotate setting is on.
                if (AppUtils.isAutoRotateEnabled(context)) {
                    unlockOrientation();
                }
            } else if ("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean isFull = intent.getBooleanExtra("full", false);
                toggleOrientation(isFull);
            }
        }
    };

    protected void toggleOrientation(boolean isFullScreen) {
        // Portrait is forced to landscape. Landscape is set to portrait and then to unspecified,
        // which hands the orientation back to the system. While rotation is locked, only a notice
        // is shown.
        if (!isLocked) {
            int iOrientation = this.getResources().getConfiguration().orientation;
            if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(appContext, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRecentsPressed() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHomePressed() {
        // Home closes the activity only when the player-enabled setting is positive; otherwise it
        // stays in the back stack.
        if (preferences.getPlayerEnabled() > 0) {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Both receivers are released before the superclass tears down the activity. The null
        // check and reset keep a second call from unregistering twice.
        unregisterReceiver(this.actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    public boolean paused = false;

    private boolean isScreen = false;
    private boolean isLocked = false;

    private void showSleepDialog() {
        // Skipped while paused or stopped, because showing a DialogFragment after the activity's
        // state is saved throws.
        if (!paused) {
            DateTimeDialog dtDialog = new DateTimeDialog();
            dtDialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Function to handle onConfigurationChanged action.
     *
     * @param newConfig Configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullScreen();
    }

    /**
     * Function to set full screen mode.
     */
    private void applyFullScreen() {
        // Fullscreen needs both the isScreen setting and landscape orientation; every other case
        // clears the flag.
        if (isScreen) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Function to lock screen orientation.
     */
    @SuppressWarnings("deprecation")
    private void lockOrientation() {
        if (!isLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            // getOrientation returns the display rotation as a Surface.ROTATION_* value, not the
            // portrait or landscape configuration.
            int screenOrientation = getWindowManager().getDefaultDisplay()
                    .getOrientation();

            // Rotations 0 and 90 lock to the normal portrait or landscape, and 180 and 270 lock to
            // the reverse ones. For example, landscape with rotation 270 becomes
            // SCREEN_ORIENTATION_REVERSE_LANDSCAPE, so the screen does not flip when it is locked.
            if (screenOrientation == Surface.ROTATION_0
                    || screenOrientation == Surface.ROTATION_90) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (screenOrientation == Surface.ROTATION_180
                    || screenOrientation == Surface.ROTATION_270) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

            // Set even when no branch matched, so the next lock broadcast calls unlockOrientation.
            isLocked = true;
        }
    }

    /**
     * Function to unlock screen orientation.
     */
    private void unlockOrientation() {
        // SENSOR lets the orientation follow the device again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        isLocked = false;
    }

    /**
     * Broadcasts a change-view reset after the given delay in milliseconds.
     */
    private void delayChangeView(final int delay) {
        LoadTask loadTask = new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    // The wait happens in the background step, so the screen stays responsive
                    // during the delay.
                    Thread.sleep(delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent changeView = new Intent("action.it.com.change.view");
                changeView.putExtra("change", false);
                sendBroadcast(changeView);
            }
        };

        loadTask.start();
    }
}
