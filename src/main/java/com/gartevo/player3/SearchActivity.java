/*
 * Lets the user search for videos from a toolbar search field and shows the results in a list that
 * loads further pages as the user nears its end. It also reacts to app-wide broadcasts about
 * bookmarks, downloads, status bar colour, full screen, orientation lock and a sleep timer. A
 * query from a submit, a suggestion tap, a sort change or the music-only toggle goes through
 * search(), which runs a LoadTask against the repository and puts the result into the adapter.
 * Scrolling then drives loadMoreVideos(), which appends the next page; both share the videos list,
 * the loadingMore flag and the single searchTask field. After a search, an interstitial ad may
 * appear after a short delay, falling back to a StartApp ad if the interstitial fails to load.
 */
package com.gartevo.player3;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.utils.HardwareReceiver;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.ApiKeyProvider;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.ColorCompat;
import unnamed.DateTimeDialog;
import unnamed.LoadTask;
import unnamed.MenuItemCompat;
import unnamed.SuggestionAdapter;
import unnamed.VideoRecyclerAdapter;
import unnamed.YouTubeRepository;

/**
 * Also listens for hardware keys through HardwareReceiver: the home key may finish the screen, and
 * the recents key does nothing.
 */
public class SearchActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    Context context;
    
    private SearchView searchView;
    private MenuItem searchItem;

    private RecyclerView recyclerView;
    private VideoRecyclerAdapter adapter;
    private YouTubeRepository videoRepository;

    /**
     * True while a first page or next page is being fetched; the scroll listener checks it so that
     * no page load starts on top of one already running.
     */
    private boolean loadingMore;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * How many rows before the end of the list the next page starts loading.
     */
    private int loadThreshold = 5;

    /**
     * Current result list; while a page load runs it ends with a null placeholder row.
     */
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;

    private AppSettings settings;
    public LoadTask searchTask;
    /**
     * Index into sortOptions, passed to the repository as the sort order; it changes only through
     * the sort dialog.
     */
    public int sortOrder = 0;
    public CharSequence[] sortOptions = new CharSequence[]{"Relevance", "Publication date",
            "View Count"};
    MenuItem musicOnlyItem;
    InterstitialAd interstitialAd;

    /**
     * Handles the app's internal broadcasts; an action is delivered only if it was also added to
     * the filter in registerActionReceiver.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.it.com.reload.bookmark")) {
                // Bookmark, download and file-removal changes only affect how existing rows look,
                // so the list is redrawn without a new search.
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.download.video.success")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.remove.file.sus")) {
                adapter.notifyDataSetChanged();
            } else if ("action.it.com.change.statusbar.color".equals(action)) {
                applyStatusBarColor(settings.isColored());
            } else if ("action.it.com.timer.showdialog.sleep".equals(action)) {
                showDateTimeDialog();
            } else if ("action.it.com.is.screen".equals(action)) {
                // Remembered so that onConfigurationChanged can apply the flag again after a
                // rotation.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateFullScreenFlag();
            } else if ("action.it.com.change.view".equals(action)) {
                // A true change schedules a broadcast of the same action with change set to false
                // two seconds later.
                boolean change = intent.getBooleanExtra("change", false);
                if (change) {
                    resetViewAfterDelay(2000);
                }
            } else if ("action.it.com.INTENT_LOCK_SCREEN".equals(action)) {
                // The same action toggles the lock: it pins the current orientation if unlocked,
                // otherwise it hands the orientation back to the sensor.
                if (!lockScreen) {
                    lockOrientation();
                } else {
                    unlockOrientation();
                }
            } else if ("action.it.com.notification.close".equals(action)) {
                finish();
            } else if ("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // The orientation is released only when the system auto-rotate setting is on, so
                // with rotation off the locked orientation stays.
                boolean enable = AppUtils.isAutoRotateEnabled(context);
                if (enable) {
                    unlockOrientation();
                }
            } else if ("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean isFull = intent.getBooleanExtra("full", false);
                toggleOrientation(isFull);
            }
        }
    };

    /**
     * Last query passed to search(), reused when the sort order or the music-only option changes;
     * null until the first search.
     */
    private String query = null;
    private int searchCount = 0;
    /**
     * Set in onPause and onStop and cleared in onResume; it decides whether the sleep timer dialog
     * may be shown.
     */
    public boolean paused = false;
    private boolean fullScreen = false;
    HardwareReceiver hardwareReceiver;
    InputMethodManager inputMethodManager;
    /**
     * True while lockOrientation has pinned the orientation; toggleOrientation refuses to rotate
     * while it is set.
     */
    private boolean lockScreen = false;
    private StartAppAd startAppAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow finishes the screen directly, so it skips the floating-player
        // broadcast that onBackPressed may send.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }

        });

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        this.context = this;

        settings = new AppSettings(this.context);

        videoRepository = new YouTubeRepository(this.context);
        adapter = new VideoRecyclerAdapter(context);
        videos = new ArrayList<>();

        initHardwareReceiver();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(manager);
        // Kept as a final local so the scroll listener can read item counts and positions from it.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Loads the next page when no load is running, the last visible row is within
                // loadThreshold of the end, and the repository reports more results than are held.
                // Example: with 20 rows and the last visible index at 15, 20 <= 15 + 5, so loading
                // starts.
                if (!loadingMore && totalItemCount <= (lastVisibleItem + loadThreshold) && videoRepository.getTotalResults() > videos.size()) {

                    // A null entry is appended as a placeholder row; loadMoreVideos removes it
                    // again when the page arrives.
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size() - 1);
                    loadingMore = true;

                    loadMoreVideos();
                }

            }

        });

        adapter.setOnItemClickListener(new VideoRecyclerAdapter.RecyclerItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The player receives the whole current list together with the tapped index.
                AppUtils.openPlayerWithList(context, videos, position);
            }

        });

        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        progressBar.setVisibility(View.GONE);

        // Registered last, once the adapter and settings exist, because the receiver uses both.
        registerActionReceiver();

    }

    /**
     * The null check keeps this to one registration per instance; onDestroy unregisters the
     * receiver and clears the field.
     */
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(boolean isColored) {
        // Window.setStatusBarColor exists only from Lollipop on, hence the version check. Both
        // branches set the same window flags and differ only in colour: black when the coloured
        // setting is on, colorPrimaryDark otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
                window.setStatusBarColor(ColorCompat.getColor(this,
                        R.color.colorPrimaryDark));
            }
        }
    }

    protected void toggleOrientation(boolean full) {
        if (!lockScreen) {
            // Flips between portrait and landscape based on the current configuration; any other
            // orientation value leaves the request unchanged.
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // The follow-up unspecified request drops the fixed portrait request, so the
                // system chooses the orientation again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            // While the orientation is locked, no rotation is requested and only a short notice is
            // shown.
            Toast.makeText(context, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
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
        // Registered through AppUtils; onDestroy unregisters this same receiver object.
        AppUtils.registerInternalReceiver(this, actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            // Cleared so that initHardwareReceiver would register a fresh receiver.
            hardwareReceiver = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu_main, menu);

        musicOnlyItem = menu.findItem(R.id.menu_music_only);
        // The checkbox mirrors the stored music-only setting each time the menu is built.
        musicOnlyItem.setChecked(settings.isMusicOnly());

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the search view to this activity's searchable configuration from the system search
        // service.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        AutoCompleteTextView mSearchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // Sets the search field's text cursor drawable through TextView's private
        // mCursorDrawableRes field by reflection; any failure is printed and the menu still builds
        // with the default cursor.
        try {
            Field mCursorDrawableRes;

            mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(mSearchTextView, R.drawable.cursor_text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            //Called when the user submits the query. This could be due to a key press on the
            // keyboard or due to pressing a submit button.

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus closes the input and suggestion popup; returning true tells
                // SearchView that the submit was handled.
                searchView.clearFocus();
                SearchActivity.this.query = query;
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typed text to SearchView's default handling.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search field counts as a back press; returning false
                        // stops the collapse, so the field stays open unless onBackPressed
                        // finishes the screen.
                        SearchActivity.this.onBackPressed();
                        return false;
                    }
                });

        final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(SearchActivity.this);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = suggestionAdapter.getCursor();
                if (cursor != null) {
                    // Reads the tapped row's name column, trims it and searches. setQuery with
                    // submit false fills the field without firing onQueryTextSubmit, which would
                    // start the same search again. A null cursor does nothing but still returns
                    // true, so SearchView runs no default action.
                    cursor.moveToPosition(position);
                    String suggestion =
                            cursor.getString(cursor.getColumnIndex("name"));
                    suggestion = suggestion.trim();
                    search(suggestion);
                    searchView.setQuery(suggestion, false);
                    searchView.clearFocus();
                }
                return true;
            }

        });

        // Opens the search field as soon as the menu exists, so the user can type at once.
        searchItem.expandActionView();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.menu_music_only) {
            // Flips the stored music-only setting and the checkbox together, then reruns the last
            // query; search() ignores it if no query has been made yet.
            if (musicOnlyItem.isChecked()) {
                settings.setMusicOnly(false);
                musicOnlyItem.setChecked(false);
            } else {
                settings.setMusicOnly(true);
                musicOnlyItem.setChecked(true);
            }
            search(query);
            return true;
        } else if (id == R.id.menu_sort_by) {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Sort by");
        // The choice listener does nothing; the chosen index is read only when Ok is pressed, so
        // Cancel leaves sortOrder unchanged.
        builder.setSingleChoiceItems(sortOptions, sortOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list opens with sortOrder already checked, and a single-choice list cannot
                // be unchecked, so a position is selected here.
                sortOrder = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                search(query);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Starts a fresh first-page search. A null or empty query is stored in the field but starts
     * nothing.
     */
    private void search(final String query) {

        this.query = query;
        if (!TextUtils.isEmpty(query)) {
            searchCount += 1;
            // The delayed ad is scheduled only when the search-show setting is positive;
            // showAdAfterDelay then decides whether one is shown.
            if (settings.getSearchShow() > 0) {
                showAdAfterDelay();
            }
            // searchTask holds both first-page and next-page tasks, so a new search also cancels a
            // page load in progress.
            if (searchTask != null) {
                searchTask.cancel();
            }

            hideKeyboard();

            // A new empty list replaces the old results at once. loadingMore stays true until the
            // result arrives, so scrolling cannot request a next page for the old query.
            videos = new ArrayList<>();
            loadingMore = true;
            progressBar.setVisibility(View.VISIBLE);

            searchTask = new LoadTask(SearchActivity.this) {

                ArrayList<VideoObject> foundVideos = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    foundVideos = videoRepository.searchVideos(query, ApiKeyProvider.loadApiKey(context),
                            sortOrder);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();

                    loadingMore = false;

                    progressBar.setVisibility(View.GONE);

                    // The fetched list becomes the activity's list and the adapter's content in
                    // one step.
                    videos = foundVideos;
                    adapter.setVideos(videos);
                }

            };
            searchTask.start();
        }

    }

    /**
     * Fetches the page after the last search. loadNextSearchPage takes no query, so the repository
     * itself keeps the search position, and this only makes sense after search().
     */
    private void loadMoreVideos() {
        if (searchTask != null) {
            searchTask.cancel();
        }

        searchTask = new LoadTask(SearchActivity.this) {

            ArrayList<VideoObject> loadedVideos = new ArrayList<>();

            @Override
            protected void doInBackground() {
                loadedVideos = videoRepository.loadNextSearchPage(ApiKeyProvider.loadApiKey(context));
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                loadingMore = false;

                // Removes the null placeholder added by the scroll listener before appending the
                // new page. Example: 20 results plus the placeholder at index 20; after removal
                // the size is 20, so notifyItemRemoved(20) names the placeholder's old index.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());

                adapter.addVideos(loadedVideos);
            }

        };
        searchTask.start();
    }

    private void hideKeyboard() {
        // searchView is assigned in onCreateOptionsMenu, so this needs the menu to be built;
        // search() is reached only from menu and search-view callbacks.
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    @Override
    public void onBackPressed() {
        int floatStatus = settings.getFloatStatus();
        // With a positive float status the screen stays open and a broadcast carrying that status
        // is sent; otherwise the activity finishes.
        if (floatStatus > 0) {
            Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getFloatStatus());
            sendBroadcast(intent);
        } else {
            finish();
        }
    }

    private void showDateTimeDialog() {
        // Showing a dialog fragment after the activity state is saved can throw, so the sleep
        // timer dialog is skipped while paused.
        if (!paused) {
            DateTimeDialog fragment = new DateTimeDialog();
            fragment.show(getSupportFragmentManager(), "datetimes");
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the fullscreen flag again, since the new orientation decides whether it is set.
        updateFullScreenFlag();
    }

    private void updateFullScreenFlag() {
        // Full screen applies only when the broadcast turned it on and the screen is landscape;
        // every other case clears the flag.
        if (fullScreen) {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void lockOrientation() {
        if (!lockScreen) {
            int rotation;
            int statusOrientation = getResources().getConfiguration().orientation;

            Display display = getWindowManager().getDefaultDisplay();
            // Combines the display rotation with the configuration orientation to choose the fixed
            // orientation. Example: rotation 270 in landscape gives reverse landscape, while
            // rotation 90 in landscape gives plain landscape.
            rotation = display.getOrientation();

            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    if (statusOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (statusOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;

                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    if (statusOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else if (statusOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
            }
            // Set even when no orientation matched, so the next lock broadcast calls
            // unlockOrientation.
            lockScreen = true;
        }
    }

    private void unlockOrientation() {
        // SENSOR lets the device position drive the screen again, replacing whatever orientation
        // was locked.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        lockScreen = false;
    }

    /**
     * Waits timeDelay milliseconds in doInBackground, then broadcasts change.view with change set
     * to false. This activity's own receiver also gets that broadcast but ignores a false value,
     * so it does not start another delay.
     */
    private void resetViewAfterDelay(final int timeDelay) {
        LoadTask mLoadTask = new LoadTask(SearchActivity.this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(timeDelay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("action.it.com.change.view");
                intent.putExtra("change", false);
                sendBroadcast(intent);
            }
        };
        mLoadTask.start();
    }

    @Override
    public void onRecentsPressed() {

    }

    @Override
    public void onHomePressed() {
        // The home key finishes the screen only when the player setting is positive.
        int playerEnabled = settings.getPlayerEnabled();
        if (playerEnabled > 0) {
            finish();
        }
    }

    public void loadInterstitialAd() {
        // Any earlier interstitial is destroyed before a new one is made, so only one is held and
        // onDestroy can release it.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, settings.getInterstitialId().trim());
        InterstitialAdListener mAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // On a load failure the StartApp ad is tried instead.
                interstitialAd.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown as soon as it loads instead of being kept for later.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        interstitialAd.setAdListener(mAdListener);
        interstitialAd.loadAd();
    }

    public void showStartAppAd() {
        // Initialises StartApp with ids from resources and creates a new ad object on every call.
        // If that object has no ad ready, it loads one and shows it on arrival; otherwise it shows
        // the ad at once. Each show is followed by loadAd to fetch the next ad, and a failed load
        // shows nothing.
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                    startAppAd.showAd();

                    startAppAd.loadAd();
                }

                @Override
                public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {

                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    private void showAdAfterDelay() {
        LoadTask loadTask = new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    // The two-second wait runs in doInBackground, so the ad appears two seconds
                    // after the search starts.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // An ad is shown only when the stored search count is 0, and the count is then set
                // to 1, so later searches show none while it stays 1. An ad-enable value of 0 uses
                // StartApp, 1 uses the interstitial, and any other value shows nothing.
                if (settings.getSearchCount() == 0) {
                    settings.setSearchCount(1);
                    if (settings.getAdmobEnable() == 0) {
                        showStartAppAd();
                    } else if (settings.getAdmobEnable() == 1) {
                        loadInterstitialAd();
                    }
                }
            }
        };
        loadTask.start();
    }
}
