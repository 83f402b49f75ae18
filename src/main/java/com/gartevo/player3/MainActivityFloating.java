/*
 * Hosts the main screen: five content fragments in a swipeable pager, with a hand-built bottom bar
 * whose icons and labels follow the current page. The same activity starts the floating player
 * services and reacts to app-wide broadcast actions. onCreate builds the settings and the video
 * store first, then the bottom bar, the pager and the receiver. It then asks for the
 * draw-over-apps permission and starts ServiceFloating, followed 1.5 s later by
 * ServicePlayerFloating. The receiver drives full-screen flags, orientation locking, deletion of
 * downloaded files, toasts, the sleep timer dialog and shutdown, while settings choose between two
 * ad networks and update details in the launch intent may open a blocking update dialog.
 */
package com.gartevo.player3;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.ytubedata.ServiceFloating;
import com.gartevo.player3.ytubedata.ServicePlayerFloating;
import com.gartevo.player3.ytubedata.ServicePlayerFloatingWebView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ColorCompat;
import unnamed.MenuItemCompat;
import unnamed.VideoRepository;
import unnamed.TopFragment;
import unnamed.DateTimeDialog;
import unnamed.UpdateDialog;
import unnamed.BookmarkFragment;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import unnamed.MyPlaylistFragment;
import unnamed.BaseFragment;
import unnamed.TabPagerAdapter;
import unnamed.LoadTask;
import unnamed.AppSettings;
import unnamed.AppUtils;

