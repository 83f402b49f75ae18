/*
 * Runs a floating video player as a Service. A WindowManager overlay holds a WebView that loads a
 * bundled HTML player page, along with controls and tabs for related videos, video details and
 * comments. Other components drive it through broadcasts that eventReceiver dispatches. A
 * list-click broadcast supplies the list and position, selectVideo prepares the UI, and the page's
 * ready callback through JavascriptBridge loads the video. Page callbacks are posted to
 * messageHandler or uiHandler to update the seek bar, play icon, spinner and notification. The
 * window switches between a draggable small box and an expanded layout, driven by expanded and
 * updateLayout.
 */
package com.gartevo.player3.ytubedata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.player3.MainActivityFloatingWebview;
import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.utils.HardwareReceiver;
import com.gartevo.player3.utils.SegmentedRadioGroup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.CommentAdapter;
import unnamed.NotificationHelperWebview;
import unnamed.PlaylistDialogs;
import unnamed.TimeUtils;
import unnamed.VideoRepository;
import unnamed.WeakHandler;
import unnamed.WorkerThread;
import unnamed.YouTubeRepository;
import unnamed.YoutubeComment;
import unnamed.ImageLoader;

/**
 * The class is its own click, touch, tab-change, seek-bar and hardware-key listener. Every view or
 * receiver that registers this gets its callbacks routed to the overrides below, and the switches
 * on view id tell the sources apart.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ServicePlayerFloatingWebView extends Service implements
        View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, HardwareReceiver.HardwareListener {

    // Longest press, in milliseconds from ACTION_DOWN to ACTION_UP, that onTouch still treats as a
    // tap. A 150 ms touch on the small window expands it; a 250 ms touch counts as the end of a
    // drag and does nothing more.
    private static int clickThreshold = 200;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    private Context appContext;
    private LinearLayout floatingView;
    private LinearLayout playerRootLayout;
    private RelativeLayout playerContainer;
    private RelativeLayout topControls;
    private RelativeLayout centerControls;
    private RelativeLayout bottomControls;
    private RelativeLayout bottomControlBar;
    private LinearLayout volumeLayout;
    private RelativeLayout backButton;
    private RelativeLayout moreButton;
    private Button playPauseButton;
    private Button playPauseButton2;
    private Button shuffleButton;
    private Button repeatButton;
    private Button shuffleButton2;
    private Button repeatButton2;
    private Button qualityButton;
    private RelativeLayout lockButton;
    private ImageView lockImage;
    private RelativeLayout fullscreenButton;
    private ImageView fullscreenImage;
    private SeekBar volumeSeekBar;
    private SeekBar playerSeekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    View blackView;
    private SegmentedRadioGroup tabGroup;
    private ListView relatedListView;
    private RelatedVideoAdapter relatedAdapter;
    private ProgressBar relatedProgressBar;
    private ScrollView infoScrollView;
    private TextView videoNameText;
    private TextView viewsText;
    private TextView likesText;
    private TextView dislikesText;
    private TextView channelText;
    private TextView subscribedText;
    private TextView infoText;
    private TextView categoryText;
    private TextView dateAddedText;
    private TextView titleText;
    private ProgressBar playerProgressBar;
    private ImageView youtubeLogo;
    private AudioManager audioManager;
    private VideoRepository historyManager;
    private ImageView thumbImage;
    private ProgressBar infoProgressBar;
    private YouTubeRepository dataLoader;
    private ImageView channelImage;
    private CommentAdapter commentAdapter;
    private ProgressBar commentProgressBar;
    private TextView noCommentText;
    private RecyclerView commentList;
    private NotificationHelperWebview notificationHelper;
    private Thread timerThread;
    HardwareReceiver hardwareReceiver;
    // Layout of the overlay window. resizeWindow, onTouch and resetLayout change this one object
    // and then push it with updateViewLayout, so position and size changes made in one place are
    // seen by the others.
    WindowManager.LayoutParams windowParams;
    // Pixel size of the small window. bindViews starts it at the default preset, and
    // applySizePreset overwrites it from the saved size setting each time the window collapses.
    int floatingHeight;
    int floatingWidth;
    // Window position and raw finger position captured at ACTION_DOWN. ACTION_MOVE places the
    // window at the start position plus the finger's raw offset since then.
    int dragStartX;
    int dragStartY;
    float touchStartRawX;
    float touchStartRawY;
    DisplayMetrics displayMetrics;
    View relatedContainer;
    View infoContainer;
    View commentContainer;
    ArrayList<YoutubeComment> comments;
    WorkerThread commentTask;
    PopupWindow popupWindow;
    SleepTimerTask sleepTimer;
    private AppSettings playerSettings;
    private View touchOverlay;
    private long touchDownTime;
    private boolean videoChanging = false;
    // True while the player fills the screen. onTouch, updateLayout and every collapse path read
    // or reset it, and updateLayout saves the matching float status.
    private boolean expanded = false;
    int screenWidth = 0;
    int screenHeight = 0;
    private LocalBinder binder = new LocalBinder();
    // Set at the end of initService's view and receiver setup. onBind and onConfigurationChanged
    // check it so they do not work on views that are not built yet.
    private boolean serviceReady = false;
    // Mirrors the icon last chosen by setPlayButtonState. togglePlayPause and onScreenOff read it
    // rather than asking the page.
    private boolean playing = false;
    // Set by the page's ready callback. Until then, reloadCurrentVideo returns early and the
    // list-click handler loads the player page first.
    private boolean playerReady = false;
    private boolean screenLocked = false;
    // Field initializers run in declaration order while windowParams is still null, so this starts
    // null. onTouch points it at the windowParams object on every event, so drag edits change the
    // real window layout.
    WindowManager.LayoutParams dragParams = windowParams;
    // Set while a small-window drag is held at the bottom limit. Releasing the finger in that
    // state closes the player through resetLayout.
    boolean atBottomEdge = false;
    private WebView webView;
    // Records whether the expanded layout is in landscape. showControls leaves the center controls
    // hidden in that case.
    private boolean fullscreenLandscape = false;
    // Dispatches every broadcast action registered in registerReceivers to the matching player
    // operation. Actions in the filter without a branch here are received and ignored.
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Receives the whole playlist and the tapped position. It marks the services flag only
            // when the activity reports itself running, then shows the overlay, fills the related
            // list and selects the entry.
            if ("action.it.com.item.listview.clicked".equals(action)) {
                if (playerSettings.isActivityRunning()) playerSettings.setServices(true);
                // Loading the page starts the chain that plays the video. selectVideo below finds
                // playerReady false and only prepares the UI. The page's ready callback later
                // reaches loadCurrentVideo through uiHandler.
                if (!playerReady) {
                    loadPlayerPage();
                }
                if (getAppContext() != null) {
                    floatingView.setVisibility(View.VISIBLE);
                    videoList = intent
                            .getParcelableArrayListExtra("videoLists");
                    int position = intent.getIntExtra(
                            "videoPosition", 0);
                    setRelatedVideos(videoList);
                    selectVideo(position);
                    updateLayout();
                }
            } else if ("action.it.com.update.seekbar".equals(action)) {
                // Both progress actions feed the same secondary seek-bar progress. The download
                // status setting picks which source is used, so a percent from the other source is
                // dropped, as is a percent of 0.
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0 && playerSettings.getDownStatus() == 1) {
                    updateBuffer(percent);
                }
            } else if ("action.it.com.media.buffering.updated".equals(action)) {
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0 && playerSettings.getDownStatus() != 1) {
                    updateBuffer(percent);
                }
            } else if ("action.it.com.INTENT_FLOAT_SHOW".equals(action)) {
                // Acts only when the saved float status is above smallMode, that is while the
                // expanded layout is showing.
                if (playerSettings.getFloatStatus() > smallMode) {
                    Configuration configuration = getAppContext()
                            .getResources().getConfiguration();
                    // In landscape with auto-rotate on, the player collapses and asks for the
                    // rotation to be undone. With auto-rotate off, the expanded state is kept and
                    // a full-screen request is sent instead. Portrait always collapses.
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (AppUtils
                                .isAutoRotateEnabled(getApplicationContext())) {
                            playerSettings.setFloatStatus(smallMode);
                            expanded = false;
                            playerSettings.setColored(false);
                            sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                            sendBroadcast(new Intent(
                                    "action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"));
                            updateLayout();
                        } else
                            broadcastFullScreen(true);
                    } else {
                        playerSettings.setFloatStatus(smallMode);
                        expanded = false;
                        playerSettings.setColored(false);
                        sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                        updateLayout();
                    }
                }
            } else if ("action.it.com.play.next.video".equals(action)) {
                skipToNext();
            } else if ("action.it.com.play.back.video".equals(action)) {
                skipToPrevious();
            } else if ("action.it.com.notification.play.pause".equals(action)) {
                togglePlayPause();
            } else if ("action.it.com.notification.close".equals(action)) {
                // Closing from the notification hides the window if the activity is running, and
                // otherwise stops the whole service.
                resetLayout(playerSettings.isActivityRunning());
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // nothing to do when the screen turns on
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen-off handling only pauses and warns when the setting checked in
                // onScreenOff allows it.
                onScreenOff();
            } else if ("action.it.com.show.message".equals(action)) {
                String show = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                // Both extras are joined with a space, and showToast may suppress the toast
                // depending on a setting.
                showToast(show + " " + name);
            } else if ("action.it.com.media.waiting.for.loading".equals(action)) {
                playerProgressBar.setVisibility(View.VISIBLE);
            } else if ("action.it.com.play.musicpopup.INTENT_VOLUME_CHANGE".equals(action)) {
                int volume = intent.getIntExtra("volume", 0);
                volumeSeekBar.setProgress(volume);
            } else if ("action.it.com.play.this.position".equals(action)) {
                // The related list's item clicks send this same action, so a tap in the list and
                // an external request follow the same path.
                currentIndex = intent.getIntExtra(
                        "videoPosition", 0);
                selectVideo(currentIndex);

            } else if (action.equals("a.action.it.com.sleep.end")) {
                // Ends the sleep countdown started by the timer-start action below.
                onSleepEnd();
            } else if (action.equals("action.it.com.change.statusbar.timer.start")) {
                startSleepTimer();

            } else if ("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                // Re-reads display metrics and re-applies the current small or expanded layout.
                updateLayout();
            }
        }

    };

    // Keeps showOopsDialog from stacking a second dialog while one is still open. Both dialog
    // buttons clear it.
    private boolean dialogShowing = false;

    @Override
    public IBinder onBind(Intent intent) {
        // By the service lifecycle onCreate runs before onBind, and onCreate calls initService, so
        // this guard normally finds the service already set up.
        if (!serviceReady)
            initService();
        return binder;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    // The order is needed. createFloatingView must assign the seek bars before the volume bar is
    // configured. registerReceivers must come after the views exist, because eventReceiver touches
    // them.
    private void initService() {
        appContext = this.getApplicationContext();
        initManagers();
        createFloatingView();
        registerReceivers();
        serviceReady = true;
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // The volume bar uses the music stream's own range, so progress maps one-to-one to volume
        // steps. With a stream maximum of 15, dragging to 7 sets volume 7 in onProgressChanged.
        volumeSeekBar.setMax(audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setKeyProgressIncrement(1);
        volumeSeekBar.setProgress(audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // Creates the settings, history and notification helpers that nearly every other method reads.
    private void initManagers() {
        notificationHelper = new NotificationHelperWebview(this);
        playerSettings = new AppSettings(this);
        historyManager = new VideoRepository(this);
        initHardwareReceiver();
    }

    private void initHardwareReceiver() {
        // The null check keeps a second initService call from registering a second hardware
        // receiver; onDestroy clears the field after unregistering.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    // Changes only the window size, keeping gravity and position. Passing WRAP_CONTENT for both
    // lets the root layout's own size decide.
    private void resizeWindow(int w, int h) {
        windowParams.width = w;
        windowParams.height = h;
        windowManager.updateViewLayout(floatingView, windowParams);
    }

    private void createFloatingView() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // A phone-type overlay that shows over the lock screen and never takes focus. Because it
        // is not touch-modal, touches outside the window go to whatever is underneath.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        floatingView = (LinearLayout) inflater.inflate(
                R.layout.view_floating_webview, null);
        playerRootLayout = (LinearLayout) floatingView
                .findViewById(R.id.layout_root_player);
        playerRootLayout.setOnClickListener(this);
        // The window is added hidden and stays hidden until a list-click broadcast makes it
        // visible.
        floatingView.setVisibility(View.GONE);
        windowManager.addView(floatingView, windowParams);
        // bindViews builds the player and controls, and initTabs builds the related, info and
        // comment tabs inside the same inflated view.
        bindViews(floatingView);
        initTabs(floatingView);
    }

    private void bindViews(View view) {
        blackView = view.findViewById(R.id.view_black);
        playerContainer = (RelativeLayout) view
                .findViewById(R.id.containerPlayer);
        youtubeLogo = (ImageView) view.findViewById(R.id.img_youtube_logo);
        playerProgressBar = (ProgressBar) view
                .findViewById(R.id.progressBarPlayer);
        // The spinner starts visible, and the page's play state callback hides it once playback
        // begins.
        playerProgressBar.setVisibility(View.VISIBLE);
        youtubeLogo.setOnClickListener(this);
        volumeLayout = (LinearLayout) view.findViewById(R.id.layout_volume);
        bottomControlBar = (RelativeLayout) view
                .findViewById(R.id.layout_player_control_bottom);
        topControls = (RelativeLayout) view.findViewById(R.id.layout_top_player);
        centerControls = (RelativeLayout) view
                .findViewById(R.id.layout_center_player);
        bottomControls = (RelativeLayout) view
                .findViewById(R.id.layout_bottom_player);
        // The three control groups start hidden; showControls and updateLayout reveal them.
        topControls.setVisibility(View.GONE);
        centerControls.setVisibility(View.GONE);
        bottomControls.setVisibility(View.GONE);
        backButton = (RelativeLayout) view.findViewById(R.id.buton_back);
        moreButton = (RelativeLayout) view.findViewById(R.id.button_more);
        playPauseButton = (Button) view.findViewById(R.id.bt_pause_play);
        playPauseButton2 = (Button) view.findViewById(R.id.bt_pause_play2);
        lockButton = (RelativeLayout) view.findViewById(R.id.button_lock);
        lockImage = (ImageView) view.findViewById(R.id.image_lock);
        fullscreenImage = (ImageView) view.findViewById(R.id.img_full);
        repeatButton = (Button) view.findViewById(R.id.bt_repeat);
        repeatButton2 = (Button) view.findViewById(R.id.bt_repeat2);
        shuffleButton = (Button) view.findViewById(R.id.bt_shuffle);
        shuffleButton2 = (Button) view.findViewById(R.id.bt_shuffle2);
        fullscreenButton = (RelativeLayout) view.findViewById(R.id.bt_full);
        qualityButton = (Button) view.findViewById(R.id.bt_quality);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        repeatButton2.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        shuffleButton2.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        View backPrevButton = view.findViewById(R.id.bt_back_play);
        View nextButton = view.findViewById(R.id.bt_next_play);
        View backPrevButton2 = view.findViewById(R.id.bt_back_play2);
        View nextButton2 = view.findViewById(R.id.bt_next_play2);
        backPrevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backPrevButton2.setOnClickListener(this);
        nextButton2.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playPauseButton2.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        playerSeekBar = (SeekBar) view.findViewById(R.id.seekbar_player);
        playerSeekBar.setOnSeekBarChangeListener(this);
        volumeSeekBar = (SeekBar) view.findViewById(R.id.seekbar_volume);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        currentTimeText = (TextView) view
                .findViewById(R.id.tv_current_time_play);
        totalTimeText = (TextView) view.findViewById(R.id.tv_total_time_play);
        titleText = (TextView) view.findViewById(R.id.tv_title_play);
        // Default small-window size, used until applySizePreset runs on the first collapse.
        floatingWidth = getResources().getDimensionPixelSize(
                R.dimen.floating_drag_width);
        floatingHeight = getResources().getDimensionPixelSize(
                R.dimen.floating_drag_height);
        setupWebView(view);
        initPopup();

    }

    // Configures the WebView for the bundled player page. JavaScript and DOM storage are on,
    // caching is off, zoom is disabled, and media may start without a user gesture on API 17 and
    // above, so loadVideo and playVideo can start playback from script.
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupWebView(View view) {
        touchOverlay = view.findViewById(R.id.viewTouch);
        webView = (WebView) view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new PlayerWebViewClient());
        // Page script reaches JavascriptBridge's annotated methods under this global name to
        // report readiness, state, progress and errors.
        webView.addJavascriptInterface(new JavascriptBridge(this),
                "PlayerJavaInterface");
        webView.setWebChromeClient(new VideoWebChromeClient());
        // This overlay view lies over the WebView and gets taps and drags. onTouch moves or
        // resizes the window, and its click routes through onClick.
        touchOverlay.setOnClickListener(this);
        touchOverlay.setOnTouchListener(this);
    }

    private void loadPlayerPage() {
        // The HTML comes from a raw resource, but it is loaded with this base URL so the page runs
        // with that origin.
        webView.loadDataWithBaseURL("https://www.youtube.com", readPlayerHtml(), "text/html",
                "utf-8", null);
    }

    // Reads the raw player resource line by line, re-adding the newline readLine strips. Any
    // exception is caught and printed, and the fallback below is returned so loadPlayerPage still
    // has a value to load.
    private String readPlayerHtml() {
        try {
            InputStream inputStream = getResources().openRawResource(
                    R.raw.player);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append("\n");
            inputStream.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Keeps both play/pause buttons and the playing flag in step. Every state change from the page
    // goes through here, so togglePlayPause acts on the last reported state.
    private void setPlayButtonState(boolean isPlaying) {
        if (!isPlaying) {
            playPauseButton.setBackgroundResource(R.drawable.selector_controller_play);
            playPauseButton2
                    .setBackgroundResource(R.drawable.selector_controller_play);
            playing = false;
        } else {
            playPauseButton.setBackgroundResource(R.drawable.selector_controller_pause);
            playPauseButton2
                    .setBackgroundResource(R.drawable.selector_controller_pause);
            playing = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the overlay and receivers as soon as the service is created, so broadcasts are
        // handled even before any client binds.
        initService();
    }

    private void openMainActivity() {
        // Starts the activity only if it is not already marked running. FLAG_ACTIVITY_NEW_TASK is
        // needed to start an activity from a non-activity context.
        if (!playerSettings.isActivityRunning()) {
            Intent intent = new Intent(this, MainActivityFloatingWebview.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Collapses the player and updates the status-bar color before handing the current
            // video to the external app.
            case R.id.img_youtube_logo:
                playerSettings.setFloatStatus(smallMode);
                expanded = false;
                playerSettings.setColored(false);
                sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                updateLayout();
                openInYouTube();
                break;
            case R.id.bt_back_play:
            case R.id.bt_back_play2:
                skipToPrevious();
                break;
            case R.id.bt_next_play:
            case R.id.bt_next_play2:
                skipToNext();
                break;
            case R.id.bt_quality:
                // Flips the HD flag and shows the new mode on the button, then asks the page to
                // change quality with the screen width.
                if (hdQuality) {
                    qualityButton.setText("SD");
                    hdQuality = false;
                } else {
                    qualityButton.setText("HD");
                    hdQuality = true;
                }
                setQuality(hdQuality);
                break;
            case R.id.bt_full:
                // In landscape with auto-rotate on, the button collapses the player and requests
                // the rotation back. Otherwise it asks the host for full screen, passing true in
                // landscape and false in portrait.
                Configuration configuration = getAppContext().getResources()
                        .getConfiguration();
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils
                            .isAutoRotateEnabled(ServicePlayerFloatingWebView.this)) {
                        playerSettings.setFloatStatus(smallMode);
                        expanded = false;
                        sendBroadcast(new Intent(
                                "action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else
                        broadcastFullScreen(true);
                } else {
                    broadcastFullScreen(false);
                }
                break;
            case R.id.buton_back:
                // Same decision as the fullscreen button, except that collapsing also clears the
                // status-bar color.
                Configuration configuration2 = getAppContext().getResources()
                        .getConfiguration();
                if (configuration2.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils
                            .isAutoRotateEnabled(ServicePlayerFloatingWebView.this)) {
                        playerSettings.setFloatStatus(smallMode);
                        expanded = false;
                        playerSettings.setColored(false);
                        sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                        sendBroadcast(new Intent(
                                "action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else {
                        broadcastFullScreen(true);
                    }
                } else {
                    playerSettings.setFloatStatus(smallMode);
                    expanded = false;
                    playerSettings.setColored(false);
                    sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                    updateLayout();
                }
                break;
            case R.id.bt_pause_play:
            case R.id.bt_pause_play2:
                togglePlayPause();
                break;
            case R.id.bt_shuffle:
            case R.id.bt_shuffle2:
                // Touching shuffle, repeat or more restarts a 3-second auto-hide, so the controls
                // stay up while the user works with them.
                uiHandler.removeMessages(HIDE_CONTROL_MSG);
                uiHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, 3000L);
                toggleShuffle();
                break;
            case R.id.bt_repeat:
            case R.id.bt_repeat2:
                uiHandler.removeMessages(HIDE_CONTROL_MSG);
                uiHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, 3000L);
                cycleRepeatMode();
                break;
            case R.id.button_lock:
                // The lock request is broadcast on every tap. The local flag and icon just
                // alternate, with no reply from the receiver.
                sendBroadcast(new Intent("action.it.com.INTENT_LOCK_SCREEN"));
                if (!screenLocked) {
                    screenLocked = true;
                    lockImage
                            .setBackgroundResource(R.drawable.selector_lock_on);
                } else {
                    screenLocked = false;
                    lockImage
                            .setBackgroundResource(R.drawable.selector_lock_off);
                }
                break;
            case R.id.button_more:
                uiHandler.removeMessages(HIDE_CONTROL_MSG);
                uiHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, 3000L);
                showOptionsMenu(view);
                break;
        }

    }

    // Redraws the lock icon from the flag, since prepareCurrentVideo refreshes all control states
    // for each new video.
    private void updateLockState() {
        if (!screenLocked) {
            lockImage.setBackgroundResource(R.drawable.selector_lock_off);
        } else {
            lockImage.setBackgroundResource(R.drawable.selector_lock_on);
        }
    }

    private void broadcastFullScreen(boolean full) {
        Intent intent = new Intent("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN");
        intent.putExtra("full", full);
        sendBroadcast(intent);
    }

    private void openInYouTube() {
        // Does nothing for an empty list. Otherwise it opens the current id through the
        // vnd.youtube scheme and also passes it as an extra.
        if (videoList.size() > 0) {
            String videoId = getCurrentVideo().getVideoId();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            intent.putExtra("VIDEO_ID", videoId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    // Previous and next only forward to moveToPrevious and advanceToNext, which apply shuffle and
    // repeat rules.
    private void skipToPrevious() {
        moveToPrevious();
    }

    private void skipToNext() {
        advanceToNext();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only the volume bar reacts while dragging. The position bar seeks once, when the drag
        // ends.
        switch (seekBar.getId()) {
            case R.id.seekbar_volume:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        progress, 0);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekbar_player:
                break;
        }
    }

    // Seek-bar progress is in milliseconds because the bar's max is set to the duration in ms.
    // Releasing at 95500 shows 01:35, seeks to second 95, and shows the spinner until the page
    // reports playing again.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekbar_player:
                currentTimeText.setText(TimeUtils.formatDurationMs(seekBar.getProgress()));
                seekToMillis(seekBar.getProgress());
                playerSeekBar.setProgress(seekBar.getProgress());
                playerProgressBar.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handles both dragging and tapping. Down records the start positions, and in small mode
        // it asks for the delete target to be shown. Move repositions the window. Up either
        // closes, expands or toggles controls.
        dragParams = windowParams;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                if (!expanded)
                    sendBroadcast(new Intent("action.it.com.show.delete.fl"));
                dragStartX = dragParams.x;
                dragStartY = dragParams.y;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                dragParams.x = dragStartX + (int) (event.getRawX() - touchStartRawX);
                dragParams.y = dragStartY + (int) (event.getRawY() - touchStartRawY);
                windowManager.updateViewLayout(floatingView, dragParams);
                // The drop zone starts half a window above the screen center in window
                // coordinates. With heightPixels 1920 and a 400-pixel view, the limit is 960 − 200
                // = 760. Any y at or past 760 is clamped there and, in small mode, marks the drop
                // target.
                int bottomLimitY = (displayMetrics.heightPixels / 2) - (v.getHeight() / 2);
                if (dragParams.y >= bottomLimitY) {
                    dragParams.y = bottomLimitY;
                    if (!expanded) {
                        sendBroadcast(new Intent("action.it.com.move.to.fl"));
                        atBottomEdge = true;
                    }
                } else if (dragParams.y < (bottomLimitY - 50) && !expanded) {
                    sendBroadcast(new Intent("action.it.com.remove.to.fl"));
                    atBottomEdge = false;
                }
                break;
            // In small mode, releasing first hides the delete target. If the window was held at
            // the bottom limit, the player closes through resetLayout.
            case MotionEvent.ACTION_UP:
                if (!expanded) {
                    sendBroadcast(new Intent("action.it.com.hidden.delete.fl"));
                    if (atBottomEdge) {
                        resetLayout(playerSettings.isActivityRunning());
                        atBottomEdge = false;
                    }
                }
                if (!expanded) {
                    long now = System.currentTimeMillis();
                    // A quick tap on the small window expands it, colors the status bar and brings
                    // up the activity.
                    if ((now - touchDownTime) < clickThreshold) {
                        expanded = true;
                        playerSettings.setColored(true);
                        sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                        updateLayout();
                        openMainActivity();
                    }
                } else {
                    // In expanded mode, each release toggles the controls.
                    if (!controlsVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
                break;
        }

        // Returning false leaves the event unconsumed, so the click listener set on the same
        // overlay still gets called.
        return false;
    }

    // Stops playback and re-centres the window at 0,0. If the activity is running, it only hides
    // the window. Otherwise it stops the service through shutdown. Either way the services flag
    // and notification are cleared.
    private void resetLayout(boolean activityRunning) {
        videoLoaded = false;
        resetPlayback();
        windowParams.gravity = Gravity.CENTER;
        windowParams.x = 0;
        windowParams.y = 0;
        windowManager.updateViewLayout(floatingView, windowParams);
        playerSettings.setColored(false);
        if (activityRunning) {
            floatingView.setVisibility(View.GONE);
        } else {
            shutdown();
        }
        playerSettings.setServices(false);
        hideNotification();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes can arrive before setup, and updateLayout needs the bound views.
        if (serviceReady) {
            updateLayout();
        }
    }

    private void broadcastScreenState(boolean isScreen) {
        Intent intent = new Intent("action.it.com.is.screen");
        intent.putExtra("isScreen", isScreen);
        sendBroadcast(intent);
    }

    // Applies the size and control layout for the current expanded flag and orientation, and
    // broadcasts that flag. It saves fullMode or smallMode as the float status so other handlers
    // can tell which layout is showing.
    private void updateLayout() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerRootLayout
                .getLayoutParams();
        ViewGroup.LayoutParams containerParams;
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        broadcastScreenState(expanded);
        if (expanded) {
            try {
                showControls();
                bottomControlBar.setVisibility(View.VISIBLE);
                centerControls.setVisibility(View.GONE);
                fullscreenImage
                        .setBackgroundResource(R.drawable.ic_full_back);
                volumeLayout.setVisibility(View.VISIBLE);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.setMargins(0, 0, 0, 0);
                playerSettings.setFloatStatus(fullMode);

                // Landscape expanded takes the whole display. It uses the bottom bar and volume
                // controls and schedules auto-hide after controlsHideDelay.
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    fullscreenLandscape = true;
                    resizeWindow(screenWidth, screenHeight);
                    uiHandler.removeMessages(HIDE_CONTROL_MSG);
                    uiHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, controlsHideDelay);
                    containerParams = playerContainer.getLayoutParams();
                    containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(containerParams);
                } else {
                    fullscreenLandscape = false;
                    bottomControlBar.setVisibility(View.GONE);
                    centerControls.setVisibility(View.VISIBLE);
                    volumeLayout.setVisibility(View.GONE);
                    fullscreenImage
                            .setBackgroundResource(R.drawable.ic_full_none);
                    // Portrait expanded fills the screen minus the status bar. It swaps the bottom
                    // bar and volume for the center controls, and the player area's height comes
                    // from AppUtils.scaleFromReference of the screen width.
                    resizeWindow(screenWidth, screenHeight - AppUtils.getStatusBarHeight(getAppContext()));

                    containerParams = playerContainer.getLayoutParams();
                    int sizeScreen = AppUtils.scaleFromReference(screenWidth);
                    containerParams.height = sizeScreen;
                    containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(containerParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Collapsing wraps the window to the root layout. It hides all controls, cancels any
            // pending auto-hide, and sizes the root to the saved small-window preset.
            playerSettings.setFloatStatus(smallMode);
            resizeWindow(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            controlsVisible = false;
            uiHandler.removeMessages(HIDE_CONTROL_MSG);
            topControls.setVisibility(View.GONE);
            centerControls.setVisibility(View.GONE);
            bottomControls.setVisibility(View.GONE);

            containerParams = playerContainer.getLayoutParams();
            containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(containerParams);

            applySizePreset();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    floatingWidth, floatingHeight);
            playerRootLayout.setLayoutParams(layoutParams);
        }
    }

    // Maps the saved size setting 0 to 3 to small, default, medium and large dimension pairs. Any
    // other value keeps the previous size.
    private void applySizePreset() {
        if (playerSettings.getFloatingSize() == 0) {
            floatingWidth = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_width_small);
            floatingHeight = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_height_small);

        } else if (playerSettings.getFloatingSize() == 1) {
            floatingWidth = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_width);
            floatingHeight = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_height);
        } else if (playerSettings.getFloatingSize() == 2) {
            floatingWidth = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_width_medium);
            floatingHeight = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_height_medium);

        } else if (playerSettings.getFloatingSize() == 3) {
            floatingWidth = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_width_large);
            floatingHeight = getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_height_large);
        }
    }

    // Toasts are shown only when the player-enabled setting is above 0.
    public void showToast(String show) {
        if (playerSettings.getPlayerEnabled() > 0)
            Toast.makeText(appContext, show, Toast.LENGTH_SHORT).show();
    }

    // Shown at most once at a time, and never again after "Don't show again" sets the flag. A
    // Service has no activity window, so the dialog is given a system window type to appear at
    // all.
    private void showOopsDialog() {
        if (!playerSettings.isScreenOff() && !dialogShowing) {
            dialogShowing = true;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
            alertDialogBuilder.setTitle("Oops");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(getResources().getString(
                    R.string.oops_message));
            alertDialogBuilder.setNegativeButton("Don't show again",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            playerSettings.setScreenOff(true);
                            dialogShowing = false;
                        }
                    });
            alertDialogBuilder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialogShowing = false;
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            alertDialog.show();
        }
    }

    // Acts only when the setting checked here is 0 or less and a video is playing. It marks
    // screenOff so refreshNotification uses the active variant, then pauses.
    private void onScreenOff() {
        if (playerSettings.getHdEnabled() <= 0 && playing) {
            screenOff = true;
            showOopsDialog();
            pauseVideo();
            refreshNotification();
        }
    }

    // Collects every action eventReceiver may receive into one filter. Actions added here without
    // a branch in onReceive are delivered but have no effect.
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.media.ready");
        filter.addAction("action.it.com.media.waiting.for.loading");
        filter.addAction("action.it.com.update.seekbar");
        filter.addAction("action.it.com.media.buffering.updated");
        filter.addAction("action.it.com.download.video.success");
        filter.addAction("action.it.com.string.repond.null");
        filter.addAction("action.it.com.item.listview.clicked");
        filter.addAction("action.it.com.INTENT_FLOAT_SHOW");
        filter.addAction("action.it.com.remove.file.sus");
        filter.addAction("action.it.com.play.next.video");
        filter.addAction("action.it.com.play.back.video");
        filter.addAction("action.it.com.notification.play.pause");
        filter.addAction("action.it.com.notification.close");
        filter.addAction("action.it.com.show.message");
        filter.addAction("action.it.com.play.musicpopup.INTENT_VOLUME_CHANGE");
        filter.addAction("action.it.com.play.this.position");
        filter.addAction("a.action.it.com.sleep.end");
        filter.addAction("action.it.com.change.statusbar.timer.start");
        filter.addAction("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        AppUtils.registerInternalReceiver(this, eventReceiver, filter);
    }

    // Tears down in order. It resets the player, unregisters the receiver with any error caught,
    // removes the overlay, destroys the WebView and clears pending sleep-countdown callbacks. It
    // then stops the companion service, clears the services flag and notification, and unregisters
    // hardware events.
    @Override
    public void onDestroy() {
        super.onDestroy();
        resetLayout(false);
        try {
            if (eventReceiver != null)
                unregisterReceiver(eventReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (floatingView != null)
            windowManager.removeView(floatingView);
        webView.destroy();
        delayHandler.removeCallbacksAndMessages(null);
        stopService(new Intent(this, ServiceFloating.class));
        playerSettings.setServices(false);
        hideNotification();
        hardwareReceiver.unregister();
        hardwareReceiver = null;
    }

    // Stops playback in the page, then asks the system to stop this service, which leads to
    // onDestroy.
    public void shutdown() {
        stopPlayback();
        stopSelf();
    }

    public void resetPlayback() {
        stopPlayback();

    }

    // Waits for the page to be ready, since loadCurrentVideo on the ready callback covers that
    // case. It stops the previous video before loading the current one.
    private void reloadCurrentVideo() {
        if (!playerReady) {
            return;
        }
        stopPlayback();
        if (currentVideo == null) {
            return;
        }
        loadVideo(currentVideo.getVideoId());
    }

    /*
     * Video player api
     */
    public void loadVideo(String id) {
        // The id is recorded before the page call, so progress reports for a previously loaded
        // video are dropped by onCurrentTimeChanged.
        loadedVideoId = id;
        // the id as a script string; a javascript: url is percent-decoded before it runs
        webView.loadUrl(String.format(Locale.US,
                "javascript:loadVideo(%s);", JSONObject.quote(id).replace("%", "%25")));
    }

    public void playVideo() {
        webView.loadUrl("javascript:playVideo();");
    }

    public void pauseVideo() {
        webView.loadUrl("javascript:pauseVideo();");
    }

    public void stopVideo() {
        webView.loadUrl("javascript:stopVideo();");
    }

    // The page takes a whole number of seconds; seekToMillis does the conversion.
    public void seekTo(int time) {
        webView.loadUrl(String.format(Locale.US, "javascript:seekTo(%d)", time));
    }

    // Passes the current screen width in pixels as a quoted string together with the HD flag. For
    // a 1080-pixel-wide screen with HD on, the page receives setQuality("1080", true).
    public void setQuality(boolean hd) {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screen = displayMetrics.widthPixels;

        webView.loadUrl(String.format(Locale.US,
                "javascript:setQuality(\"%s\", %b);", screen, hd));
    }

    private void updateQualityLabel() {
        if (hdQuality) {
            qualityButton.setText("HD");
        } else {
            qualityButton.setText("SD");
        }
    }

    // Chooses pause or play from the playing flag, which follows the page's state reports. The
    // logo shows when paused and hides when playing, unless its 4-second display after a new video
    // is still running.
    public void togglePlayPause() {
        if (playing) {
            pauseVideo();
            if (!youtubeLogoVisible)
                youtubeLogo.setVisibility(View.VISIBLE);
        } else {
            playVideo();
            if (!youtubeLogoVisible)
                youtubeLogo.setVisibility(View.GONE);
        }
    }

    public void stopPlayback() {
        stopVideo();
    }

    // Integer division drops the fraction, so 95500 ms seeks to second 95.
    public void seekToMillis(int ms) {
        seekTo(ms / 1000);
    }

    // Out-of-range indexes wrap only when repeat mode is 2. With 5 videos, index 5 becomes 0 and
    // index −1 becomes 4. In any other mode the call returns and playback stays where it was. A
    // valid index updates the UI, loads the video and refreshes the notification.
    public void selectVideo(int index) {
        videoChanging = false;
        if (index < 0) {
            if (playerSettings.getRepeat() == 2) {
                currentIndex = videoList.size() - 1;
                selectVideo(currentIndex);
                return;
            }
            return;
        }
        if (index == videoList.size()) {
            if (playerSettings.getRepeat() == 2) {
                currentIndex = 0;
                selectVideo(currentIndex);
                return;
            }
            return;
        }
        currentVideo = videoList.get(index);
        currentIndex = index;
        prepareCurrentVideo();
        reloadCurrentVideo();
        videoLoaded = true;
        refreshNotification();
    }

    // Refreshes everything tied to the new video: history, list highlight, details, comments,
    // header, logo, quality, repeat/shuffle and lock icons. In landscape it restarts auto-hide; in
    // portrait it cancels it.
    private void prepareCurrentVideo() {
        recordHistory();
        highlightVideo(currentVideo);
        loadVideoInfo();
        onVideoIdChanged(currentVideo.getVideoId());
        updateVideoHeader();
        showYoutubeLogoTemporarily();
        updateQualityLabel();
        updateRepeatShuffleUi();
        updateLockState();
        if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHandler.removeMessages(HIDE_CONTROL_MSG);
            uiHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, controlsHideDelay);
        } else {
            uiHandler.removeMessages(HIDE_CONTROL_MSG);
        }
    }

    // Resets the header for the new video. Time labels go to 00:00, progress to 0 and both buttons
    // to the play icon, until the page reports progress and state.
    private void updateVideoHeader() {
        titleText.setText(currentVideo.getTitle() + "");
        currentTimeText.setText("00:00");
        totalTimeText.setText("00:00");
        playerSeekBar.setProgress(0);
        playPauseButton
                .setBackgroundResource(R.drawable.selector_controller_play);
        playPauseButton2
                .setBackgroundResource(R.drawable.selector_controller_play);
    }

    // Stamps the video with the running history counter, updates or inserts it by id, and then
    // increments the counter. Each new selection gets a higher order than earlier ones, and a
    // broadcast tells listeners to refresh history.
    public void recordHistory() {
        VideoObject video = getCurrentVideo();
        video.setHistoryOrder(playerSettings.getHistoryCount());
        if (historyManager.hasVideo(video.getVideoId())) {
            historyManager.updateHistory(video);
        } else {
            historyManager.saveVideo(video);
        }
        playerSettings.setHistoryCount(playerSettings.getHistoryCount() + 1);
        sendBroadcast(new Intent("action.it.com.refresh.history"));
    }

    /**
     * Replay current, go next, shuffle, or stop depending on repeat/shuffle flags.
     */
    public void advanceToNext() {
        // Repeat mode 1 replays the same index. Otherwise shuffle picks any index, possibly the
        // same one. Otherwise it moves one forward, and at the last entry selectVideo wraps or
        // stops depending on repeat mode 2.
        if (videoList == null || videoList.size() <= 0)
            return;
        if (playerSettings.getRepeat() == 1) {
            selectVideo(currentIndex);
        } else if (playerSettings.isRandom()) {
            currentIndex = random.nextInt(videoList.size());
            selectVideo(currentIndex);
        } else {
            selectVideo(currentIndex + 1);
        }
    }

    /**
     * Jump to previous item, honoring shuffle flag.
     */
    public void moveToPrevious() {
        // Previous ignores repeat-one. Shuffle picks any random index; otherwise it steps back one
        // and lets selectVideo handle index −1.
        if (videoList == null || videoList.size() <= 0)
            return;
        if (playerSettings.isRandom()) {
            currentIndex = random.nextInt(videoList.size());
            selectVideo(currentIndex);
        } else {
            selectVideo(currentIndex - 1);
        }
    }

    // Returns a fresh empty VideoObject when the list is empty or the index is past its end, so
    // callers get an object rather than null.
    public VideoObject getCurrentVideo() {
        if (videoList != null && videoList.size() > 0
                && currentIndex < videoList.size()) {
            return currentVideo;
        }
        return new VideoObject();
    }

    // Converts a buffer percentage into seek-bar units. With totalDuration 240000 ms, 25 percent
    // gives secondary progress 60000. Before the first progress report, totalDuration is 1000.
    private void updateBuffer(int bufferPercent) {
        int seek = totalDuration * bufferPercent / 100;
        playerSeekBar.setSecondaryProgress(seek);

    }

    // Shows the logo for 4 seconds. The flag stops togglePlayPause from changing its visibility
    // during that time, and HIDE_LOGO_MSG clears both afterwards.
    private void showYoutubeLogoTemporarily() {
        youtubeLogoVisible = true;
        youtubeLogo.setVisibility(View.VISIBLE);
        uiHandler.removeMessages(HIDE_LOGO_MSG);
        uiHandler.sendEmptyMessageDelayed(HIDE_LOGO_MSG, 4000);
    }

    private void hideYoutubeLogo() {
        youtubeLogo.setVisibility(View.GONE);
    }

    // Hides all control groups with 300 ms slide-out animations and closes the options popup if it
    // is open.
    public void hideControls() {
        controlsVisible = false;
        bottomControls.setVisibility(View.GONE);
        Animation bottomAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_top_to_bottom);
        bottomAnimation.setDuration(300);
        bottomControls.setAnimation(bottomAnimation);
        bottomControls.animate();

        topControls.setVisibility(View.GONE);
        Animation topAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_bottom_to_top);
        topAnimation.setDuration(300);
        topControls.setAnimation(topAnimation);
        topControls.animate();

        centerControls.setVisibility(View.GONE);

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

    }

    // Shows top and bottom controls with 300 ms slide-in animations, and the center controls
    // except in landscape full screen. It schedules auto-hide after controlsHideDelay.
    public void showControls() {
        controlsVisible = true;
        bottomControls.setVisibility(View.VISIBLE);
        Animation bottomAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_bottom_to_top);
        bottomAnimation.setDuration(300);
        bottomControls.setAnimation(bottomAnimation);
        bottomControls.animate();
        bottomAnimation.start();

        topControls.setVisibility(View.VISIBLE);
        Animation topAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_top_to_bottom);
        topAnimation.setDuration(300);
        topControls.setAnimation(topAnimation);
        topControls.animate();
        topAnimation.start();

        if (!fullscreenLandscape)
            centerControls.setVisibility(View.VISIBLE);

        uiHandler.removeMessages(HIDE_CONTROL_MSG);
        uiHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, controlsHideDelay);

    }

    // getDefaultVideoPoster falls back to a 2×1 bitmap when the platform poster is null or its
    // lookup throws. This gives the video element a non-null poster.
    class VideoWebChromeClient extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap result = null;
            try {
                result = super.getDefaultVideoPoster();
            } catch (Exception ignored) {
            }
            if (result == null) {
                result = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
            }

            return result;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
    }

    // Every navigation request is loaded inside this same WebView rather than handed to another
    // app.
    public class PlayerWebViewClient extends WebViewClient {

        public PlayerWebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

    }

    // Returned from onBind; it declares no members of its own.
    public class LocalBinder extends Binder {
    }

    // Called once the page reports ready. It skips an empty or missing id, such as before any list
    // has arrived.
    private void loadCurrentVideo() {
        if (getCurrentVideo() == null || TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
            return;
        }
        loadVideo(getCurrentVideo().getVideoId());
    }

    // Methods marked @JavascriptInterface are called by page script on a WebView background
    // thread. So the methods here post messages to the handlers instead of touching views.
    class JavascriptBridge {

        private ServicePlayerFloatingWebView player;

        public JavascriptBridge(ServicePlayerFloatingWebView player) {
            this.player = player;
        }

        @JavascriptInterface
        public boolean isPreKitKat() {
            // Lets the page script check whether the device runs below API 19.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        }

        @JavascriptInterface
        public void onCurrentTimeChanged(long elapsed, long duration) {
            // Drops progress for any video other than the one last requested by loadVideo, so late
            // reports from the previous video do not move the seek bar.
            if (!currentVideo.getVideoId().equals(loadedVideoId)) {
                return;
            }
            // Seconds are converted to milliseconds for the seek bar. Elapsed 12 with duration 300
            // posts 12000 and 300000. An elapsed value of 0 is ignored.
            if (elapsed > 0) {
                int elapsedSec = (int) elapsed;
                int total = (int) duration;
                int elapsedMs = elapsedSec * 1000;
                int durationMs = total * 1000;
                postPlayerMessage(MEDIA_INFO_MSG, elapsedMs, durationMs);
            }
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // The flag is set directly, and the UI work is posted to uiHandler, which hides the
            // black cover and loads the current video.
            playerReady = true;
            // player page is ready
            uiHandler.sendEmptyMessage(9);
        }

        @JavascriptInterface
        public void onPlayerStateChanged(int newState) {
            // player state change
            postPlayerMessage(7, newState, 0);
        }

        @JavascriptInterface
        public void onPlayerError(final String error) {
            // On any page error, uiHandler first shows the error toast and then skips to the next
            // video, in that order.
            uiHandler.sendEmptyMessage(6);
            uiHandler.sendEmptyMessage(4);
        }

        @JavascriptInterface
        public void onSizeScreen(final int width, final int height) {

        }
    }

    // Packs a message kind plus two ints into a bundle for messageHandler. The second int is a
    // state for kind 7, or elapsed ms for MEDIA_INFO_MSG, and the third is the duration in ms.
    public void postPlayerMessage(int messageType, int value, int duration) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("message1", messageType);
        bundle.putInt("state", value);
        bundle.putInt("totaltime", duration);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    // Created while the service is constructed on the main thread, so its messages run on the UI
    // thread and may change views.
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Bundle bundle = msg.getData();
            switch (bundle.getInt("message1")) {
                case 7:
                    // states reported by the web player
                    switch (bundle.getInt("state")) {
                        // States −1, 2 and 3 show the spinner, and −1 and 2 also show the play
                        // icon. State 0 shows the play icon and moves on through skipToNext. State
                        // 1 clears screenOff, shows the pause icon and hides the spinner. State 5
                        // only resets the icon. States 1 and 2 also refresh the notification.
                        case -1:
                            setPlayButtonState(false);
                            playerProgressBar.setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            setPlayButtonState(false);
                            skipToNext();
                            break;
                        case 1:
                            screenOff = false;
                            setPlayButtonState(true);
                            playerProgressBar.setVisibility(View.GONE);
                            refreshNotification();
                            break;
                        case 2:
                            setPlayButtonState(false);
                            playerProgressBar.setVisibility(View.VISIBLE);
                            refreshNotification();
                            break;
                        case 3:
                            playerProgressBar.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            setPlayButtonState(false);
                            break;
                    }
                    break;
                // Each progress report resets the seek bar's max to the reported duration before
                // setting progress. The bar and updateBuffer therefore use the latest length.
                case MEDIA_INFO_MSG:
                    int currentMs = bundle.getInt("state");
                    totalDuration = bundle.getInt("totaltime");
                    playerSeekBar.setMax(totalDuration);
                    updateProgress(currentMs);
                    break;

            }
        }
    };

    // Shows elapsed time and, while time is left, the remaining time with a minus prefix. With
    // 300000 total and 12000 elapsed, the labels read 00:12 and "- 04:48". A remaining time of 0
    // or less is shown without the prefix.
    private void updateProgress(int currentMs) {
        currentTimeText.setText(TimeUtils.formatDurationMs(currentMs));
        int remainingMs = totalDuration - currentMs;
        String msg = "";
        if (remainingMs > 0) {
            msg = "- " + TimeUtils.formatDurationMs(remainingMs);
        } else {
            msg = TimeUtils.formatDurationMs(remainingMs);
        }
        totalTimeText.setText(msg);
        playerSeekBar.setProgress(currentMs);

    }

    static final int MEDIA_INFO_MSG = 8;

    // Tab ids compared by showTab and selectTabRadio; selectedTab is the tab checked when the
    // views are built.
    private int tabRelated = 0;
    private int tabInfo = 1;
    private int tabComment = 2;
    private int selectedTab = 0;

    // The change listener is attached before the initial check. This lets selectTabRadio's check
    // run onCheckedChanged, so the matching container is shown from the start.
    private void initTabs(View view) {
        relatedContainer = view.findViewById(R.id.containerRelated);
        infoContainer = view.findViewById(R.id.containerInfo);
        commentContainer = view.findViewById(R.id.containerComment);

        tabGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
        tabGroup.setOnCheckedChangeListener(this);
        selectTabRadio();
        dataLoader = new YouTubeRepository(appContext);
        initRelatedList(view);
        initInfomationTab(view);
        initCommentTab(view);
    }

    // Makes exactly one of the three containers visible. An unknown tab value leaves all three as
    // they are.
    private void showTab(int tab) {
        if (tab == tabRelated) {
            relatedContainer.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.GONE);
            commentContainer.setVisibility(View.GONE);
        } else if (tab == tabInfo) {
            relatedContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
            commentContainer.setVisibility(View.GONE);
        } else if (tab == tabComment) {
            relatedContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.GONE);
            commentContainer.setVisibility(View.VISIBLE);
        }
    }

    private void selectTabRadio() {
        if (selectedTab == tabRelated) {
            tabGroup.check(R.id.rb_related);
        } else if (selectedTab == tabInfo) {
            tabGroup.check(R.id.rb_info);
        } else if (selectedTab == tabComment) {
            tabGroup.check(R.id.rb_comment);
        }
    }

    // Ignores radio groups other than the tab group, and maps each radio button id to its tab.
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == tabGroup) {
            if (checkedId == R.id.rb_related) {
                showTab(tabRelated);
            } else if (checkedId == R.id.rb_info) {
                showTab(tabInfo);
            } else if (checkedId == R.id.rb_comment) {
                showTab(tabComment);
            }
        }
    }

    private void initRelatedList(View view) {
        relatedListView = (ListView) view.findViewById(R.id.listview_related);
        relatedProgressBar = (ProgressBar) view
                .findViewById(R.id.progressBarRelated);
        relatedAdapter = new RelatedVideoAdapter(appContext);
        relatedListView.setAdapter(relatedAdapter);
        relatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping a row broadcasts its position instead of selecting directly, so
                // eventReceiver's position branch handles it like any other selection.
                Intent intent = new Intent("action.it.com.play.this.position");
                intent.putExtra("videoPosition", position);
                appContext.sendBroadcast(intent);

            }
        });

    }

    // The progress bar stays visible while the given list is empty and hides once it has entries.
    private void setRelatedVideos(ArrayList<VideoObject> list) {
        relatedAdapter.setVideos(list);
        if (list.size() > 0) {
            relatedProgressBar.setVisibility(View.GONE);
        } else {
            relatedProgressBar.setVisibility(View.VISIBLE);
        }
    }

    // Related-list adapter over the same list the player plays from. The row index is the playlist
    // index, and selectedPosition marks the playing row, with −1 meaning none.
    public class RelatedVideoAdapter extends BaseAdapter {
        private ArrayList<VideoObject> videos;
        private int selectedPosition = -1;
        Context context;

        public RelatedVideoAdapter(Context context) {
            this.context = context;
        }

        public ArrayList<VideoObject> getVideos() {
            return videos;
        }

        public void setVideos(ArrayList<VideoObject> videos) {
            this.videos = videos;
            notifyDataSetChanged();
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        /**
         * Finds the row for a video id. It returns 0 when the id is absent, so the first row is
         * highlighted and scrolled to in that case.
         */
        public int indexOfVideo(String id) {
            if (getVideos().size() > 0) {
                for (int i = 0; i < getVideos().size(); i++) {
                    if (getVideos().get(i).getVideoId().equals(id)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        /**
         * A list that has not been set yet counts as empty.
         */
        @Override
        public int getCount() {
            return getVideos() == null ? 0 : getVideos().size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder tag and fills them from the video at this
         * position. The playing row gets the selected background. Each bind attaches a fresh
         * option listener capturing that row's video.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video_related, null);
                holder = new ViewHolder();
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.img_thumb);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.authorText = (TextView) convertView.findViewById(R.id.txt_author);
                holder.viewsText = (TextView) convertView.findViewById(R.id.txt_view);
                holder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
                holder.cacheText = (TextView) convertView.findViewById(R.id.txt_cache);
                holder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
                holder.optionButton = convertView.findViewById(R.id.btn_option);
                holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.rootItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (getVideos() != null && getVideos().size() > 0) {
                final VideoObject video = getVideos().get(position);
                holder.nameText.setText(video.getTitle());
                holder.authorText.setText(video.getAuthor());
                holder.dateText.setText(AppUtils.formatTimeAgo(video.getPublishedAt()));
                holder.viewsText.setText(AppUtils.formatCount(video.getViewCount()) + " views");
                holder.durationText.setText(TimeUtils.formatDurationSec(video.getDuration()));
                try {
                    ImageLoader.with(context).load(video.getThumbnailUrl())
                            .error(R.drawable.item_video_img_thumb)
                            .placeholder(R.drawable.item_video_img_thumb)
                            .into(holder.thumbImage);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                holder.cacheText.setText("");
                if (selectedPosition == position) {
                    holder.itemRoot.setBackgroundResource(R.drawable.psts_background_tab_selected);
                } else {
                    holder.itemRoot.setBackgroundResource(R.drawable.psts_background_tab);
                }

                holder.optionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showItemOptions(v, video);
                    }
                });
            }
            return convertView;
        }

        /**
         * Shows a half-screen-wide focusable popup under the row's option button. Sharing first
         * collapses the player so the share screen is not covered, and any choice closes the
         * popup.
         */
        private void showItemOptions(View anchor, final VideoObject video) {
            String[] options = new String[]{"Add to favorite", "Add to Playlist",
                    "Share"};
            displayMetrics = getApplicationContext().getResources()
                    .getDisplayMetrics();
            final PopupWindow popupWindow = new PopupWindow(context);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.abc_popup_background_mtrl_mult));
            popupWindow.setWidth(displayMetrics.widthPixels / 2);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            ListView options_list = new ListView(context);
            options_list.setDrawSelectorOnTop(true);
            options_list.setDivider(new ColorDrawable(
                    R.color.listview_divider));
            options_list.setDividerHeight(0);
            options_list.setAdapter(createOptionsAdapter(options));
            options_list
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    PlaylistDialogs.addToFavorite(context, video);
                                    break;
                                case 1:
                                    PlaylistDialogs.showPlaylistPicker(context, video);
                                    break;
                                case 2:
                                    playerSettings.setFloatStatus(smallMode);
                                    expanded = false;
                                    playerSettings.setColored(false);
                                    sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                                    updateLayout();
                                    AppUtils.shareVideoLink(context, video);
                                    break;
                            }
                            popupWindow.dismiss();
                        }
                    });
            popupWindow.setContentView(options_list);
            popupWindow.update();
            popupWindow.showAsDropDown(anchor, -5, 0);
        }

        /**
         * Holds a row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView thumbImage;
            TextView nameText;
            TextView authorText;
            TextView viewsText;
            TextView durationText;
            TextView cacheText;
            TextView dateText;
            View optionButton;
            RelativeLayout itemRoot;

            private ViewHolder() {
            }
        }

    }

    public int indexOfVideo(String id) {
        return relatedAdapter.indexOfVideo(id);
    }

    // Marks and scrolls to the row of the given video's id, using indexOfVideo's fallback to row 0
    // when it is not listed.
    public void highlightVideo(VideoObject video) {
        relatedAdapter.setSelectedPosition(indexOfVideo(video.getVideoId()));
        scrollToVideo(video.getVideoId());
    }

    // Posted to the list so scrolling happens after the pending layout pass for any new data.
    public void scrollToVideo(final String id) {
        relatedListView.post(new Runnable() {
            public void run() {
                int location = indexOfVideo(id);
                relatedListView.smoothScrollToPosition(location);

            }
        });
    }

    public void initInfomationTab(View view) {
        initInfoViews(view);
    }

    // Binds the details tab with both the details and its spinner hidden, then starts a first
    // details load for whatever video is current.
    private void initInfoViews(View view) {
        infoScrollView = (ScrollView) view.findViewById(R.id.scrollView);
        infoScrollView.setVisibility(View.GONE);
        videoNameText = (TextView) view.findViewById(R.id.tvNameVideo);
        viewsText = (TextView) view.findViewById(R.id.tvViews);
        likesText = (TextView) view.findViewById(R.id.tvLikes);
        dislikesText = (TextView) view.findViewById(R.id.tvDislikes);
        channelText = (TextView) view.findViewById(R.id.tvChannel);
        subscribedText = (TextView) view.findViewById(R.id.tvSubscribed);
        infoText = (TextView) view.findViewById(R.id.tvInfomation);
        categoryText = (TextView) view.findViewById(R.id.tvCategory);
        dateAddedText = (TextView) view.findViewById(R.id.tvDateAdded);
        thumbImage = (ImageView) view.findViewById(R.id.imgThumb);
        channelImage = (ImageView) view.findViewById(R.id.circularImageView);
        infoProgressBar = (ProgressBar) view
                .findViewById(R.id.progressBarInfo);
        infoProgressBar.setVisibility(View.GONE);
        loadVideoInfo();
    }

    // Loads details only for ids longer than 3 characters. The fetch runs on a WorkerThread. On
    // finish, the video is shown only if it is still the current one, so a slow fetch for an
    // earlier selection cannot overwrite newer details.
    public void loadVideoInfo() {
        if (currentVideo != null
                && currentVideo.getVideoId().length() > 3) {
            infoProgressBar.setVisibility(View.VISIBLE);
            infoScrollView.setVisibility(View.GONE);
            final VideoObject video = currentVideo;
            new WorkerThread(appContext) {

                @Override
                protected void doWork() {
                    dataLoader.fetchVideoInfo(appContext, video);
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    if (video == currentVideo) {
                        infoProgressBar.setVisibility(View.GONE);
                        showVideoInfo(currentVideo);
                    }
                }
            }.start();
        }
    }

    // Converts dates from year-month-day to day/month/year. For example, 2015-03-07 is shown as
    // 07/03/2015, since a three-letter year pattern still prints all four digits.
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyy");

    // Fills the details tab and shows it. The thumbnail URL is read from currentVideo, and the
    // rest from the argument. If the publish date does not parse, the date label is left empty.
    private void showVideoInfo(VideoObject video) {
        if (!TextUtils.isEmpty(video.getVideoId())) {
            String thumb_url = currentVideo.getThumbnailUrl();
            infoProgressBar.setVisibility(View.GONE);
            infoScrollView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(thumb_url)) {
                ImageLoader.with(appContext).load(thumb_url)
                        .placeholder(R.drawable.item_video_img_thumb)
                        .error(R.drawable.item_video_img_thumb)
                        .into(thumbImage);
            }
            if (!TextUtils.isEmpty(video.getChannelThumbnailUrl())) {
                ImageLoader.with(appContext).load(video.getChannelThumbnailUrl())
                        .placeholder(R.drawable.item_video_img_thumb)
                        .error(R.drawable.item_video_img_thumb)
                        .into(channelImage);
            }
            videoNameText.setText("" + video.getTitle());
            viewsText.setText("Views : " + AppUtils.formatCount(video.getViewCount()));
            likesText.setText("" + AppUtils.formatCount(video.getLikeCount()));
            dislikesText.setText("" + AppUtils.formatCount(video.getDislikeCount()));
            channelText.setText("" + video.getChannelTitle());
            subscribedText.setText(AppUtils.formatCount(video.getSubscriberCount()) + " subscribers");
            infoText.setText("" + video.getDescription());
            categoryText.setText("" + video.getCategory());
            String dateP = "";
            try {
                Date date = inputDateFormat.parse(video.getPublishedAt());
                dateP = outputDateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            dateAddedText.setText("" + dateP);

        }
    }

    // Starts with an empty list, sets up the recycler and its paging listener, then starts the
    // first comment load.
    public void initCommentTab(View view) {
        comments = new ArrayList<YoutubeComment>();
        initCommentList(view);
        loadComments();
    }

    private void initCommentList(View view) {
        commentAdapter = new CommentAdapter(appContext);
        commentProgressBar = (ProgressBar) view.findViewById(R.id.progressBarComment);
        noCommentText = (TextView) view.findViewById(R.id.tvNoComment);
        noCommentText.setText("");
        commentList = (RecyclerView) view.findViewById(R.id.recycler_viewComment);
        commentList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(appContext);
        commentList.setLayoutManager(llm);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) commentList.getLayoutManager();
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Asks for more comments when the last visible item is within loadMoreThreshold of
                // the end. With 20 items and item 15 visible, 20 ≤ 15 + 5 triggers it. A null
                // placeholder row is appended, and loadingMore blocks repeats until the page
                // arrives.
                if (!loadingMore && (totalItemCount <= (lastVisibleItem + loadMoreThreshold))) {
                    comments.add(null);
                    commentAdapter.notifyItemInserted(comments.size() - 1);
                    loadingMore = true;
                    loadMoreComments();

                }
            }
        });
        commentList.setAdapter(commentAdapter);
    }

    // Each new video restarts comment loading from the first page.
    public void onVideoIdChanged(String video_id) {
        loadComments();
    }

    // Clears the comment list, cancels any running comment task and loads the first page for the
    // current id on a WorkerThread. The id is read when the worker runs. The empty-state text is
    // set from the result size.
    public void loadComments() {
        comments = new ArrayList<YoutubeComment>();
        if (currentVideo != null && currentVideo.getVideoId().length() > 3) {
            commentProgressBar.setVisibility(View.VISIBLE);
            loadingMore = false;
            if (commentTask != null)
                commentTask.cancel();

            commentTask = new WorkerThread(appContext) {
                @Override
                protected void doWork() {
                    comments = dataLoader.getVideoComments(currentVideo.getVideoId(),
                            playerSettings.getYoutubeApiKey());
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    commentAdapter.setComments(comments);
                    commentProgressBar.setVisibility(View.GONE);
                    if (comments.size() > 0) {
                        noCommentText.setText("");
                    } else {
                        noCommentText.setText("No comment for this video");
                    }
                }
            };
            commentTask.start();
        }
    }

    // Both branches remove the null placeholder row added by the scroll listener. With a page size
    // of 20, paging continues only once the adapter holds at least 19 items.
    public void loadMoreComments() {
        // only page further once a full first page of comments is shown
        if (dataLoader != null && dataLoader.pageSize - 1L <= commentAdapter.getItemCount()) {
            if (commentTask != null)
                commentTask.cancel();
            commentTask = new WorkerThread(appContext) {
                private ArrayList<YoutubeComment> loadedComments = new ArrayList<YoutubeComment>();

                @Override
                protected void doWork() {
                    loadedComments = dataLoader.loadNextComments();
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    // The placeholder is removed before the new page is appended, so the loading
                    // row does not stay between old and new comments.
                    comments.remove(comments.size() - 1);
                    commentAdapter.notifyItemRemoved(comments.size());
                    commentAdapter.addComments(loadedComments);
                    loadingMore = false;
                }
            };
            commentTask.start();
        } else {
            // With fewer than a page of comments there is nothing further to load. Only the
            // placeholder is removed, and loadingMore stays set, so the scroll listener does not
            // append another one.
            comments.remove(comments.size() - 1);
            commentAdapter.notifyItemRemoved(comments.size());
        }
    }

    // The options menu reuses this one popup, and hideControls dismisses it.
    public void initPopup() {
        popupWindow = createPopup();
    }

    public PopupWindow createPopup() {
        PopupWindow popupWindow = new PopupWindow(this);
        displayMetrics = getApplicationContext().getResources()
                .getDisplayMetrics();
        popupWindow.setFocusable(true);
        popupWindow
                .setBackgroundDrawable(appContext
                        .getResources()
                        .getDrawable(
                                R.drawable.abc_popup_background_mtrl_mult));
        popupWindow.setWidth(displayMetrics.widthPixels / 2);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        return popupWindow;
    }

    // Builds a fresh black, padded 16-size TextView for each option rather than reusing
    // convertView. The item's position is stored as its tag.
    private ArrayAdapter<String> createOptionsAdapter(String[] options) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String option = getItem(position);
                TextView textView = new TextView(ServicePlayerFloatingWebView.this);
                textView.setText(option);
                textView.setTag(position);
                textView.setTextSize(16);
                textView.setPadding(20, 30, 20, 30);
                textView.setTextColor(Color.BLACK);
                return textView;
            }
        };
    }

    // Restarts the controls' auto-hide and fills the shared popup with options for the current
    // video. The popup is anchored under the more button, and sharing collapses the player first.
    private void showOptionsMenu(View v) {
        uiHandler.removeMessages(HIDE_CONTROL_MSG);
        uiHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, controlsHideDelay);
        final String[] options = new String[]{"Add to Favorite",
                "Add to Playlist", "Share Video"};
        ListView optionsList = new ListView(this);
        optionsList.setDrawSelectorOnTop(true);
        optionsList.setDivider(appContext.getResources().getDrawable(
                R.color.listview_divider));
        optionsList.setDividerHeight(0);
        optionsList.setAdapter(createOptionsAdapter(options));
        optionsList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        switch (position) {
                            case 0:
                                PlaylistDialogs.addToFavorite(appContext, currentVideo);
                                break;
                            case 1:
                                PlaylistDialogs.showPlaylistPicker(appContext, currentVideo);
                                break;
                            case 2:
                                playerSettings.setFloatStatus(smallMode);
                                expanded = false;
                                playerSettings.setColored(false);
                                sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                                updateLayout();
                                AppUtils.shareVideoLink(appContext, currentVideo);
                                break;
                        }
                        popupWindow.dismiss();
                    }
                });
        popupWindow.setContentView(optionsList);
        popupWindow.update();
        popupWindow.showAsDropDown(v, -5, 0);
    }

    public void hideNotification() {
        notificationHelper.cancel();
    }

    public void showActiveNotification() {
        notificationHelper.show(getCurrentVideo(), true);
    }

    // Nothing is shown until a video has been selected. Once the screen has been turned off during
    // playback, the active variant is used until the page next reports playing.
    public void refreshNotification() {
        if (videoLoaded) {
            if (!screenOff)
                notificationHelper.show(getCurrentVideo(), false);
            else
                showActiveNotification();
        }

    }

    // HardwareReceiver listener
    @Override
    public void onHomePressed() {

    }

    // Both branches collapse the player. When the float setting is 0 or less, the window is also
    // hidden. The running flag is set true first so resetLayout hides rather than stopping the
    // service, then it is cleared.
    @Override
    public void onRecentsPressed() {
        if (playerSettings.getFloatEnabled() <= 0) {
            playerSettings.setActivityRunning(true);
            playerSettings.setFloatStatus(smallMode);
            expanded = false;
            playerSettings.setColored(false);
            sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
            updateLayout();
            resetLayout(playerSettings.isActivityRunning());
        } else {
            playerSettings.setActivityRunning(true);
            playerSettings.setFloatStatus(smallMode);
            expanded = false;
            playerSettings.setColored(false);
            sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
            updateLayout();
        }
        playerSettings.setActivityRunning(false);
    }

    // Cycles repeat mode 0 → 1 → 2 → 0. Mode 1 replays one video in advanceToNext, and mode 2
    // wraps at the list ends in selectVideo.
    private void cycleRepeatMode() {
        if (playerSettings.getRepeat() == 2) {
            playerSettings.setRepeat(0);
        } else if (playerSettings.getRepeat() == 1) {
            playerSettings.setRepeat(2);
        } else {
            playerSettings.setRepeat(1);
        }
        updateRepeatShuffleUi();
    }

    private void toggleShuffle() {
        if (playerSettings.isRandom()) {
            playerSettings.setRandom(false);
        } else {
            playerSettings.setRandom(true);
        }
        updateRepeatShuffleUi();
    }

    // Both sets of shuffle and repeat buttons are redrawn together, so the two control layouts
    // always match the saved settings.
    private void updateRepeatShuffleUi() {
        if (playerSettings.isRandom()) {
            shuffleButton.setSelected(true);
            shuffleButton2.setSelected(true);
        } else {
            shuffleButton.setSelected(false);
            shuffleButton2.setSelected(false);
        }
        if (playerSettings.getRepeat() == 2) {
            repeatButton
                    .setBackgroundResource(R.drawable.ic_repeat_selected);
            repeatButton2
                    .setBackgroundResource(R.drawable.ic_repeat_selected);
        } else if (playerSettings.getRepeat() == 1) {
            repeatButton
                    .setBackgroundResource(R.drawable.ic_repeat_selected_one);
            repeatButton2
                    .setBackgroundResource(R.drawable.ic_repeat_selected_one);
        } else {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat);
            repeatButton2.setBackgroundResource(R.drawable.ic_repeat);
        }
    }

    // Cancels the pending close and stops the countdown. The countdown's next tick sees
    // timerActive false, sends the value once more and stops.
    public void onSleepEnd() {
        if (sleepTimer != null) {
            sleepTimer.cancel(true);
            sleepTimer = null;
            timerActive = false;
        }
    }

    // Replaces any earlier timer and countdown, then starts a new countdown from the saved sleep
    // time. The closing thread starts only for delays over 1000 ms.
    private void startSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel(true);
            sleepTimer = null;
        }
        delayHandler.removeCallbacksAndMessages(null);
        timerActive = true;
        showSleepCountdown();
        long delay = playerSettings.getTimeSleep();
        if (delay > 1000) {
            sleepTimer = new SleepTimerTask(delay);
            timerThread = new Thread(sleepTimer);
            timerThread.start();
        }
    }

    // Whole minutes, rounded down: 1800000 ms gives 30, and 119999 ms gives 1.
    public int minutesFromMillis(int millis) {
        return millis / (60 * 1000);
    }

    // Ticks every second on delayHandler, subtracting 1000 and sending the remaining time. Each
    // tick reposts itself while timerActive holds.
    private void showSleepCountdown() {
        sleepRemaining = playerSettings.getTimeSleep();
        Toast.makeText(getApplicationContext(), "The app will auto " + "close in about "
                + minutesFromMillis(sleepRemaining) + " minutes from now!", Toast.LENGTH_SHORT).show();
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                if (timerActive) {
                    sleepRemaining -= 1000;
                    sendSleepTimer(sleepRemaining);

                    delayHandler.postDelayed(this, 1000);
                } else {
                    delayHandler.removeCallbacks(this);
                    sendSleepTimer(sleepRemaining);
                }

            }
        }, 1000);
    }

    // Saves and broadcasts the remaining time only while it is positive. When it reaches 0 or
    // below, the last saved value stays as it was.
    private void sendSleepTimer(int remaining) {
        if (remaining > 0) {
            playerSettings.setTimeSleep(remaining);
            Intent intent = new Intent("action.it.com.timer.sender");
            intent.putExtra("timer", remaining);
            sendBroadcast(intent);
        }
    }

    final Handler delayHandler = new Handler();
    // Written by the sleep thread and read by countdown ticks on the main thread, hence volatile.
    private volatile boolean timerActive = false;
    int sleepRemaining = 0;

    // Sleeps for the whole delay on its own thread, then sends the notification-close broadcast,
    // which shuts the player through resetLayout. This happens only if the task was not cancelled
    // and sleep is still enabled. An interrupt ends the wait early and the same check still runs.
    class SleepTimerTask implements Runnable {
        private long delayMs;
        private volatile boolean cancelled = false;

        public SleepTimerTask(long delay) {
            this.delayMs = delay;

        }

        public void cancel(boolean cancelled) {
            this.cancelled = cancelled;

        }

        @Override
        public void run() {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (!cancelled && playerSettings.isEnableSleep()) {
                sendBroadcast(new Intent("action.it.com.notification.close"));
                playerSettings.setEnableSleep(false);
                timerActive = false;
            }
        }
    }

    // Message ids for uiHandler. The page-ready, error toast and skip cases use the plain numbers
    // 9, 6 and 4 instead.
    private static final int HIDE_CONTROL_MSG = 1;
    private static final int HIDE_LOGO_MSG = 2;

    private Random random = new Random();
    private String loadedVideoId = null;
    private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
    private int currentIndex = 0;
    // Starts as an empty VideoObject, so methods that read it before the first selection do not
    // see null.
    private VideoObject currentVideo = new VideoObject();
    private boolean hdQuality = false;
    public boolean active = false;
    // Duration in ms from the last progress report. The start value only matters for buffer
    // updates that arrive before any report.
    private int totalDuration = 1000;
    private boolean youtubeLogoVisible = false;
    private boolean controlsVisible = true;
    // Holds the service weakly, so delayed hide messages do nothing once the service is gone.
    private final Handler uiHandler = new EventHandler(this);
    // Milliseconds the controls stay up before HIDE_CONTROL_MSG hides them. Button taps use a
    // shorter 3000 ms delay.
    private int controlsHideDelay = 5000;
    // Float status values saved to settings; updateLayout writes them, and the float-show
    // broadcast compares against smallMode.
    private int smallMode = 0;
    private int fullMode = 1;
    private boolean loadingMore = false;
    // Number of rows from the end of the comment list at which the next page is requested.
    private int loadMoreThreshold = 5;
    // Set once selectVideo has loaded something and cleared by resetLayout; refreshNotification
    // shows nothing while it is false.
    private boolean videoLoaded = false;
    // Set when the screen goes off during playback and cleared when the page next reports playing.
    // It selects the active notification variant.
    private boolean screenOff = false;

    private int lastVisibleItem;
    private int totalItemCount;
    static class EventHandler extends WeakHandler<ServicePlayerFloatingWebView> {

        public EventHandler(ServicePlayerFloatingWebView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            ServicePlayerFloatingWebView player = getReference();
            if (player == null) {
                return;
            }
            // Runs on the main thread with the service resolved from the weak reference. The logo
            // case clears the flag that kept togglePlayPause from changing its visibility.
            switch (msg.what) {
                case HIDE_CONTROL_MSG: {
                    player.hideControls();
                    break;
                }
                case HIDE_LOGO_MSG:
                    player.hideYoutubeLogo();
                    player.youtubeLogoVisible = false;
                    break;
                case 9:
                    // player page is ready
                    player.blackView.setVisibility(View.GONE);
                    player.loadCurrentVideo();
                    break;
                case 4:
                    player.skipToNext();
                    break;
                case 6:
                    Toast.makeText(player.appContext, "Video error. Player will auto play next video!",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
