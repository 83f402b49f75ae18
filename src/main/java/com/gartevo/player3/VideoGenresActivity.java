/*
 * Shows the videos of one playlist, named by extras in the launching intent, as a scrolling list:
 * the first page is fetched in onCreate and further pages are fetched as the user scrolls near the
 * end. Each load is a LoadTask whose doInBackground fetches a list and whose onPostExecute clears
 * loadingMore and updates the adapter, and every load first cancels the task held in loadTask. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, handles app-wide
 * events: row refreshes, status bar color, the sleep dialog, fullscreen, orientation lock and
 * closing. Home and recents key callbacks arrive through a HardwareReceiver.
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
import android.support.v4.app.FragmentManager;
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

import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.ColorCompat;
import unnamed.ApiKeyProvider;
import unnamed.DateTimeDialog;
import unnamed.LoadTask;
import unnamed.VideoDetail;
import unnamed.VideoRecyclerAdapter;
import unnamed.YouTubeRepository;

public class VideoGenresActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    /**
     * Set to this activity in onCreate, and used by the anonymous listeners and tasks that need a
     * Context.
     */
    Context context;

    private VideoRecyclerAdapter adapter;
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;

    private RecyclerView recyclerView;

    /**
     * One instance, created in onCreate, serves both the first page and later pages;
     * loadNextPlaylistPage takes no playlist id, and getTotalResults is compared with the adapter
     * count before paging.
     */
    private YouTubeRepository repository;
    /*Load more when reaching bottom of recyclerView*/
    private boolean loadingMore;
    // Keep track of the scrolling
    private int visibleThreshold = 5;
    private int lastVisibleItem;
    private int totalItemCount;

    /**
     * Holds the playlist id and title read from the intent extras; the id selects the first page
     * to fetch.
     */
    private VideoDetail playlist;
    LoadTask loadTask;
    AppSettings preferences;
    /*
    Listens to app broadcasts: list reloads, status bar color, sleep dialog, screen and orientation changes
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These three actions only redraw the existing rows; the list is not fetched again.
            if (action.equals("action.it.com.reload.bookmark")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.download.video.success")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.remove.file.sus")) {
                adapter.notifyDataSetChanged();
            } else if ("action.it.com.change.statusbar.color".equals(action)) {
                setStatusBarTint(preferences.isColored());
            } else if ("action.it.com.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("action.it.com.is.screen".equals(action)) {
                // The requested state is stored so that onConfigurationChanged can apply it again
                // after a rotation.
                fullScreenRequested = intent.getBooleanExtra("isScreen", false);
                updateFullScreenFlag();
            } else if ("action.it.com.change.view".equals(action)) {
                boolean isSwap = intent.getBooleanExtra("change", false);
                if (isSwap) {
                    // A true value schedules a broadcast of this same action with change=false
                    // 2000 ms later; a false value is ignored here, so the reset does not trigger
                    // itself again.
                    resetViewAfterDelay(2000);
                }
            } else if ("action.it.com.INTENT_LOCK_SCREEN".equals(action)) {
                // Each broadcast toggles the lock: the first locks the current orientation, the
                // next returns to the sensor.
                if (!screenLocked) {
                    lockScreenOrientation();
                } else {
                    unlockScreenOrientation();
                }
            } else if ("action.it.com.notification.close".equals(action)) {
                finish();
            } else if ("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // The sensor is restored only when system auto-rotate is on; otherwise the current
                // requested orientation is kept.
                if (AppUtils.isAutoRotateEnabled(context)) {
                    unlockScreenOrientation();
                }
            } else if ("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean isFull = intent.getBooleanExtra("full", false);
                rotateScreen(isFull);
            }
        }
    };

    private HardwareReceiver hardwareReceiver;

    /**
     * Set by onPause and onStop and cleared by onResume; showSleepDialog reads it so that no
     * dialog is shown while the activity is not in the foreground.
     */
    public boolean paused = false;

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

        context = this;
        initPlaylist();
        // When the activity starts without extras, the playlist has no description set, and the
        // default title is kept.
        if(playlist.getPlainDescription() != null) {
            setTitle(playlist.getPlainDescription());
        }
        initHardwareReceiver();

        preferences = new AppSettings(context);
        repository = new YouTubeRepository(context);
        adapter = new VideoRecyclerAdapter(context);
        videos = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Both values are read on every scroll event; a load starts once the last visible
                // position comes within visibleThreshold of the end.
                totalItemCount = manager.getItemCount();
                lastVisibleItem = manager.findLastVisibleItemPosition();
                // loadingMore stays true while a page is being fetched, so the scroll events that
                // keep arriving do not start the same load again.
                if (!loadingMore && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    loadMoreVideos();
                }
            }
        });

        adapter.setOnItemClickListener(new VideoRecyclerAdapter.RecyclerItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The player receives the whole current list together with the clicked index, not
                // only the single video.
                AppUtils.openPlayerWithList(context, videos, position);
            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden at first; loadVideos shows it and its onPostExecute hides it again.
        progressBar.setVisibility(View.GONE);

        // The receiver is registered before the first load, so broadcasts that ask for a row
        // refresh can arrive while it runs.
        registerActionReceiver();
        loadVideos();
    }

    private void initHardwareReceiver() {
        // The null check means a single receiver is registered; onDestroy sets the field back to
        // null after unregistering.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    private VideoDetail initPlaylist() {
        playlist = new VideoDetail();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String playlist_id = b.getString("playlistId");
            String playlist_title = b.getString("playlistName");
            playlist.setPlaylistId(playlist_id);
            playlist.setDescription(playlist_title);
        }
        return playlist;
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.reload.bookmark");
        filter.addAction("action.it.com.download.video.success");
        filter.addAction("action.it.com.remove.file.sus");
        filter.addAction("action.it.com.change.statusbar.color");
        filter.addAction("action.it.com.timer.showdialog.sleep");
        filter.addAction("action.it.com.is.screen");
        filter.addAction("action.it.com.change.view");
        filter.addAction("action.it.com.INTENT_LOCK_SCREEN");
        filter.addAction("action.it.com.notification.close");
        filter.addAction("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN");
        AppUtils.registerInternalReceiver(this, actionReceiver, filter);
    }

    // change screen to full/normal mode
    protected void rotateScreen(boolean full) {
        // While the orientation is locked, only a toast is shown. Otherwise portrait requests
        // landscape, and landscape requests portrait and then unspecified, so the last request
        // made is unspecified.
        if (!screenLocked) {
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(context, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    // call when activity completely closed
    @Override
    public void onDestroy() {
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            // Cleared so that a later initHardwareReceiver call would create and register a new
            // receiver.
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    private void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        // The field points to a fresh empty list until doInBackground replaces it with the fetched
        // page.
        videos = new ArrayList<>();
        // Set before the task starts, so scrolling cannot begin paging while the first page is
        // still loading.
        loadingMore = true;
        loadTask = new LoadTask(this) {

            @Override
            protected void doInBackground() {
                videos = repository.getPlaylistVideos(playlist.getPlaylistId(), ApiKeyProvider.loadApiKey(context));
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                // The adapter receives the fetched list only here, after loadingMore is cleared
                // and the progress bar is hidden.
                adapter.setVideos(videos);
            }
        };
        loadTask.start();
    }

    private void loadMoreVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        // Paging needs more results on the server than are shown, and at least 20 rows already
        // present. For example, a total of 50 with 20 shown loads a page, a total of 20 with 20
        // shown does not, and 10 shown never pages.
        if (repository != null && (repository.getTotalResults() > adapter.getItemCount()) && (20l <= adapter.getItemCount())) {
            // A null entry is appended as the loading placeholder, and onPostExecute removes it
            // before adding the next page.
            videos.add(null);
            adapter.notifyItemInserted(videos.size() - 1);
            loadingMore = true;
            loadTask = new LoadTask(this) {
                // Starts as an empty list, so onPostExecute always has a list to pass on, even
                // before doInBackground has assigned one.
                ArrayList<VideoObject> moreVideos = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    moreVideos = repository.loadNextPlaylistPage(ApiKeyProvider.loadApiKey(context));
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loadingMore = false;
                    /*remove the loading placeholder before appending the next page*/
                    videos.remove(videos.size() - 1);
                    // After the removal, size() equals the index the placeholder had: with 21
                    // entries the placeholder sits at 20, and 20 entries remain.
                    adapter.notifyItemRemoved(videos.size());
                    // The new page is appended through the adapter, not through the videos list.
                    adapter.addVideos(moreVideos);

                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onBackPressed() {
        // When the float status is positive, Back asks for the floating view by broadcast and the
        // activity stays open; otherwise it finishes.
        if (preferences.getFloatStatus() > 0) {
            Intent floatIntent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            floatIntent.putExtra("showFloat", preferences.getFloatStatus());
            sendBroadcast(floatIntent);
        } else {
            finish();
        }
    }

    // change status bar color
    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarTint(boolean enabled) {
        // Below Lollipop this method does nothing, because setStatusBarColor is not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (enabled) {
                Window window = getWindow();
                // setStatusBarColor only takes effect when system bar backgrounds are drawn and
                // translucent status is off, so both flags are set before the color.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // When enabled, the status bar is black; otherwise it uses colorPrimaryDark.
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }

    }

    private void showSleepDialog() {
        if (!paused) {
            FragmentManager fm = getSupportFragmentManager();
            DateTimeDialog dialogFragment = new DateTimeDialog();
            dialogFragment.show(fm, "datetimes");
        }
    }

    private boolean fullScreenRequested = false;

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

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // After each rotation, fullscreen is applied again to match the new orientation.
        updateFullScreenFlag();
    }

    private void updateFullScreenFlag() {
        // Fullscreen is used only when it was requested and the orientation is landscape; in every
        // other case the flag is cleared.
        if (fullScreenRequested) {
            int nextOrientation = getResources().getConfiguration().orientation;
            if (nextOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private boolean screenLocked = false;

    // Lock screen orientation to the current rotation
    private void lockScreenOrientation() {
        if (!screenLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            // Rotations 0 and 90 lock the normal portrait or landscape, and rotations 180 and 270
            // lock the reverse variants, chosen by the current configuration orientation.
            switch (getWindowManager().getDefaultDisplay().getOrientation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
            }
            // The flag is set even if the orientation was neither portrait nor landscape and
            // nothing was requested.
            screenLocked = true;
        }
    }

    private void unlockScreenOrientation() {
        // Handing control back to the sensor and clearing the flag allows rotateScreen and
        // lockScreenOrientation to act again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        screenLocked = false;
    }

    private void resetViewAfterDelay(final int delay) {
        // This local task shadows the field, so the list loads do not cancel it, and it does not
        // cancel them.
        LoadTask loadTask = new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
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
                // Sends change=false, which the receiver in this activity ignores.
                sendBroadcast(changeView);

            }
        };
        loadTask.start();
    }

    @Override
    public void onRecentsPressed() {
    }

    @Override
    public void onHomePressed() {
        // The Home key closes this screen only when the player setting is positive.
        if (preferences.getPlayerEnabled() > 0) {
            finish();
        }
    }
}
