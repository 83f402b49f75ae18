/*
 * Runs a video player inside a window added straight to the WindowManager over other apps, as
 * either a small draggable box or an expanded full-screen view. A broadcast with a playlist and
 * position goes to playVideoAt. That records history and calls startPlayback, which plays a cached
 * file or a stream URL. If no URL is known, a worker thread fetches one and calls startPlayback
 * again. MediaPlayer callbacks update playerState and broadcast "media.ready", which the service's
 * own receiver turns into resume or pause. Settings, the playlist, the current index and the
 * MediaPlayer are shared by the UI thread and the worker threads. initialize must run before any
 * view, broadcast or player call.
 */
package com.gartevo.player3.ytubedata;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.player3.MainActivityFloating;
import com.gartevo.player3.R;
import com.gartevo.player3.drag.listview.DragSortListView;
import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.utils.HardwareReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.FloatViewManager;
import unnamed.NotificationHelper;
import unnamed.PlaylistDialogs;
import unnamed.TimeUtils;
import unnamed.VideoDownloader;
import unnamed.VideoListDialogAdapter;
import unnamed.VideoRepository;
import unnamed.WeakHandler;
import unnamed.YouTubeRepository.Quality;

/**
 * The single instance is the listener for every MediaPlayer callback, surface event, click, touch
 * and seek-bar change in the floating window, and it also receives home and recents key events
 * from HardwareReceiver.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ServicePlayerFloating extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        HardwareReceiver.HardwareListener{

    // Black cover made visible whenever a new video starts or floating mode exits.
    // scheduleProgressUpdate hides it on the first tick that finds the playback position under
    // 2000 ms.
    View overlayView;

    VideoListDialogAdapter playlistAdapter;

    // The service's own record of the MediaPlayer lifecycle. isPlayable treats PAUSED, PREPARED,
    // STARTED and LOADING_MORE as ready for start, pause and seek. LOADING_MORE is set while
    // buffering or seeking.
    public enum PlayerState {IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE}

    // A press shorter than this, from ACTION_DOWN to ACTION_UP, counts as a tap and expands the
    // small window. For example, a 150 ms press expands it and a 400 ms drag does not.
    private static int clickThresholdMs = 200;
    private long touchDownTime;
    // True while the window fills the screen, false for the small draggable box. applyLayout
    // branches on it, and the drag-to-delete broadcasts in onTouch are sent only while it is
    // false.
    private boolean isExpanded = false;
    // Floating box size in pixels, read from dimension resources by applyLayout and
    // updatePlayerSize.
    int playerWidth = 0;
    int playerHeight = 0;
    // Display size from the last applyLayout call. updatePlayerLayout also uses these as the root
    // layout's left and top margins.
    int screenHeight = 0;
    int screenWidth = 0;
    private RelativeLayout floatingLayout;
    private RelativeLayout surfaceLayout;
    private TextView titleText, currentTimeText, totalTimeText;
    private Button listButton;
    private Button nextButton, backButton, repeatButton, randomButton, playPauseButton;
    private ImageView lockButton, sleepButton,lockButtonBottom,sleepButtonBottom,addPlaylistButton;
    private ImageView youtubeLogo,backMainButton;
    private SeekBar progressSeekBar;
    private View spaceView;
    private ProgressBar loadingProgress;
    private RelativeLayout bottomLayout;
    private RelativeLayout playerRootLayout;
    private LinearLayout topLayout,topLayout2;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    // Returned from onBind; LocalBinder declares no members.
    private LocalBinder binder = new LocalBinder();
    private DragSortListView playlistView;
    // Lets onBind skip initialize when onCreate has already run it, so the window and receivers
    // are not added a second time.
    private boolean isInitialized = false;
    private VideoDownloader videoDownloader;
    private VideoRepository historyStore;
    private AppSettings settings;
    // Current stream-URL fetch thread. A new video, a new playback or cancelLoading interrupts it,
    // and its run method checks the interrupt flag after the fetch so that a stale result is
    // dropped.
    private Thread loadThread;
    private NotificationHelper notificationController;
    public SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    HardwareReceiver hardwareReceiver;
    WindowManager.LayoutParams windowParams;

    //ListVideo

    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Reorders the adapter only for a real move. It then replaces the service
                    // playlist with the adapter's list and sets currentIndex to the playing
                    // video's new position, found by id, so next and previous continue from there.
                    // For example, if the playing item at position 2 is dropped at 0, currentIndex
                    // becomes 0.
                    if (from != to) {
                        playlistAdapter.moveVideo(from, to);
                        setPlaylist(playlistAdapter.getVideos(), playlistAdapter.indexOfVideoId(getCurrentVideo().getVideoId()));
                    }
                }
            };

    // Auto-scroll speed while dragging near an edge, as a function of w.
    private DragSortListView.DragScrollProfile dragScrollProfile =
            new DragSortListView.DragScrollProfile() {
                @Override
                public float getSpeed(float w, long t) {
                    // Above 0.8 the speed jumps to item count divided by 0.001, which is 20000 for
                    // 20 items; below that it grows linearly, so w = 0.5 gives 5.
                    if (w > 0.8f) {
                        // Traverse all views in a millisecond
                        return ((float) playlistAdapter.getCount()) / 0.001f;
                    } else {
                        return 10.0f * w;
                    }
                }
            };

    // Limits the "Drag item to Change Order" toast to the first list opening in this service
    // instance.
    private boolean hasShownDragHint = false;

    // Toggled by either lock button; both lock icons are always set together from it.
    private boolean isLocked = false;
    // Set when the user starts dragging the seek bar, so onProgressChanged refreshes the time
    // labels under the finger.
    private boolean isSeeking = false;
    // Starts as null because windowParams is not built yet at field initialisation. onTouch points
    // it at windowParams on every event, so drags write into the params the window is using.
    WindowManager.LayoutParams currentWindowParams = windowParams;
    // Window position and raw finger position captured on ACTION_DOWN; moves are computed as
    // offsets from these.
    int startWindowX, startWindowY;
    float downRawX, downRawY;
    DisplayMetrics displayMetrics;
    // Set while the small window is held at the bottom drag limit; the next ACTION_UP then closes
    // floating mode.
    boolean atBottomEdge = false;

    // Handles the app's internal broadcast actions listed in registerActionReceiver, on the main
    // thread.
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // A list item was chosen elsewhere in the app. The receiver shows the window, takes
            // the "videoLists" and "videoPosition" extras, plays that item and applies the layout
            // for the current mode.
            if ("action.it.com.item.listview.clicked".equals(action)) {
                if (settings.isActivityRunning()) {
                    settings.setServices(true);
                }
                if (getAppContext() != null) {
                    floatingLayout.setVisibility(View.VISIBLE);
                    // The playlist must be set before playVideoAt, because playVideoAt indexes
                    // into videoList and wraps against its size.
                    setPlaylist(intent.<VideoObject> getParcelableArrayListExtra("videoLists"), intent.getIntExtra("videoPosition", 0));
                    playVideoAt(intent.getIntExtra("videoPosition", 0));
                    applyLayout();
                }
            } else if ("action.it.com.media.ready".equals(action)) {

                // This service sends "media.ready" itself from onMediaReady, onSeekComplete and
                // onInfo. Preparation, seek completion and buffering end therefore all pass
                // through toggleFromBroadcast, which is how playback starts after prepareAsync.
                if (getAppContext() != null) {
                    toggleFromBroadcast();
                }

            } else if ("action.it.com.update.seekbar".equals(action)) {
                // "update.seekbar" moves the secondary progress only when getDownStatus() is 1,
                // and "buffering.updated" only when it is not, so one source drives the bar at a
                // time. A percent of 0 is ignored.
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0) {
                    if (settings.getDownStatus() == 1) {
                        updateBufferProgress(percent);
                    }
                }
            }else if ("action.it.com.media.buffering.updated".equals(action)) {
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0) {
                    if (settings.getDownStatus() != 1) {
                        updateBufferProgress(percent);
                    }
                }
            }else if ("action.it.com.notification.close".equals(action)) {
                // Passing isActivityRunning() hides the window while the activity is alive;
                // otherwise exitFloatingMode releases the player and stops the service.
                exitFloatingMode(settings.isActivityRunning());
            }  else if ("action.it.com.INTENT_FLOAT_SHOW".equals(action)) {
                // Collapses only when the stored float status is above normalScreenMode, that is,
                // when the player is in fullScreenMode.
                if (settings.getFloatStatus() > normalScreenMode) {
                    hideListVideo();
                    settings.setFloatStatus(normalScreenMode);
                    isExpanded = false;
                    settings.setColored(false);
                    sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                    applyLayout();
                }
            } else if ("action.it.com.string.repond.null".equals(action)) {

            } else if ("action.it.com.download.video.success".equals(action)) {
                // The position is read first because startPlayback releases the current player,
                // and getCurrentPosition returns 0 once mediaPlayer is null.
                int position = getCurrentPosition();
                String urlLocal = intent.getStringExtra("urlLocal");
                currentVideo.setLocalPath(urlLocal);
                startPlayback();
                seekTo(position);
                isLocalPlayback = true;
            } else if (action.equals("a.action.it.com.sleep.end")) {
                cancelSleepTimer();
            } else if (action.equals("action.it.com.change.statusbar.timer.start")) {
                startSleepTimer();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

            }else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // ACTION_SCREEN_OFF may pause playback; see onScreenOff.
                onScreenOff();
            }else if ("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                // The floating-size setting changed; applyLayout rereads it through
                // updatePlayerSize.
                applyLayout();
            }

        }
    };
    // Keeps a second "Oops" dialog from being stacked while one is open; both dialog buttons clear
    // it.
    private boolean isOopsDialogShown = false;
    // Values written through settings.setFloatStatus: 0 for the small box, 1 for expanded.
    private int normalScreenMode = 0;
    private int fullScreenMode = 1;

    // The playlist being played. setPlaylist replaces the reference, and dropListener keeps it in
    // the adapter's order.
    private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
    // Index of currentVideo in videoList. playVideoAt wraps it at both ends.
    private int currentIndex = 0;
    // Starts as END; playVideoAt moves it to IDLE and the MediaPlayer callbacks carry it forward.
    private PlayerState playerState = PlayerState.END;
    // Quality whose URL resolveStreamUrl tries first; it is rewritten when that URL is empty.
    private Quality videoQuality = Quality.High;
    private Random random = new Random();
    private VideoObject currentVideo = new VideoObject();

    String currentUrl = "";
    // 1 selects the high-quality URL in resolveStreamUrl, loadVideo and loadVideoWithRetry; any
    // other value selects the low-quality URL. playVideoAt forces 1 for cached files.
    private int qualityMode = 1;
    // Video whose URL fetch failed; it is stored before the "string.repond.null" broadcast is
    // sent.
    private VideoObject pendingVideo = new VideoObject();
    // Counts refetches in loadVideoWithRetry. playVideoAt resets it, as does the feedback path
    // after the limit.
    int retryCount = 0;

    // Created on the thread that builds the service, so the progress ticks run on that looper.
    private Handler progressHandler = new Handler();
    private boolean isProgressUpdating = false;
    // Last position in ms, kept so onMediaReady can seek back after preparation. playVideoAt sets
    // it to 0.
    private int savedPosition = 0;
    // Set when the current video plays from a downloaded or cached file rather than a stream.
    private boolean isLocalPlayback = false;

    // Monitor that notifySeekWaiters calls notifyAll on after a seek or the end of buffering.
    private Object seekLock = new Object();
    int seekCount = 0;

    public boolean isForeground = false;
    // Duration used to scale buffer percent into seek-bar units. It is 1000 until resumePlayback
    // stores the real duration.
    private int mediaDuration = 1000;
    // Whether the top and bottom control bars are shown; a landscape tap toggles them.
    private boolean isControlsVisible = true;
    // True during the 4-second logo display after a video starts, so togglePlayPause leaves the
    // logo alone.
    private boolean isLogoTimerActive = false;

    // Binding also initializes, in case onBind runs on an instance that has not been initialized.
    @Override
    public IBinder onBind(Intent intent) {

        if (!isInitialized) {
            initialize();
        }

        return binder;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }


    // Order matters: settings must exist before the views are built, and the receiver is
    // registered last so that incoming broadcasts find views and settings ready.
    private void initialize() {
        createManagers();

        setupFloatingWindow();
        registerActionReceiver();
        isInitialized = true;
    }

    // Creates the helpers every other method reads through fields: notification, settings, history
    // store and hardware key receiver.
    private void createManagers() {

        notificationController = new NotificationHelper(this);
        settings = new AppSettings(this);
        historyStore =new VideoRepository(this);

        initHardwareReceiver();
    }

    // The null check registers the receiver once; onDestroy unregisters it and clears the field.
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    // Changes the shared windowParams and pushes them to the WindowManager. floatingLayout must
    // already be added by setupFloatingWindow.
    private void setWindowSize(int width, int height) {
        windowParams.width = width;
        windowParams.height = height;
        windowManager.updateViewLayout(floatingLayout, windowParams);
    }

    // Builds the overlay window and inflates the player into it.
    private void setupFloatingWindow() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        // TYPE_PHONE puts the view above other apps. NOT_FOCUSABLE leaves key input with the app
        // below, NOT_TOUCH_MODAL passes touches outside the window through, and SHOW_WHEN_LOCKED
        // keeps it over the lock screen.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Inflated with no parent because the root is attached directly to the WindowManager, not
        // to a view group.
        floatingLayout = (RelativeLayout) inflater.inflate(R.layout.view_floating_activity, null);

        playerRootLayout = (RelativeLayout) floatingLayout.findViewById(R.id.layout_root_player);
        // Added hidden; the listview-clicked broadcast makes it visible once a video is chosen.
        floatingLayout.setVisibility(View.GONE);
        windowManager.addView(floatingLayout, windowParams);
        bindViews(floatingLayout);


    }

    // Finds every control, routes clicks through onClick, and sets up the drag-sortable playlist.
    private void bindViews(View view) {
        overlayView = view.findViewById(R.id.view_black);
        surfaceLayout = (RelativeLayout) view.findViewById(R.id.layout_surface);
        spaceView=view.findViewById(R.id.view_space);
        titleText = (TextView) view.findViewById(R.id.txtTitle);
        youtubeLogo = (ImageView) view.findViewById(R.id.img_youtube_logo);
        spaceView.setVisibility(View.GONE);

        surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(this);
        surfaceView.setOnClickListener(this);


        loadingProgress = (ProgressBar) view.findViewById(R.id.pbLoading);
        loadingProgress.setVisibility(View.GONE);
        progressSeekBar = (SeekBar) view.findViewById(R.id.sbPlayer);
        progressSeekBar.setOnSeekBarChangeListener(this);

        progressSeekBar.setSecondaryProgress(0);
        currentTimeText = (TextView) view.findViewById(R.id.tvCurrentTime);
        totalTimeText = (TextView) view.findViewById(R.id.tvTotalTime);
        currentTimeText.setText("00:00");
        totalTimeText.setText("00:00");


        nextButton = (Button) view.findViewById(R.id.btNext);
        backButton = (Button) view.findViewById(R.id.btBack);
        playPauseButton = (Button) view.findViewById(R.id.btPlayPause);
        repeatButton = (Button) view.findViewById(R.id.btRepeat);
        randomButton = (Button) view.findViewById(R.id.btRandom);
        lockButton = (ImageView) view.findViewById(R.id.btn_lock);
        lockButtonBottom = (ImageView) view.findViewById(R.id.btn_lock2);
        sleepButtonBottom = (ImageView) view.findViewById(R.id.btn_sleep2);
        sleepButton = (ImageView) view.findViewById(R.id.btn_sleep);
        addPlaylistButton = (ImageView) view.findViewById(R.id.btn_add_playlist);
        listButton = (Button) view.findViewById(R.id.btListVideo);
        backMainButton = (ImageView) view.findViewById(R.id.btBackMain);
        topLayout2=(LinearLayout)view.findViewById(R.id.layout_top2);

        backMainButton.setVisibility(View.VISIBLE);
        backMainButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        lockButtonBottom.setOnClickListener(this);
        sleepButtonBottom.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        addPlaylistButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        youtubeLogo.setOnClickListener(this);



        bottomLayout = (RelativeLayout) view.findViewById(R.id.layout_bottom);
        topLayout = (LinearLayout) view.findViewById(R.id.layout_top);

        // Called while the size and screen fields are still 0, so the root starts with zero size
        // and margins until applyLayout sets real values.
        updatePlayerLayout(view);

        // Long-press starts a drag; dropListener applies the result and dragScrollProfile controls
        // edge scrolling.
        playlistView = (DragSortListView) view.findViewById(R.id.lvListVideos);
        FloatViewManager floatViewManager = new FloatViewManager(playlistView);
        floatViewManager.setSortEnabled(true);
        floatViewManager.setDragInitMode(FloatViewManager.ON_LONG_PRESS);
        playlistView.setDragEnabled(true);


        playlistView.setFloatViewManager(floatViewManager);
        playlistView.setOnTouchListener(floatViewManager);
        playlistView.setDropListener(dropListener);
        playlistView.setDragScrollProfile(dragScrollProfile);

        playlistAdapter = new VideoListDialogAdapter(getAppContext());

        playlistView.setAdapter(playlistAdapter);
        // The tapped position indexes videoList directly, which relies on the adapter order
        // matching the playlist.
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View view, int position, long id) {
                playVideoAt(position);
            }
        });

        playlistView.setVisibility(View.GONE);
    }

    // Each time it opens, the list is refilled from the current playlist and the playing video is
    // highlighted by id.
    private void toggleListVideo() {
        if (playlistView.getVisibility() == View.GONE) {
            playlistView.setVisibility(View.VISIBLE);
            listButton.setSelected(true);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_to_left);
            animation.setDuration(300);
            playlistView.setAnimation(animation);
            playlistView.animate();
            animation.start();
            if (getPlaylist().size() > 0) {
                playlistAdapter.setVideos(getPlaylist());
                playlistAdapter.setHighlightedId(getCurrentVideo().getVideoId());
            }
        } else {
            hideListVideo();
        }
    }

    // Does nothing when the list is already hidden, so callers can invoke it unconditionally.
    private void hideListVideo() {
        if (playlistView.getVisibility() == View.VISIBLE) {
            listButton.setSelected(false);
            playlistView.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left_to_right);
            animation.setDuration(300);
            playlistView.setAnimation(animation);
            playlistView.animate();
            animation.start();

        }
    }

    // Sizes the player root from playerWidth and playerHeight, using screenWidth and screenHeight
    // as left and top margins.
    private void updatePlayerLayout(View view) {
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) playerRootLayout.getLayoutParams();
        rootParams.height = playerHeight;
        rootParams.width = playerWidth;
        rootParams.setMargins(screenWidth, screenHeight, 0, 0);
        playerRootLayout.setLayoutParams(rootParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    // Starts the activity only if settings say it is not already running. NEW_TASK is required
    // when starting an activity from a service context.
    private void openMainActivity() {
        if (!settings.isActivityRunning()) {
            Intent intent = new Intent(getApplicationContext(), MainActivityFloating.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    // Single dispatcher for every control; the surface view also has this listener, but no case
    // matches its id.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The logo collapses the player to the small box and then opens the current video
            // through the vnd.youtube: URI.
            case R.id.img_youtube_logo:
                hideListVideo();
                settings.setFloatStatus(normalScreenMode);
                settings.setColored(false);
                isExpanded = false;
                applyLayout();
                openYoutubeVideo();
                break;
            case R.id.btBackMain:
                hideListVideo();
                settings.setFloatStatus(normalScreenMode);
                settings.setColored(false);
                sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                isExpanded = false;
                applyLayout();
                break;

            case R.id.btListVideo:
                toggleListVideo();
                // Cancels any pending auto-hide so the controls stay visible while the list is
                // open.
                autoHideHandler.removeMessages(HIDE_CONTROL_MSG);
                if (!hasShownDragHint) {
                    AppUtils.showToast(getAppContext(), "Drag item to Change Order");
                    hasShownDragHint = true;
                }

                break;
            case R.id.btn_lock:
            case R.id.btn_lock2:
                // The lock request is broadcast first, then the local flag and both lock icons
                // flip together.
                sendBroadcast(new Intent("action.it.com.INTENT_LOCK_SCREEN"));
                if (!isLocked) {
                    isLocked = true;
                    lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
                    lockButtonBottom.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
                } else {
                    isLocked = false;
                    lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
                    lockButtonBottom.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
                }
                break;
            case R.id.btn_add_playlist:
                hideListVideo();
                PlaylistDialogs.showPlaylistPicker(getApplicationContext(), currentVideo);

                break;

            case R.id.btn_sleep:
            case R.id.btn_sleep2:
                // Asks another component to show the sleep dialog; the timer itself starts later
                // through the "change.statusbar.timer.start" broadcast.
                sendBroadcast(new Intent("action.it.com.timer.showdialog.sleep"));
                break;
            case R.id.btRandom:
                toggleRandom();
                break;
            case R.id.btBack:
                playPrevious();
                break;
            case R.id.btPlayPause:
                togglePlayPause();
                break;
            case R.id.btNext:
                playNext();
                break;
            case R.id.btRepeat:
                toggleRepeatMode();
                break;

        }
    }

    // Does nothing for an empty playlist. The video id goes in both the vnd.youtube: URI and a
    // "VIDEO_ID" extra, and NEW_TASK is needed from a service.
    private void openYoutubeVideo() {
        if (videoList.size() > 0) {
            String videoId = getCurrentVideo().getVideoId();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            intent.putExtra("VIDEO_ID", videoId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    // Cycles 0 → 1 → 2 → 0. In onCompletion, 1 replays the current video, 2 keeps advancing past
    // the last item, and 0 stops at the end unless random is on.
    private void toggleRepeatMode() {
        if (settings.getRepeat() == 2) {
            settings.setRepeat(0);
        } else if (settings.getRepeat() == 1) {
            settings.setRepeat(2);
        } else {
            settings.setRepeat(1);
        }
        updateControlButtons();
    }


    // Flips random mode; playNextVideo and playPreviousVideo then pick a random index.
    private void toggleRandom() {

        if (settings.isRandom()) {
            settings.setRandom(false);
        } else {
            settings.setRandom(true);
        }
        updateControlButtons();
    }

    // Redraws the random and repeat buttons from settings; called after either mode changes.
    private void updateControlButtons() {
        if (settings.isRandom()) {
            randomButton.setSelected(true);
        } else {
            randomButton.setSelected(false);
        }

        if (settings.getRepeat() == 2) {
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_focus);
        } else {
            if (settings.getRepeat() == 1) {
                repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_focus);
            } else {
                repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
            }
        }
    }

    private void playPrevious() {
        playPreviousVideo();
    }

    private void playNext() {
        playNextVideo();
    }

    // Only refreshes the labels during a user drag. The timed progress loop updates them through
    // updateProgressBar instead.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isSeeking) {
            updateTimeLabels(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
    }

    // Seeks to the released position and shows the spinner. The seek ends in onSeekComplete, whose
    // "media.ready" broadcast leads to resumePlayback, which hides the spinner.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateTimeLabels(seekBar.getProgress());
        seekTo(seekBar.getProgress());
        progressSeekBar.setProgress(seekBar.getProgress());
        loadingProgress.setVisibility(View.VISIBLE);
    }

    // Shows the elapsed time and the time left. For a duration of 180000 and progress of 60000,
    // the right label is "- " plus the formatted 120000. When getDuration returns -1, the left
    // time is negative and has no dash.
    private void updateTimeLabels(int progress) {
        currentTimeText.setText(TimeUtils.formatDurationMs(progress));
        int leftTime = getDuration() - progress;
        String remainingTimeText = "";
        if (leftTime > 0) {
            remainingTimeText = "- " + TimeUtils.formatDurationMs(leftTime);
        } else {
            remainingTimeText = TimeUtils.formatDurationMs(leftTime);
        }
        totalTimeText.setText(remainingTimeText);
    }


    // Drags the window, detects taps and drives the drag-to-delete broadcasts. Returning false
    // lets the view go on handling the event.
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Re-read on each event because applyLayout and exitFloatingMode update the same
        // windowParams.
        currentWindowParams = windowParams;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press start time is kept for the tap test on ACTION_UP.
                touchDownTime = System.currentTimeMillis();
                if (!isExpanded) {
                    // In the small box only, asks another component to show the delete target
                    // while the finger is down.
                    sendBroadcast(new Intent("action.it.com.show.delete.fl"));
                }
                startWindowX = currentWindowParams.x;
                startWindowY = currentWindowParams.y;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!isExpanded) {
                    sendBroadcast(new Intent("action.it.com.hidden.delete.fl"));
                    // Released at the bottom edge, so floating mode is closed just as a
                    // notification close would do.
                    if (atBottomEdge) {
                        exitFloatingMode(settings.isActivityRunning());
                        atBottomEdge = false;
                    }

                }
                // A short press on the small box expands it, recolours the status bar and brings
                // up the main activity.
                long clickDurationMs = System.currentTimeMillis() - touchDownTime;
                if (!isExpanded && clickDurationMs < clickThresholdMs) {
                    isExpanded = true;
                    settings.setColored(true);
                    sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
                    applyLayout();
                    openMainActivity();
                }
                // In landscape, a tap also toggles the control bars.
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    if (!isControlsVisible) {
                        showControlsAnimated();
                    } else {
                        hideControls();
                    }
                }


                break;
            case MotionEvent.ACTION_MOVE:
                // The new position is the start position plus finger travel. For example, a start
                // y of 100, a down rawY of 500 and a current rawY of 620 give y = 220.
                currentWindowParams.x = startWindowX + (int) (event.getRawX() - downRawX);
                currentWindowParams.y = startWindowY + (int) (event.getRawY() - downRawY);

                // The window is updated before the clamp below, so a clamped y only takes effect
                // on the next move event.
                windowManager.updateViewLayout(floatingLayout, currentWindowParams);

                // Half the screen height minus half the view height is the y offset at which a
                // centred window's bottom reaches the screen bottom. For example, a 1920 px screen
                // and a 300 px view give 810.
                final int bottomLimitY = displayMetrics.heightPixels / 2 - view.getHeight() / 2;

                if (currentWindowParams.y >= bottomLimitY) {
                    currentWindowParams.y = bottomLimitY;

                    if (!isExpanded) {
                        sendBroadcast(new Intent("action.it.com.move.to.fl"));
                        atBottomEdge = true;
                    }
                } else {
                    // The 5 px band means the delete target is released only once the window moves
                    // clearly above the limit. With a limit of 810, y must drop below 805.
                    if (currentWindowParams.y < (bottomLimitY - 5)) {
                        if (!isExpanded) {
                            sendBroadcast(new Intent("action.it.com.remove.to.fl"));
                            atBottomEdge = false;
                        }
                    }
                }


                break;
            default:
                break;
        }
        return false;
    }

    // Stops loading and the notification, and moves the window back to the screen centre at 0,0 so
    // the next showing starts there.
    private void exitFloatingMode(boolean isServiceRunning) {
        overlayView.setVisibility(View.VISIBLE);
        isVideoLoaded = false;
        cancelLoading();
        hideNotification();
        windowParams.gravity = Gravity.CENTER;
        windowParams.x = 0;
        windowParams.y = 0;
        windowManager.updateViewLayout(floatingLayout, windowParams);
        settings.setColored(false);

        // true hides the window but keeps the service; false releases the player and stops the
        // service. Both paths clear the services flag.
        if (isServiceRunning) {
            floatingLayout.setVisibility(View.GONE);
        } else {
            stopPlaybackService();
        }
        settings.setServices(false);

    }

    // Rotation changes the display size and the layout branch, so the layout is rebuilt once the
    // views exist.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isInitialized) {
            applyLayout();
        }
    }

    // Tells other components whether the player is currently expanded.
    private void sendScreenState(boolean isScreen) {
        final Intent intent = new Intent("action.it.com.is.screen");
        intent.putExtra("isScreen", isScreen);
        sendBroadcast(intent);
    }

    // Recomputes the layout from the current display metrics, the orientation and isExpanded, and
    // sizes the window to match.
    private void applyLayout() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) playerRootLayout
                .getLayoutParams();

        playerWidth = this.getResources().getDimensionPixelSize(
                R.dimen.floating_drag_width);
        playerHeight = this.getResources().getDimensionPixelSize(
                R.dimen.floating_drag_height);

        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;


        // Broadcasts isExpanded on every layout pass, before any sizing is done.
        sendScreenState(isExpanded);

        // Expanded landscape: the window covers the whole display, the bottom bar shows its lock
        // and sleep buttons, the list button is hidden, and the controls auto-hide after 5 s.
        if (isExpanded) {
            try {
                rootParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rootParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                rootParams.setMargins(0, 0, 0, 0);
                settings.setFloatStatus(fullScreenMode);
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setWindowSize(screenWidth, screenHeight);
                    bottomLayout.setVisibility(View.VISIBLE);
                    sleepButtonBottom.setVisibility(View.VISIBLE);
                    lockButtonBottom.setVisibility(View.VISIBLE);
                    listButton.setVisibility(View.GONE);
                    autoHideHandler.removeMessages(HIDE_CONTROL_MSG);
                    autoHideHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, 5000);
                    spaceView.setVisibility(View.GONE);
                    topLayout2.setVisibility(View.GONE);

                    ViewGroup.LayoutParams params = surfaceLayout.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    surfaceLayout.setLayoutParams(params);


                } else {
                    // Expanded portrait: the window is the screen minus the status bar, the
                    // controls stay visible, and the surface height comes from
                    // AppUtils.scaleFromReference applied to the screen width.
                    sleepButtonBottom.setVisibility(View.GONE);
                    listButton.setVisibility(View.VISIBLE);
                    lockButtonBottom.setVisibility(View.GONE);
                    showControls();

                    setWindowSize(screenWidth,
                            (screenHeight - AppUtils.getStatusBarHeight(getAppContext())));
                    topLayout2.setVisibility(View.VISIBLE);
                    spaceView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = surfaceLayout.getLayoutParams();
                    params.height = AppUtils.scaleFromReference(screenWidth);
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    surfaceLayout.setLayoutParams(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Small box: the window wraps its content, the control bars and spacer are hidden, and
            // the root takes the size chosen by the floating-size setting.
            settings.setFloatStatus(normalScreenMode);

            setWindowSize(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            spaceView.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = surfaceLayout.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceLayout.setLayoutParams(params);
            // Must run before the new LayoutParams is built, since that reads playerWidth and
            // playerHeight.
            updatePlayerSize();
            RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(playerWidth, playerHeight);
            playerRootLayout.setLayoutParams(lpView);


        }
    }

    // Maps floating size 0 to small, 1 to default, 2 to medium and 3 to large dimensions. Any
    // other value keeps the default size that applyLayout read just before.
    private void updatePlayerSize() {

        if (settings.getFloatingSize() == 0) {
            playerWidth = this.getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_width_small);
            playerHeight = this.getResources().getDimensionPixelSize(
                    R.dimen.floating_drag_height_small);
        } else {
            if (settings.getFloatingSize() == 1) {
                playerWidth = this.getResources().getDimensionPixelSize(
                        R.dimen.floating_drag_width);
                playerHeight = this.getResources().getDimensionPixelSize(
                        R.dimen.floating_drag_height);
            } else {
                if (settings.getFloatingSize() == 2) {
                    playerWidth = this.getResources().getDimensionPixelSize(
                            R.dimen.floating_drag_width_medium);
                    playerHeight = this.getResources().getDimensionPixelSize(
                            R.dimen.floating_drag_height_medium);
                } else {
                    if (settings.getFloatingSize() == 3) {
                        playerWidth = this.getResources().getDimensionPixelSize(
                                R.dimen.floating_drag_width_large);
                        playerHeight = this.getResources().getDimensionPixelSize(
                                R.dimen.floating_drag_height_large);
                    }
                }
            }
        }
    }

    // Skipped for good once "Don't show again" sets the screen-off flag in settings. The
    // isOopsDialogShown flag prevents stacking.
    private void showOopsDialog() {
        if (settings.isScreenOff()) {
            return;
        }
        if (!isOopsDialogShown) {
            isOopsDialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(ServicePlayerFloating.this, R.style.AppTheme_MaterialDialogTheme);
            builder.setTitle("Oops");
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.oops_message));
            builder.setNegativeButton("Don't show again",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            settings.setScreenOff(true);
                            isOopsDialogShown = false;

                        }
                    });
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isOopsDialogShown = false;
                        }
                    });
            AlertDialog dialog = builder.create();
            // A service has no activity window, so the dialog is given a system window type to be
            // shown over other apps.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            dialog.show();

        }
    }

    // Set when the screen turning off paused playback. It makes updateNotification use the other
    // notification variant until play() clears it.
    private boolean isPausedByScreenOff=false;
    // Acts only when getHdEnabled() is 0 or less and the player is playable: it warns, pauses and
    // refreshes the notification.
    private void onScreenOff() {
        if (settings.getHdEnabled() <= 0) {
            if (isPlayable()) {
                isPausedByScreenOff=true;
                showOopsDialog();
                pausePlayback();
                updateNotification();

            }

        }
    }


    // Every action tested in actionReceiver must be added here to be received. Registration goes
    // through AppUtils, and onDestroy unregisters the same receiver.
    public void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.com.item.listview.clicked");
        intentFilter.addAction("action.it.com.media.ready");
        intentFilter.addAction("action.it.com.update.seekbar");
        intentFilter.addAction("action.it.com.media.buffering.updated");
        intentFilter.addAction("action.it.com.change.view");
        intentFilter.addAction("action.it.com.INTENT_FLOAT_SHOW");
        intentFilter.addAction("action.it.com.notification.close");
        intentFilter.addAction("action.it.com.media.buffering.updated");
        intentFilter.addAction("action.it.com.download.video.success");
        intentFilter.addAction("action.it.com.string.repond.null");
        intentFilter.addAction("a.action.it.com.sleep.end");
        intentFilter.addAction("action.it.com.change.statusbar.timer.start");
        intentFilter.addAction("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        AppUtils.registerInternalReceiver(this, actionReceiver, intentFilter);
    }

    // Teardown order: exitFloatingMode releases the player, the receiver is unregistered, the
    // window view is removed, ServiceFloating is stopped, pending sleep countdown posts are
    // dropped, and the hardware receiver is released.
    @Override
    public void onDestroy() {
        super.onDestroy();
        exitFloatingMode(false);
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The view was added in setupFloatingWindow and has to be removed from the WindowManager
        // explicitly.
        if (floatingLayout != null) {
            windowManager.removeView(floatingLayout);
        }

        stopService(new Intent(this, ServiceFloating.class));
        settings.setServices(false);
        sleepTimerHandler.removeCallbacksAndMessages(null);
        hardwareReceiver.unregister();
        hardwareReceiver = null;
    }

    // Changes only the index; the playing video stays the same until playVideoAt is called.
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    // Releases the player before stopSelf so playback does not outlive the service.
    public void stopPlaybackService() {
        releasePlayer();
        stopSelf();
    }

    // Stops playback, clears the downloader's downloading flag and interrupts any URL fetch in
    // progress.
    public void cancelLoading() {
        releasePlayer();
        videoDownloader = VideoDownloader.getInstance(getApplicationContext());
        videoDownloader.setDownloading(false);
        if (loadThread != null) {
            loadThread.interrupt();
        }

    }

    // Replaces any previous player with a new one wired to this service's callbacks, picks a data
    // source and starts prepareAsync. onPrepared continues the sequence.
    private void startPlayback() {

        if (loadThread != null) {
            loadThread.interrupt();
        }

        releasePlayer();
        if (currentVideo != null) {

            // A video with no id goes down the error path with extra 0, which sends a feedback
            // broadcast, and a toast is shown.
            if (TextUtils.isEmpty(currentVideo.getVideoId())) {
                onError(mediaPlayer, 0, 0);
                Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.", Toast.LENGTH_SHORT).show();
            } else {

                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);
                mediaPlayer = new MediaPlayer();

                playerState = PlayerState.IDLE;

                // Looping is used only for repeat-one without random. A looping MediaPlayer does
                // not call onCompletion, so the track restarts without rebuilding the player.
                if (settings.getRepeat() == 1 && !settings.isRandom()) {
                    mediaPlayer.setLooping(true);
                } else {
                    mediaPlayer.setLooping(false);
                }

                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                // If the surface is not created yet, surfaceCreated attaches the display later.
                if (surfaceHolder != null) {
                    try {
                        mediaPlayer.setDisplay(surfaceHolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    String urlLocal = currentVideo.getLocalPath();

                    // With downloads on, a file under "/PlayCacher/" that exists is played
                    // directly. Otherwise a known stream URL is used. If there is none, loadVideo
                    // fetches URLs on a thread and calls startPlayback again.
                    if (settings.getDownStatus() > 0) {
                        if (urlLocal.contains("/PlayCacher/") && fileExists(urlLocal)) {
                            mediaPlayer.setDataSource(urlLocal);
                            mediaPlayer.prepareAsync();
                        } else {
                            String url = resolveStreamUrl();

                            if (TextUtils.isEmpty(url)) {
                                loadVideo(currentVideo);
                            } else {
                                mediaPlayer.setDataSource(this, Uri.parse(url));
                                mediaPlayer.prepareAsync();
                            }

                        }
                    } else {


                        String url = resolveStreamUrl();

                        if (TextUtils.isEmpty(url)) {
                            loadVideo(currentVideo);
                        } else {
                            mediaPlayer.setDataSource(this, Uri.parse(url));
                            mediaPlayer.prepareAsync();

                        }

                    }



                    // Sent on every path, including the fetch path, so listeners show a loading
                    // state until "media.ready".
                    sendBroadcast(new Intent("action.it.com.media.waiting.for.loading"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Used to confirm that a cached path still exists on disk before playing it.
    public boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    // Returns the URL for the current videoQuality. If that is empty, it chooses by qualityMode
    // and records the chosen quality. Returns "" when nothing is available, which sends
    // startPlayback to loadVideo.
    private String resolveStreamUrl() {

        String url = "";

        VideoObject info = getCurrentVideo();
        if (info != null) {
            url = getUrlForQuality(videoQuality);
            if (TextUtils.isEmpty(url)) {
                if (getQualityMode() == 1) {
                    if (TextUtils.isEmpty(info.getHighQualityUrl())) {
                        url = info.getLowQualityUrl();
                    } else {
                        url = info.getHighQualityUrl();
                    }
                    videoQuality = Quality.High;
                    setVideoQuality(Quality.High);
                } else {
                    if (TextUtils.isEmpty(info.getHighQualityUrl())) {
                        url = info.getLowQualityUrl();
                    } else {
                        url = info.getLowQualityUrl();
                    }
                    videoQuality = Quality.Low;
                    setVideoQuality(Quality.Low);
                }

            }
        }
        return url;
    }

    // Switches on the videoQuality field: High reads the high-quality URL, while Medium and Low
    // both read the low-quality URL.
    private String getUrlForQuality(Quality quality) {
        String videoUrl = "";
        VideoObject info = getCurrentVideo();
        switch (videoQuality) {
            case High:

                videoUrl = info.getHighQualityUrl();
                break;
            case Medium:

                videoUrl = info.getLowQualityUrl();
                break;
            case Low:

                videoUrl = info.getLowQualityUrl();
                break;
        }
        return videoUrl;
    }

    // Fetches stream URLs for the video on a new thread and then restarts playback or retries.
    private void loadVideo(final VideoObject video) {
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean isLoadSuccess = AppUtils.fetchStreamUrls(getApplicationContext(), video);
                // A newer video or playback interrupted this thread during the fetch, so its
                // result is discarded.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (isLoadSuccess) {


                    // Clears the field so that later interrupt calls do not target a finished
                    // thread.
                    if (loadThread != null && !loadThread.isInterrupted()) {
                        loadThread = null;
                    }

                    // A fetched URL must contain "signature" to be played; otherwise it is
                    // refetched through loadVideoWithRetry. After a successful start, the video is
                    // also downloaded when getDownStatus() is 1.
                    if (getQualityMode() == 1) {
                        if (!video.getHighQualityUrl().contains("signature")) {
                            loadVideoWithRetry(video);
                        } else {
                            startPlayback();
                            if (settings.getDownStatus() == 1) {
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startDownload(video);
                            }
                        }
                    } else {
                        if (!video.getLowQualityUrl().contains("signature")) {
                            loadVideoWithRetry(video);
                        } else {
                            startPlayback();
                            if (settings.getDownStatus() == 1) {
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startDownload(video);
                            }
                        }

                    }
                } else {
                    // On a failed fetch, the code retries only when a network is connected;
                    // offline, it stores the video as pending and broadcasts "string.repond.null".
                    if (loadThread != null && !loadThread.isInterrupted()) {
                        loadThread = null;
                    }

                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        loadVideoWithRetry(video);

                    } else {
                        setPendingVideo(video);
                        sendBroadcast(new Intent("action.it.com.string.repond.null"));
                    }
                }
            }
        });
        loadThread.start();
    }

    // Keeps the video whose URLs could not be fetched.
    public void setPendingVideo(VideoObject video) {
        pendingVideo = video;
    }

    // Refetches URLs with fetchStreamUrlsAgain after stopping the player and the downloader.
    private void loadVideoWithRetry(final VideoObject curStreamingVideo) {
        releasePlayer();
        videoDownloader = VideoDownloader.getInstance(getApplicationContext());
        videoDownloader.setDownloading(false);
        // The old URLs are cleared so that resolveStreamUrl cannot reuse them while the refetch
        // runs.
        curStreamingVideo.setHighQualityUrl("");
        curStreamingVideo.setLowQualityUrl("");
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {


                boolean isLoadSuccess = AppUtils.fetchStreamUrlsAgain(getApplicationContext(), curStreamingVideo);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }


                if (isLoadSuccess) {


                    if (loadThread != null && !loadThread.isInterrupted()) {

                        loadThread = null;
                    }
                    if (getQualityMode() == 1) {
                        if (!curStreamingVideo.getHighQualityUrl().contains("signature")) {
                            // Counts up across recursive refetches. The call from loadVideo starts
                            // at 0, so the feedback broadcast goes out when the fourth refetch in
                            // a row still lacks "signature", and the count returns to 0.
                            retryCount++;
                            if (retryCount <= 3) {
                                loadVideoWithRetry(curStreamingVideo);
                            } else {
                                sendBroadcast(new Intent("action.it.com.send.feedback"));
                                retryCount = 0;
                            }
                        } else {
                            startPlayback();
                            if (settings.getDownStatus() == 1) {
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startDownload(curStreamingVideo);
                            }
                        }
                    } else {
                        if (!curStreamingVideo.getLowQualityUrl().contains("signature")) {
                            retryCount++;
                            if (retryCount <= 3) {
                                loadVideoWithRetry(curStreamingVideo);
                            } else {
                                sendBroadcast(new Intent("action.it.com.send.feedback"));
                                retryCount = 0;
                            }
                        } else {
                            startPlayback();
                            if (settings.getDownStatus() == 1) {
                                videoDownloader = VideoDownloader.getInstance(getApplicationContext());
                                videoDownloader.startDownload(curStreamingVideo);

                            }

                        }

                    }

                } else {
                    if (loadThread != null && !loadThread.isInterrupted()) {
                        loadThread = null;
                    }
                    // Unlike loadVideo, a failed refetch does not check the network; it goes
                    // straight to the pending video and the broadcast.
                    setPendingVideo(curStreamingVideo);
                    sendBroadcast(new Intent("action.it.com.string.repond.null"));

                }
            }
        });
        loadThread.start();
    }

    // Posts a one-shot tick 1 s ahead. While the player is STARTED or LOADING_MORE and updates are
    // on, each tick posts the next one and refreshes the bar; otherwise the chain ends until
    // startProgressUpdates runs again.
    private void scheduleProgressUpdate() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getPlayerState() == PlayerState.STARTED || getPlayerState() == PlayerState.LOADING_MORE) {
                    if (isProgressUpdating) {
                        savedPosition = getCurrentPosition();
                        // The black cover is removed once a tick sees the first 2 s of playback.
                        if (savedPosition < 2000) {
                            hideOverlay();
                        }
                        scheduleProgressUpdate();
                        updateProgressBar();
                    }
                }
            }
        }, 1000);
    }

    // The flag keeps a second tick chain from starting while one is already running.
    private void startProgressUpdates() {
        if (!isProgressUpdating) {
            isProgressUpdating = true;
            scheduleProgressUpdate();
        }
    }

    // Removes every pending tick on the handler, so the chain stops even mid-delay.
    private void stopProgressUpdates() {
        progressHandler.removeCallbacksAndMessages(null);
        isProgressUpdating = false;
    }

    // Clears the screen-off pause marker and starts the player on a new thread. The state becomes
    // STARTED right away, before start() runs, so the progress loop and notification follow at
    // once. Returns false when the player is not playable.
    public boolean play() {
        isPausedByScreenOff=false;
        sendBroadcast(new Intent("action.it.com.screen.bright.on"));
        if (mediaPlayer != null && isPlayable()) {
            if (!mediaPlayer.isPlaying()) {
                // Even when the player is already playing, the state, progress loop and
                // notification are still refreshed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.start();
                        sendBroadcast(new Intent("action.it.com.media.controller.ui.reloaded"));
                    }
                }).start();
            }
            playerState = PlayerState.STARTED;
            startProgressUpdates();
            updateNotification();
            return true;
        }
        return false;
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);

    }

    // Always stops progress updates. Only STARTED or LOADING_MORE become PAUSED, and the pause
    // call itself runs on a new thread.
    public boolean pause() {
        sendBroadcast(new Intent("action.it.com.screen.bright.off"));
        stopProgressUpdates();
        if (playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE) {
            if (mediaPlayer != null) {
                playerState = PlayerState.PAUSED;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.pause();

                        sendBroadcast(new Intent("action.it.com.media.controller.ui.reloaded"));


                    }
                }).start();
                updateNotification();
                return true;
            }
        }
        return false;
    }

    // On pause the logo is shown, and on resume it is hidden, unless the 4-second logo timer from
    // showLogo is still running.
    public void togglePlayPause() {
        if (mediaPlayer != null && isPlayable()) {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
                if (!isLogoTimerActive) {
                    youtubeLogo.setVisibility(View.VISIBLE);
                }

            } else {
                resumePlayback();
                if (!isLogoTimerActive) {
                    youtubeLogo.setVisibility(View.GONE);
                }

            }
        }
    }

    // The state becomes END only if a player existed; otherwise playerState keeps its last value.
    public void releasePlayer() {
        stopProgressUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playerState = PlayerState.END;
        }
    }

    // Stores the target so onMediaReady can reapply it. The seek runs on a new thread that marks
    // LOADING_MORE and stops ticks, and onSeekComplete restarts them.
    public void seekTo(final int position) {
        if (mediaPlayer != null && isPlayable()) {
            savedPosition = position;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playerState = PlayerState.LOADING_MORE;
                    mediaPlayer.seekTo(position);
                    stopProgressUpdates();
                }
            }).start();
        }
    }

    // Returns -1 outside the playable states, which callers see as a negative time left.
    public int getDuration() {
        if (mediaPlayer != null) {
            if (playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED || playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE) {
                return mediaPlayer.getDuration();
            }
        }
        return -1;
    }

    // Returns 0 outside PAUSED, STARTED and LOADING_MORE, including while PREPARED.
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            if (playerState == PlayerState.PAUSED || playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE) {
                return mediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    // Set once playVideoAt starts a video and cleared by exitFloatingMode; updateNotification
    // shows nothing while it is false.
    private boolean isVideoLoaded = false;

    // Starts the video at index, resetting per-video counters and stopping any download or fetch
    // in progress.
    public void playVideoAt(int index) {
        overlayView.setVisibility(View.VISIBLE);
        seekCount = 0;
        isLocalPlayback = false;
        retryCount = 0;
        videoDownloader = VideoDownloader.getInstance(getApplicationContext());
        videoDownloader.setDownloading(false);
        if (loadThread != null && !loadThread.isInterrupted()) {

            loadThread.interrupt();
        }
        // Out-of-range indexes wrap: with 5 items, index 5 plays 0 and index -1 plays 4, so next
        // and previous loop around the list.
        if (index > videoList.size()) {
            currentIndex = 0;
            playVideoAt(currentIndex);
        } else {
            if (index < 0) {
                currentIndex = videoList.size() - 1;
                playVideoAt(currentIndex);
            } else {
                if (index == videoList.size()) {
                    setCurrentIndex(0);
                    playVideoAt(0);
                } else {

                    currentVideo = videoList.get(index);
                    currentIndex = index;
                    // When the history store has this id, its stored copy is played instead, which
                    // carries the saved local path.
                    if (historyStore.hasVideo(currentVideo.getVideoId())) {
                        currentVideo = historyStore.getVideoById(currentVideo.getVideoId());
                    }
                    stopProgressUpdates();
                    savedPosition = 0;

                    playerState = PlayerState.IDLE;
                    startPlayback();
                    showLogo();
                    showVideoInfo(currentVideo);
                    isVideoLoaded = true;
                    updateNotification();

                    // For a cached file, the code forces high-quality mode and broadcasts 100 % on
                    // both buffer actions, so the secondary bar fills whichever download mode is
                    // set.
                    if (currentVideo.getLocalPath().contains("/PlayCacher/")) {

                        setQualityMode(1);
                        Intent intent = new Intent("action.it.com.update.seekbar");
                        intent.putExtra("percen", 100);
                        sendBroadcast(intent);
                        Intent bufferingIntent = new Intent("action.it.com.media.buffering.updated");
                        bufferingIntent.putExtra("percen", 100);
                        sendBroadcast(bufferingIntent);
                        isLocalPlayback = true;


                    }


                }
            }
        }
    }


    // Resets the seek bar, labels and title for a new video. It records history, shows the spinner
    // until resumePlayback, and highlights and scrolls to the item in the list.
    private void showVideoInfo(VideoObject currentVideo) {
        if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            autoHideHandler.removeMessages(HIDE_CONTROL_MSG);
            autoHideHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, 5000);
        } else {

            autoHideHandler.removeMessages(HIDE_CONTROL_MSG);
        }
        progressSeekBar.setSecondaryProgress(0);
        totalTimeText.setText("00:00");
        currentTimeText.setText("00:00");
        titleText.setText(currentVideo.getTitle());
        progressSeekBar.setProgress(0);
        recordHistory();
        loadingProgress.setVisibility(View.VISIBLE);
        playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
        if (playlistAdapter != null) {
            playlistAdapter.setHighlightedId(currentVideo.getVideoId());
            scrollToCurrent();
        }
    }

    // Scrolls the list to currentIndex.
    private void scrollToCurrent() {
        // Use post() to ensure the ListView has been laid out before scrolling
        playlistView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        playlistView.setSelection(currentIndex);
                    }
                });
    }

    // Stamps the video with the running history counter and increments it. It updates an existing
    // entry by id or saves a new one, then asks listeners to refresh history.
    public void recordHistory() {
        currentVideo.setHistoryIndex(settings.getHistoryCount());
        settings.setHistoryCount(settings.getHistoryCount() + 1);
        if (historyStore.hasVideo(currentVideo.getVideoId())) {
            historyStore.updateHistory(currentVideo);
        } else {
            historyStore.saveVideo(currentVideo);
        }
        sendBroadcast(new Intent("action.it.com.refresh.history"));


    }

    // Random mode can pick the current index again. Otherwise it passes currentIndex + 1 and
    // relies on playVideoAt to wrap past the end.
    public void playNextVideo() {
        if (videoList != null && videoList.size() > 0) {
            if (settings.isRandom()) {
                currentIndex = random.nextInt(videoList.size());
                playVideoAt(currentIndex);
            } else {
                playVideoAt(currentIndex + 1);
            }
        }
    }


    // The same as playNextVideo, with currentIndex - 1 wrapping to the last item.
    public void playPreviousVideo() {
        if (videoList != null && videoList.size() > 0) {
            if (settings.isRandom()) {
                currentIndex = random.nextInt(videoList.size());
                playVideoAt(currentIndex);
            } else {
                playVideoAt(currentIndex - 1);
            }
        }
    }

    // Returns the live list, not a copy.
    public ArrayList<VideoObject> getPlaylist() {
        return videoList;
    }

    // Stores the caller's list reference and index without starting playback.
    public void setPlaylist(ArrayList<VideoObject> videoList, int startIndex) {
        this.videoList = videoList;
        this.currentIndex = startIndex;
    }

    // Returns a fresh empty VideoObject when the list is empty or the index is out of range, so
    // callers can read an id without a null check.
    public VideoObject getCurrentVideo() {
        if (videoList == null || videoList.size() == 0 || currentIndex >= videoList.size()) {
            return new VideoObject();
        }
        return currentVideo;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    // The states in which MediaPlayer playback, seek and duration calls are made.
    public boolean isPlayable() {
        if (playerState == PlayerState.PAUSED
                || playerState == PlayerState.PREPARED
                || playerState == PlayerState.STARTED
                || playerState == PlayerState.LOADING_MORE) {
            return true;
        }
        return false;
    }

    // Repeat-one replays through playVideoAt, which rebuilds the player; this path runs when
    // random is on, because looping is off then. Otherwise "media.completed" is sent and the
    // player advances.
    @Override
    public void onCompletion(MediaPlayer mp) {
        playerState = PlayerState.STARTED;
        if (settings.getRepeat() == 1) {
            playVideoAt(currentIndex);
        } else {
            sendBroadcast(new Intent("action.it.com.media.completed"));
            // Advances for repeat-all, for random, or when items remain. With 5 items, at index 4
            // with repeat 0 and no random, playback stops.
            if (settings.getRepeat() == 2 || settings.isRandom() || currentIndex < videoList.size() - 1) {
                playNextVideo();
            }

        }
    }

    // Marks ERROR and stops ticks. An IO error on a video in the history store deletes its local
    // file; any other error asks for feedback.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playerState = PlayerState.ERROR;
        stopProgressUpdates();
        if (extra == MediaPlayer.MEDIA_ERROR_IO && historyStore.hasVideo(getCurrentVideo().getVideoId())) {
            AppUtils.deleteFile(getCurrentVideo().getLocalPath());
        } else {
            sendBroadcast(new Intent("action.it.com.send.feedback"));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    // The broadcast makes the receiver resume playback, and a saved position above 0 is restored
    // with a seek.
    private void onMediaReady() {

        sendBroadcast(new Intent("action.it.com.media.ready"));
        if (savedPosition > 0) {
            mediaPlayer.seekTo(savedPosition);
        }
    }

    // Covers players whose video size is not known in onPrepared: the ready step waits for the
    // first size report while still PREPARED.
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (playerState == PlayerState.PREPARED) {
            onMediaReady();
        }
    }

    // The ready step runs now only if the video height is known; otherwise onVideoSizeChanged
    // triggers it.
    @Override
    public void onPrepared(MediaPlayer mp) {
        this.playerState = PlayerState.PREPARED;

        if (mediaPlayer.getVideoHeight() > 0) {
            onMediaReady();
        }
    }

    // Only partial values from 1 to 99 are forwarded; the receiver applies them when
    // getDownStatus() is not 1.
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (percent > 0 && percent < 100) {
            Intent intent = new Intent("action.it.com.media.buffering.updated");
            intent.putExtra("percen", percent);
            sendBroadcast(intent);
        }

    }

    // Wakes any thread waiting on seekLock, using a new thread for the notifyAll.
    private void notifySeekWaiters() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (seekLock) {
                    seekLock.notifyAll();
                }
            }
        }).start();
    }

    // After a seek, "media.ready" resumes playback through the receiver, the state returns to
    // STARTED and ticks restart.
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast(new Intent("action.it.com.media.ready"));
        playerState = PlayerState.STARTED;
        startProgressUpdates();
        notifySeekWaiters();
    }

    // Buffering start shows loading and marks LOADING_MORE; buffering end sends ready and STARTED.
    // Both return true, as handled.
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("action.it.com.media.waiting.for.loading"));
            playerState = PlayerState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("action.it.com.media.ready"));
            playerState = PlayerState.STARTED;
            notifySeekWaiters();
        }

        return true;
    }

    // Called by resolveStreamUrl after a fallback choice.
    public void setVideoQuality(Quality quality) {
        if (videoQuality != quality) {
            videoQuality = quality;
        }
    }

    // Binder with no members; clients can only bind.
    public class LocalBinder extends Binder {
    }

    // Read by resolveStreamUrl and by both fetch threads to choose which URL to check and play.
    public int getQualityMode() {
        return qualityMode;
    }

    public void setQualityMode(int qualityMode) {
        this.qualityMode = qualityMode;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    // Attaches the new surface when it appears after startPlayback has already created the player.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    // Reacts to "media.ready". A PAUSED player stays paused, with the play icon and spinner set;
    // any other playable state resumes, which is how a prepared video starts.
    private void toggleFromBroadcast() {
        if (isPlayable()) {
            if (getPlayerState() == PlayerState.PAUSED) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
    }

    // Pauses and switches to the play icon with the spinner visible; does nothing when the player
    // is not playable.
    protected void pausePlayback() {

        if (isPlayable()) {
            pause();

            loadingProgress.setVisibility(View.VISIBLE);
            playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);

        }

    }

    // Starts playback, then sizes the seek bar to the duration and stores it for buffer scaling.
    // The spinner is hidden and the pause icon shown.
    protected void resumePlayback() {
        if (isPlayable()) {
            play();
            progressSeekBar.setMax(getDuration());
            mediaDuration = getDuration();
            loadingProgress.setVisibility(View.GONE);
            playPauseButton.setBackgroundResource(R.drawable.selector_ic_pause);

        }

    }

    // Called each tick to move the bar and labels to the current position.
    private void updateProgressBar() {

        if (mediaPlayer != null && isPlayable()) {
            updateTimeLabels(getCurrentPosition());
            progressSeekBar.setProgress(getCurrentPosition());
        }
    }


    // Converts a buffer percent to seek-bar units; for example, a duration of 200000 and 40 % give
    // 80000.
    private void updateBufferProgress(int percent) {
        int secondaryProgress = mediaDuration * percent / 100;
        progressSeekBar.setSecondaryProgress(secondaryProgress);
    }


    // Hides both bars with slide-out animations and marks them hidden for the landscape tap
    // toggle.
    public void hideControls() {
        isControlsVisible = false;
        bottomLayout.setVisibility(View.GONE);
        Animation bottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
        bottomAnimation.setDuration(300);
        bottomLayout.setAnimation(bottomAnimation);
        bottomLayout.animate();
        topLayout.setVisibility(View.GONE);
        Animation topAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
        topAnimation.setDuration(300);
        topLayout.setAnimation(topAnimation);
        topLayout.animate();


    }


    // Shows both bars without animation and cancels any pending auto-hide; used in expanded
    // portrait.
    public void showControls() {
        isControlsVisible = true;
        autoHideHandler.removeMessages(HIDE_CONTROL_MSG);

        bottomLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
    }

    // Shows both bars with slide-in animations and schedules them to hide again after 5 s.
    public void showControlsAnimated() {
        isControlsVisible = true;
        bottomLayout.setVisibility(View.VISIBLE);
        Animation bottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
        bottomAnimation.setDuration(300);
        bottomLayout.setAnimation(bottomAnimation);
        bottomLayout.animate();
        bottomAnimation.start();
        topLayout.setVisibility(View.VISIBLE);
        Animation topAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
        topAnimation.setDuration(300);
        topLayout.setAnimation(topAnimation);
        topLayout.animate();
        topAnimation.start();
        autoHideHandler.removeMessages(HIDE_CONTROL_MSG);
        autoHideHandler.sendEmptyMessageDelayed(HIDE_CONTROL_MSG, 5000);

    }


    // Message codes for autoHideHandler: hide the control bars, or hide the logo.
    private static final int HIDE_CONTROL_MSG = 1;
    private static final int HIDE_LOGO_MSG = 2;


    // Delays and cancels auto-hide of the controls and logo on the main thread.
    private final Handler autoHideHandler = new ControlHandler(this);

    // Holds the service only through WeakHandler, and ignores messages once the service is gone.
    static class ControlHandler extends WeakHandler<ServicePlayerFloating> {

        public ControlHandler(ServicePlayerFloating owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // getReference returns null once the service has been collected, and the message is
            // then dropped.
            ServicePlayerFloating service = getReference();
            if (service != null) {
                switch (msg.what) {
                    case HIDE_CONTROL_MSG:
                        service.hideControls();
                        break;
                    case HIDE_LOGO_MSG:
                        service.hideLogo();
                        service.isLogoTimerActive = false;
                        break;
                }
            }
        }
    }

    // Shows the logo for 4 s. A repeated call restarts the delay, and isLogoTimerActive is cleared
    // when it fires.
    private void showLogo() {
        isLogoTimerActive = true;
        youtubeLogo.setVisibility(View.VISIBLE);
        autoHideHandler.removeMessages(HIDE_LOGO_MSG);
        autoHideHandler.sendEmptyMessageDelayed(HIDE_LOGO_MSG, 4000);
    }

    private void hideLogo() {
        youtubeLogo.setVisibility(View.GONE);
    }


    /*****************************Sleep mode**********************************************************************/

    private Thread sleepThread;
    // Task of the running sleep timer; cancelling sets its flag instead of interrupting its
    // thread.
    SleepTimerTask sleepTimerTask;
    // Runs the once-a-second countdown; onDestroy and startSleepTimer clear it.
    final Handler sleepTimerHandler = new Handler();
    // The countdown keeps posting while this is true. It is volatile because the sleep thread
    // clears it.
    private volatile boolean isSleepTimerRunning = false;

    // The sleeping thread still wakes up, but its cancelled flag stops it from closing anything.
    // Clearing the running flag ends the countdown at its next tick.
    public void cancelSleepTimer() {
        if (sleepTimerTask != null) {
            sleepTimerTask.setCancelled(true);
            sleepTimerTask = null;
            isSleepTimerRunning = false;
        }
    }

    // Restarts the timer from settings.getTimeSleep(): the old task is cancelled, old countdown
    // posts are removed, and a new countdown and sleep thread start.
    private void startSleepTimer() {

        if (sleepTimerTask != null) {
            sleepTimerTask.setCancelled(true);
            sleepTimerTask = null;
        }
        sleepTimerHandler.removeCallbacksAndMessages(null);

        isSleepTimerRunning = true;
        showSleepCountdown();
        int delayMs = settings.getTimeSleep();
        // Delays of 1000 ms or less start only the countdown, without a closing task.
        if (delayMs > 1000) {
            sleepTimerTask = new SleepTimerTask(delayMs);
            sleepThread = new Thread(sleepTimerTask);
            sleepThread.start();
        }
    }

    // Sleeps on its own thread for the given delay, then closes the player if it has not been
    // cancelled.
    class SleepTimerTask implements Runnable {

        private long delayMs;
        private volatile boolean isCancelled = false;

        public SleepTimerTask(long delayMs) {
            this.delayMs = delayMs;

        }

        public void setCancelled(boolean cancelled) {
            isCancelled = cancelled;
        }

        /**
         * An interrupt only ends the sleep early; the cancel and settings checks still decide
         * whether anything closes.
         */
        @Override
        public void run() {

            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Closing goes through the "notification.close" broadcast, so the receiver runs
            // exitFloatingMode on the main thread; sleep is then switched off in settings.
            if (!isCancelled && settings.isEnableSleep()) {
                sendBroadcast(new Intent("action.it.com.notification.close"));
                settings.setEnableSleep(false);
                isSleepTimerRunning = false;
            }

        }
    }

    // Countdown value in ms; it starts from settings and drops by 1000 each tick.
    int remainingSleepMs = 0;

    // Whole minutes by integer division, so 150000 ms gives 2.
    public int msToMinutes(int milliseconds) {
        return milliseconds / (60 * 1000);
    }

    // Shows the minutes left once, then posts a tick each second that lowers the remaining time
    // and saves it until the timer stops.
    private void showSleepCountdown() {
        remainingSleepMs = settings.getTimeSleep();
        Toast.makeText(getApplicationContext(),
                "The app will auto close in about " + msToMinutes(remainingSleepMs) + " minutes from now!",
                Toast.LENGTH_SHORT)
                .show();

        // The same Runnable reposts itself. When the running flag is cleared, it removes itself
        // and sends one final update.
        sleepTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isSleepTimerRunning) {
                    remainingSleepMs -= 1000;

                    sendTimerUpdate(remainingSleepMs);
                    sleepTimerHandler.postDelayed(this, 1000);
                } else {
                    sleepTimerHandler.removeCallbacks(this);
                    sendTimerUpdate(remainingSleepMs);

                }
            }
        }, 1000);
    }


    // Only positive values are saved to settings and broadcast under "timer", so the stored time
    // tracks the countdown.
    private void sendTimerUpdate(int remainingSleepMs) {

        if (remainingSleepMs > 0) {
            settings.setTimeSleep(remainingSleepMs);
            Intent intent=new Intent("action.it.com.timer.sender");
            intent.putExtra("timer",remainingSleepMs);
            sendBroadcast(intent);
        }
    }


    // Called by exitFloatingMode so no notification remains after the player closes.
    public void hideNotification() {
        notificationController.cancel();
    }

    public void showNotification() {
        notificationController.show(getCurrentVideo(), true);
    }

    // Nothing is shown until playVideoAt has loaded a video. After a screen-off pause,
    // showNotification passes true; otherwise the notification is shown with false.
    public void updateNotification() {

        if (isVideoLoaded) {
            if (!isPausedByScreenOff) {
                if (getPlayerState() == PlayerState.STARTED || getPlayerState() == PlayerState.LOADING_MORE) {
                    notificationController.show(getCurrentVideo(), false);
                } else {
                    notificationController.show(getCurrentVideo(), false);
                }
            } else {
                showNotification();
            }
        }
    }

    // Recents key events need no action here.
    @Override
    public void onRecentsPressed() {

    }

    // Home collapses an expanded player to the small box. When floating is disabled in settings,
    // it also closes floating mode.
    @Override
    public void onHomePressed() {
        if (settings.getFloatEnabled() > 0) {
            settings.setActivityRunning(true);
            settings.setFloatStatus(normalScreenMode);
            isExpanded = false;
            settings.setColored(false);
            sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
            applyLayout();
        } else {
            settings.setActivityRunning(true);
            settings.setFloatStatus(normalScreenMode);
            isExpanded = false;
            settings.setColored(false);
            sendBroadcast(new Intent("action.it.com.change.statusbar.color"));
            applyLayout();
            // The activity-running flag was just set to true, so this hides the window instead of
            // stopping the service.
            exitFloatingMode(settings.isActivityRunning());
        }
    }

}