@TargetApi(Build.VERSION_CODES.M)
public class MainActivityFloating extends AppCompatActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    InterstitialAd interstitialAd;
    private StartAppAd startAppAd;
    private TopFragment topFragment;
    private GenresFragment genresFragment;
    private MyPlaylistFragment myMusicFragment;
    private BookmarkFragment favoriteFragment;
    private HistoryFragment historyFragment;
    private List<BaseFragment> pages;
    //bottom app_bar
    private LinearLayout topButton;
    private LinearLayout genresButton;
    private LinearLayout myMusicButton;
    private LinearLayout favoriteButton;
    private LinearLayout historyButton;

    private ImageView topIcon;
    private ImageView genresIcon;
    private ImageView myMusicIcon;
    private ImageView favoriteIcon;
    private ImageView historyIcon;

    private TextView topLabel;
    private TextView genresLabel;
    private TextView myMusicLabel;
    private TextView favoriteLabel;
    private TextView historyLabel;

    /**
     * Set once an interstitial is requested, either by the startup delay or by the first visit to
     * the genres tab, so at most one of those two triggers fires per activity instance. The
     * back-exit ad in maybeShowAd does not check this flag.
     */
    private boolean adShown = false;
    /**
     * Page indices for the bottom-bar buttons; they must match the order in which setupViewPager
     * adds fragments to pages and the order of titles.
     */
    int topTab = 0;
    int genresTab = 1;
    int myMusicTab = 2;
    int favoriteTab = 3;

    int historyTab = 4;
    /**
     * Toolbar titles indexed by page position; the page-change listener reads them.
     */
    private String[] titles = {"Category", "Genres", "Playlists", "Favorite", "History"};

    VideoRepository videoStore;
    AppSettings settings;
    Context context;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it handles the actions listed in
     * registerReceivers only while this activity instance exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("action.it.com.remove.file".equals(action)) {
                // Looks up the stored record by id instead of using the parcelled copy, so
                // deleteVideo works on the repository's current data.
                VideoObject video = data.getParcelableExtra("videoObject");
                deleteVideo(videoStore.getVideoById(video.getVideoId()));
            } else if ("action.it.com.show.message".equals(action)) {
                String show = data.getStringExtra("show");
                String message = data.getStringExtra("name");
                showToast(show + " " + message);
            } else if ("action.it.com.send.feedback".equals(action)) {

            } else if ("action.it.com.download.video.success".equals(action)) {

            } else if ("action.it.com.is.screen".equals(action)) {
                // Stores the player's full-screen request; updateFullScreen hides the status bar
                // only when the device is also in landscape.
                fullScreen = data.getBooleanExtra("isScreen", false);
                updateFullScreen();
            } else if ("action.it.com.change.view".equals(action)) {
                boolean isChange = data.getBooleanExtra("change", false);
                // A true flag schedules a reply with change set to false after 2000 ms. That reply
                // comes back to this branch but is ignored because its flag is false, so the round
                // trip ends there.
                if (isChange) {
                    scheduleViewChange(2000);
                }
            } else if ("action.it.com.INTENT_LOCK_SCREEN".equals(action)) {
                // Acts as a toggle: the first broadcast pins the current orientation and the next
                // one returns control to the sensor.
                if (!orientationLocked) {
                    lockOrientation();
                } else {
                    unlockOrientation();
                }
            } else if ("action.it.com.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("action.it.com.notification.close".equals(action)) {
                // Stops the player service before finishing. onBackPressed also reaches this
                // branch, through its notification.close broadcast, when services run without the
                // floating window enabled.
                try {
                    stopService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
            } else if ("action.it.com.change.statusbar.color".equals(action)) {
                applyStatusBarColor(settings.isColored());
            } else if ("action.it.com.ACTION_FORCE".equals(action)) {
                // Ends the whole process right after finishing the activity, instead of leaving it
                // running after finish.
                finish();
                System.exit(0);
            }
        }
    };
    /**
     * fullScreen mirrors the last is.screen broadcast, orientationLocked records whether
     * lockOrientation has pinned the orientation, and paused is true from onPause or onStop until
     * onResume.
     */
    private boolean fullScreen = false;
    private boolean orientationLocked = false;
    public boolean paused = false;
    /**
     * Semicolon-separated update details from the launch intent's strVersionApp extra. It stays
     * empty when the intent has no extras and becomes null if that extra is absent; checkForUpdate
     * treats both cases as nothing to show.
     */
    private String versionInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // settings and videoStore must exist before the status bar is styled and before the
        // receiver is registered, because both read them.
        this.context = this;
        settings = new AppSettings(this);
        videoStore = new VideoRepository(this);
        applyStatusBarColor(settings.isColored());
        // Startup ads are skipped when settings report services mode.
        if (!settings.isServices()) {
            showStartupAds();
        }

        try {
            // Stops the WebView-based player before the floating services below are started; a
            // failure here is only logged.
            stopService(new Intent(MainActivityFloating.this, ServicePlayerFloatingWebView.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            versionInfo = extras.getString("strVersionApp");
        }
        bindBottomViews();
        setupViewPager();
        registerReceivers();
        settings.setActivityRunning(true);

        // On Marshmallow and later the floating services start only once the overlay permission is
        // granted. Until then the system settings screen opens with request code 1234 and
        // onActivityResult continues from there. Older releases grant the overlay at install time,
        // so the services start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
            } else {
                startService(new Intent(this, ServiceFloating.class));
                startPlayerServiceDelayed();
            }
        } else {
            startService(new Intent(this, ServiceFloating.class));
            startPlayerServiceDelayed();
        }
        // Storage permissions are requested whatever the overlay outcome, and then the update
        // check runs.
        AppUtils.requestStoragePermissions(this);

        checkForUpdate();
    }

    /**
     * Waits 3 s in doInBackground, then requests an ad if the tab-show setting is 1: an ad setting
     * of 0 picks StartApp and 1 picks the Facebook interstitial. adShown is set for tab-show 1
     * even when the ad setting is neither value, which still suppresses the genres-tab ad.
     */
    private void showStartupAds() {
        new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                if (settings.getTabShow() == 1) {
                    if (settings.getAdmobEnable() == 0) {
                        showStartAppAd();
                    } else if (settings.getAdmobEnable() == 1) {
                        loadInterstitialAd();
                    }
                    adShown = true;
                }
            }
        }.start();
    }


    /**
     * Handles only the overlay request. If the user returns without granting it, the settings
     * screen is opened again, and this repeats each time until the permission is granted. Once
     * granted, the same two services start as in onCreate; other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 1234) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                } else {
                    startService(new Intent(this, ServiceFloating.class));
                    startPlayerServiceDelayed();
                }
            }
        }

    }

    /**
     * Runs on a new thread. It deletes the file, marks the record as not downloaded (state 0) with
     * an empty path, and saves it through the repository. It then broadcasts remove.file.sus;
     * because the broadcast follows the cache update, listeners read the updated record.
     */
    public void deleteVideo(final VideoObject video) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                deleteLocalFile(video.getFilePath());
                video.setDownloadState(0);
                video.setFilePath("");
                videoStore.updateCache(video);
                sendBroadcast(new Intent("action.it.com.remove.file.sus"));
            }
        };
        new Thread(runnable).start();
    }

    /**
     * A missing file is skipped without error.
     */
    public void deleteLocalFile(final String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    //status bar
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(boolean isColor) {
        // Both branches add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clear FLAG_TRANSLUCENT_STATUS,
        // which setStatusBarColor needs in order to take effect. true gives black and false gives
        // colorPrimaryDark; below Lollipop nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isColor) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Starts ServicePlayerFloating 1.5 s after ServiceFloating: the delay elapses in
     * doInBackground and the start happens in onPostExecute.
     */
    private void startPlayerServiceDelayed() {
        new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                MainActivityFloating.this.startService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem mSearch = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(mSearch,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return false;
                    }
                });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings is consumed without any action, and search opens SearchActivity. Share and rate
        // both build the app's store listing address from the package name; unknown ids fall
        // through to the superclass.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_search) {
            startSearch();
        } else if (id == R.id.action_sleep) {
            showSleepDialog();
        } else if (id == R.id.action_share) {
            String strShare = "https://play.google.com/store/apps/details?id=" + getPackageName();
            AppUtils.shareText(context, strShare);
        } else if (id == R.id.action_rate) {
            String strRate = "https://play.google.com/store/apps/details?id=" + getPackageName();
            AppUtils.openUrl(context, strRate);
        } else if (id == R.id.action_floating_size) {
            AppUtils.showPlayerSizeDialog(context);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void startSearch() {
        startActivity(new Intent(this, SearchActivity.class));
    }


    /**
     * Must run before setupViewPager, because its selectTab(0) call sets the selected state of
     * these views.
     */
    private void bindBottomViews() {
        topButton = (LinearLayout) findViewById(R.id.ll_bottom_top);
        topButton.setOnClickListener(this);

        genresButton = (LinearLayout) findViewById(R.id.ll_bottom_genres);
        genresButton.setOnClickListener(this);

        myMusicButton = (LinearLayout) findViewById(R.id.ll_bottom_mymusic);
        myMusicButton.setOnClickListener(this);

        favoriteButton = (LinearLayout) findViewById(R.id.ll_bottom_favorite);
        favoriteButton.setOnClickListener(this);

        historyButton = (LinearLayout) findViewById(R.id.ll_bottom_history);
        historyButton.setOnClickListener(this);

        topIcon = (ImageView) findViewById(R.id.ic_bottom_top);
        genresIcon = (ImageView) findViewById(R.id.ic_bottom_genres);
        myMusicIcon = (ImageView) findViewById(R.id.ic_bottom_mymusic);
        favoriteIcon = (ImageView) findViewById(R.id.ic_bottom_favorite);
        historyIcon = (ImageView) findViewById(R.id.ic_bottom_history);

        topLabel = (TextView) findViewById(R.id.txt_bottom_top);
        genresLabel = (TextView) findViewById(R.id.txt_bottom_genres);
        myMusicLabel = (TextView) findViewById(R.id.txt_bottom_mymusic);
        favoriteLabel = (TextView) findViewById(R.id.txt_bottom_favorite);
        historyLabel = (TextView) findViewById(R.id.txt_bottom_history);
    }

    /**
     * Moves the pager to pos and marks exactly one icon and one label as selected, so selector
     * drawables highlight that tab; for positions outside 0 to 4 only the pager moves.
     * setCurrentItem fires onPageSelected when the page changes, so a bottom-bar tap runs this
     * method twice, and the listener also sets the title.
     */
    private void selectTab(int pos) {
        viewPager.setCurrentItem(pos);
        switch (pos) {
            case 0:
                topIcon.setSelected(true);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);
                // label
                topLabel.setSelected(true);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(false);
                break;
            case 1:
                // The genres-tab ad fires on the first visit only when tab-show is 2 and no ad has
                // been requested yet. For example, tab-show 1 already set adShown at startup, so
                // nothing is shown here.
                if (!adShown) {
                    if (settings.getTabShow() == 2) {
                        if (settings.getAdmobEnable() == 0) {
                            showStartAppAd();
                        } else if (settings.getAdmobEnable() == 1) {
                            loadInterstitialAd();
                        }
                        adShown = true;
                    }
                }
                topIcon.setSelected(false);
                genresIcon.setSelected(true);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);
                // label
                topLabel.setSelected(false);
                genresLabel.setSelected(true);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(false);
                break;
            case 2:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(true);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);
                // label
                topLabel.setSelected(false);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(true);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(false);
                break;
            case 3:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(true);
                historyIcon.setSelected(false);
                // label
                topLabel.setSelected(false);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(true);
                historyLabel.setSelected(false);
                break;
            case 4:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(true);
                // label
                topLabel.setSelected(false);
                genresLabel.setSelected(false);
                myMusicLabel.setSelected(false);
                favoriteLabel.setSelected(false);
                historyLabel.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * The order of fragments here defines page positions 0 to 4, which selectTab, the tab index
     * fields and titles rely on. An offscreen limit equal to the page count (5) keeps every
     * fragment alive while swiping. selectTab(0) runs before the listener is attached, so the
     * initial title comes from setTitle(titles[0]).
     */
    private void setupViewPager() {
        setTitle(titles[0]);
        pages = new ArrayList<>();
        topFragment = new TopFragment();
        genresFragment = new GenresFragment();
        myMusicFragment = new MyPlaylistFragment();
        favoriteFragment = new BookmarkFragment();
        historyFragment = new HistoryFragment();
        pages.add(topFragment);
        pages.add(genresFragment);
        pages.add(myMusicFragment);
        pages.add(favoriteFragment);
        pages.add(historyFragment);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(pages.size());
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pages, null);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        selectTab(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                selectTab(pos);
                setTitle(titles[pos]);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_bottom_top:
                selectTab(topTab);
                break;
            case R.id.ll_bottom_genres:
                selectTab(genresTab);
                break;
            case R.id.ll_bottom_mymusic:
                selectTab(myMusicTab);
                break;
            case R.id.ll_bottom_favorite:
                selectTab(favoriteTab);
                break;
            case R.id.ll_bottom_history:
                selectTab(historyTab);
                break;
            default:
                break;
        }
    }


    /**
     * Sleeps delayMs in doInBackground, then broadcasts change.view with change set to false to
     * reset the view state. With delayMs 2000, the reset arrives two seconds after the request.
     */
    private void scheduleViewChange(final int delayMs) {
        new LoadTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delayMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent change = new Intent("action.it.com.change.view");
                change.putExtra("change", false);
                sendBroadcast(change);
            }
        }.start();
    }

    /**
     * Posts to the UI thread so receivers and worker threads can call it. The toast appears only
     * when the player-enabled setting is above 0, and any exception is swallowed.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (settings.getPlayerEnabled() > 0) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Each action added here has a matching branch in the receiver's onReceive. Registration goes
     * through AppUtils and is undone by unregisterReceiver in onDestroy.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.com.send.feedback");
        intentFilter.addAction("action.it.com.show.message");
        intentFilter.addAction("action.it.com.remove.file");
        intentFilter.addAction("action.it.com.download.video.success");
        intentFilter.addAction("action.it.com.is.screen");
        intentFilter.addAction("action.it.com.change.view");
        intentFilter.addAction("action.it.com.INTENT_LOCK_SCREEN");
        intentFilter.addAction("action.it.com.change.statusbar.color");
        intentFilter.addAction("action.it.com.timer.showdialog.sleep");
        intentFilter.addAction("action.it.com.notification.close");
        intentFilter.addAction("action.it.com.ACTION_FORCE");
        AppUtils.registerInternalReceiver(this, receiver, intentFilter);
    }

    /**
     * Clears the running flag that onCreate and onResume set, and destroys any interstitial still
     * held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings.setActivityRunning(false);
        unregisterReceiver(receiver);
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * Re-applies full screen on rotation: with fullScreen true, turning to landscape hides the
     * status bar and turning back to portrait shows it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullScreen();
    }

    private void updateFullScreen() {
        if (fullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Pins whatever orientation is showing now. Rotation 0 or 90 maps to the normal portrait or
     * landscape constant, and 180 or 270 maps to the reversed one; for example, rotation 270 in
     * landscape gives REVERSE_LANDSCAPE. The flag is set even if no case matched, so the next
     * toggle unlocks.
     */
    private void lockOrientation() {
        if (!orientationLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            orientationLocked = true;
        }
    }

    /**
     * Hands orientation back to the sensor, which allows all four rotations.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        orientationLocked = false;
    }

    @Override
    public void onBackPressed() {
        // A positive float status is forwarded as INTENT_FLOAT_SHOW instead of leaving. Otherwise,
        // services mode with floating enabled finishes directly, and services mode with floating
        // disabled broadcasts notification.close so this activity's receiver stops the player and
        // finishes. Without services mode, the exit dialog opens.
        if (settings.getFloatStatus() > 0) {
            Intent intentShow = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intentShow.putExtra("showFloat", settings.getFloatStatus());
            sendBroadcast(intentShow);
        } else {
            if (settings.isServices() && settings.getFloatEnabled() > 0) {
                finish();
            } else if (settings.isServices() && settings.getFloatEnabled() <= 0) {
                Intent intent = new Intent();
                intent.setAction("action.it.com.notification.close");
                sendBroadcast(intent);
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * The Exit button clears the running flag, may show a back-press ad, then finishes. The other
     * button opens the store listing, and cancelling the dialog leaves the activity as it was.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate for us")
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        settings.setActivityRunning(false);
                        maybeShowAd();
                        finish();
                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        String tempUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        AppUtils.openUrl(context, tempUrl);
                    }
                });
        builder.create().show();
    }

    /**
     * Runs only outside services mode and when the back-show setting is 1. The StartApp path shows
     * an ad only if one is already loaded and then preloads the next one; the other path loads a
     * fresh interstitial that displays once it has loaded.
     */
    private void maybeShowAd() {
        if (!settings.isServices()) {
            if (settings.getAdmobEnable() == 0 && settings.getBackShows() == 1) {
                if (startAppAd != null && startAppAd.isReady()) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
            } else if (settings.getAdmobEnable() == 1 && settings.getBackShows() == 1) {
                loadInterstitialAd();
            }
        }
    }

    /**
     * Skipped while paused, because showing a DialogFragment after the activity's state is saved
     * throws IllegalStateException.
     */
    private void showSleepDialog() {
        if (!paused) {
            DateTimeDialog dialog = new DateTimeDialog();
            dialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        settings.setActivityRunning(true);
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
     * Destroys any previous instance, then builds a new one with the trimmed placement id from
     * settings. The ad is shown from onAdLoaded, so this call returns before anything appears; on
     * a load error it falls back to showStartAppAd.
     */
    public void loadInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, settings.getInterstitialId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Initialises StartApp with ids from string resources on each call, turns off its splash and
     * automatic interstitials, and creates a fresh StartAppAd. A ready ad is shown at once;
     * otherwise it is shown when it arrives. Either way a new ad is loaded right after showing,
     * which maybeShowAd can find ready later.
     */
    public void showStartAppAd() {
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        StartAppAd.disableSplash(); // not show splash ad
        StartAppAd.disableAutoInterstitial(); //not show auto ad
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

    /**
     * Expects at least five semicolon-separated fields: an integer flag, then fields that
     * UpdateDialog receives in the order item 4, 1, 3, 2. For "1;text;u;o;a" the flag 1 opens a
     * non-cancelable update dialog, while flag 0 or empty details show nothing. runOnUiThread runs
     * the check at once when called on the UI thread, as it is from onCreate.
     */
    private void checkForUpdate() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(versionInfo)) {
                    String[] item = versionInfo.split(";");
                    int isUpdate = Integer.parseInt(item[0]);
                    String strUpdateInfo = item[1];
                    String strUpdateUrl = item[2];
                    String strOutPlay = item[3];
                    String strApkLink = item[4];
                    if (isUpdate != 0) {
                        UpdateDialog dialog = new UpdateDialog(strApkLink, strUpdateInfo, strOutPlay, strUpdateUrl);
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "dialogupdates");
                    }
                }
            }
        };
        runOnUiThread(runnable);
    }
}
