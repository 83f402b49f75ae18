/*
 * Drives the app's two floating player services, its caching downloader, PlayerActivity and the
 * sleep timer under Robolectric, then checks what ends up in overlay windows, media players,
 * preferences and the video database. setUp prepares the shared state before each test. It grants
 * overlay permission, gives every shadowed MediaPlayer a 60-second duration, records each
 * MediaPlayer created into players, and clears the VideoDownloader singleton by reflection. Each
 * test that starts or binds a service keeps its controller in service, so tearDown can destroy it.
 * Windows are found by walking the shadow window manager's root views for a known view id, and
 * last() reads the newest recorded player.
 */
package com.gartevo.player3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.ytubedata.ServicePlayerFloating;
import com.gartevo.player3.ytubedata.ServicePlayerFloatingWebView;
import com.google.android.youtube.player.YouTubeInitializationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.PagedVideoFragment;
import unnamed.VideoDownloader;
import unnamed.VideoListAdapter;
import unnamed.VideoRepository;

/** The floating players, caching, the YouTube-player screen and the sleep timer, against the YouTube stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * The Robolectric application for the current test; helpers use it for system services,
     * preferences and new repositories.
     */
    private Application app;
    /**
     * Every ShadowMediaPlayer created during the test, in creation order, filled by the create
     * listener set in setUp. last() reads its end, so a test must see the list non-empty before
     * calling last(), as the await conditions below do.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Controller of the service the test started or bound, or null if none; tearDown destroys it.
     * Only one controller is kept, so starting a second service would overwrite the reference to
     * the first.
     */
    private ServiceController<?> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.youtube();
        // Makes the draw-over-other-apps check report granted, so the services see permission to
        // add their overlay windows.
        ShadowSettings.setCanDrawOverlays(true);
        // Every data source gets a MediaInfo with a 60000 ms duration and a 0 ms preparation
        // delay, so prepare completes at once without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records each MediaPlayer's shadow as it is created, so tests can reach the player a
        // service made without a reference from the service itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the app's caching singleton outlives the test's application; start each test without one
        java.lang.reflect.Field instance = VideoDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes a null target object; the second null clears the
        // stored downloader.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Stays null in tests that never start or bind a service, such as the caching and
        // PlayerActivity tests.
        if (service != null) {
            service.destroy();
        }
    }

    /** The MediaPlayer the service made last. */
    private ShadowMediaPlayer last() {
        // Throws IndexOutOfBoundsException when no player exists yet, so callers check players is
        // non-empty first.
        return players.get(players.size() - 1);
    }

    private static VideoObject video(String id, String title) {
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        video.setTitle(title);
        return video;
    }

    private static ArrayList<VideoObject> queue(String... idTitle) {
        ArrayList<VideoObject> list = new ArrayList<>();
        // Arguments come as id, title pairs, so an odd count makes idTitle[i + 1] throw. For
        // example, POP's six strings give three videos at positions 0, 1 and 2.
        for (int i = 0; i < idTitle.length; i += 2) {
            list.add(video(idTitle[i], idTitle[i + 1]));
        }
        return list;
    }

    /** The overlay window the service added (the one holding the given view id). */
    private View window(int id) {
        // Returns the first root view, in the window manager's order, that holds the id anywhere
        // in its tree. Throwing instead of returning null makes a missing window fail at the
        // lookup rather than later.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        throw new AssertionError("no window with view " + id);
    }

    private int windows(int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Counts the root views that hold the id, so a second overlay inflated from the same
        // layout shows up as 2.
        return (int) wm.getViews().stream().filter(view -> view.findViewById(id) != null).count();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // root lacks it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean inHistory(String id) {
        // A new repository on each call reads the history as stored now, including writes made
        // since the last check.
        for (VideoObject v : new VideoRepository(app).getHistory()) {
            if (v.getVideoId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private ServicePlayerFloating startNativePlayer() {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1, using an intent that names the service itself.
        ServiceController<ServicePlayerFloating> c = Robolectric.buildService(ServicePlayerFloating.class,
                new Intent(app, ServicePlayerFloating.class)).create().startCommand(0, 1);
        // Kept so tearDown destroys the service after the test.
        service = c;
        return c.get();
    }

    private ServicePlayerFloatingWebView startWebPlayer() {
        ServiceController<ServicePlayerFloatingWebView> c = Robolectric.buildService(ServicePlayerFloatingWebView.class,
                new Intent(app, ServicePlayerFloatingWebView.class)).create().startCommand(0, 1);
        service = c;
        return c.get();
    }

    /**
     * Three videos as id, title pairs. The tests rely on this order: position 0 plays first, next
     * goes to position 1, then position 2.
     */
    private static final String[] POP = {"vidPop00001", "Summer Lights - Official Video",
            "vidPop00002", "Midnight Drive (Lyric Video)", "vidRock0003", "Guitar Amp Review: Tube vs Solid State"};

    /**
     * Part of vidPop00001's high-quality link; checked with contains, so the host and the other
     * query parameters are not fixed.
     */
    private static final String HD_SIGNED = "/videoplayback?id=vidPop00001&itag=22";

    /** A list tap plays in the floating window: links looked up, MediaPlayer started, title, history, next, repeat. */
    @Test
    public void nativeFloatingPlayerPlaysTappedList() throws Exception {
        // Committed synchronously before the service starts, so the value is already stored when
        // the player reads it.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("downStatus", 0).commit();
        ServicePlayerFloating spf = startNativePlayer();
        // Position 0 starts the queue at its first video.
        AppUtils.openPlayerWithList(app, queue(POP), 0);
        // Waits up to 10 s; the isEmpty test guards last() against an empty players list.
        assertTrue("a MediaPlayer was prepared", Host.await(() -> !players.isEmpty() && last().isPrepared(), 10000));

        VideoObject expected = video("vidPop00001", "");
        // Looks up the same video's links on its own, so the player's data source can be compared
        // with the high-quality URL.
        AppUtils.fetchStreamUrls(app, expected);
        assertTrue(expected.getHighQualityUrl().contains(HD_SIGNED));
        assertTrue(expected.getHighQualityUrl().contains("signature="));
        // Equality with the high-quality link shows the service chose that link for playback.
        assertEquals(DataSource.toDataSource(app, Uri.parse(expected.getHighQualityUrl())), last().getDataSource());

        // Reports a 1280x720 size straight to the service's callback, as MediaPlayer does once the
        // video track is known. Passing null works only while that callback leaves its player
        // argument unused.
        spf.onVideoSizeChanged(null, 1280, 720);
        assertTrue("playing", Host.await(() -> last().isReallyPlaying(), 5000));
        // The title view identifies the floating player's window among the views the window
        // manager holds.
        View window = window(R.id.txtTitle);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Summer Lights - Official Video", text(window, R.id.txtTitle));
        assertTrue(inHistory("vidPop00001"));

        // One click is expected to store repeat value 1, read back through a fresh AppSettings.
        window.findViewById(R.id.btRepeat).performClick();
        assertEquals(1, new AppSettings(app).getRepeat());
        // Next moves from position 0 to position 1. settle lets the main looper apply the change
        // before the title is read, and history must then hold the second video as well.
        window.findViewById(R.id.btNext).performClick();
        Host.settle(300);
        assertEquals("Midnight Drive (Lyric Video)", text(window, R.id.txtTitle));
        assertTrue(inHistory("vidPop00002"));
    }

    /** Lookups still running when another video is picked and the player closed start no playback afterwards. */
    @Test
    public void nativePlayerDropsLookupsOfLeftVideos() throws Exception {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("downStatus", 0).commit();
        startNativePlayer();
        // Saved so the finally block can put it back for the tests that follow.
        String proxyPort = System.getProperty("http.proxyPort");
        try (java.net.ServerSocket gate = new java.net.ServerSocket(0)) { // holds the lookups: it never answers
            // Routing HTTP through the silent socket keeps every lookup started inside this try
            // waiting.
            System.setProperty("http.proxyPort", String.valueOf(gate.getLocalPort()));
            // Picks position 0, then position 1, then closes the player, all while no lookup has
            // returned, so both pending lookups belong to videos the player has left.
            AppUtils.openPlayerWithList(app, queue(POP), 0);
            Host.settle(300);
            AppUtils.openPlayerWithList(app, queue(POP), 1);
            Host.settle(300);
            // The close broadcast reaches the running service while both lookups are still
            // waiting.
            app.sendBroadcast(new Intent("action.it.com.notification.close"));
            Host.settle(300);
        } finally {
            // Restoring the port lets the retried lookups reach the normal responses, which is
            // what would start playback if the service did not drop them.
            System.setProperty("http.proxyPort", proxyPort);
        }
        Host.settle(1500); // the held lookups fail now; a retry would reach the stand-in
        // END is the state a released MediaPlayer reaches, so any playback started after closing
        // would change it. last() also needs the service to have created at least one player.
        assertEquals("nothing plays after closing", ShadowMediaPlayer.State.END, last().getState());
    }

    /** A client binding the service adds no second floating window. */
    @Test
    public void nativePlayerBoundByClientKeepsOneWindow() {
        // bind() without startCommand runs only onCreate and onBind; exactly one window with the
        // title view must exist after that.
        service = Robolectric.buildService(ServicePlayerFloating.class).create().bind();
        assertEquals(1, windows(R.id.txtTitle));
    }

    /** In the expanded player's queue panel a row dragged by a long press and dropped on a divider lands at the row above it. */
    @Test
    public void queuePanelDropOnDividerMovesToTheRowAbove() throws Exception {
        startNativePlayer();
        AppUtils.openPlayerWithList(app, queue(POP), 0);
        // Gives the looper time to add the window and load the queue before the window is looked
        // up.
        Host.settle(500);
        View window = window(R.id.lvListVideos);
        // A 50 ms down/up tap at (10, 10) on the video surface, done before the queue button is
        // clicked.
        long tap = SystemClock.uptimeMillis();
        window.findViewById(R.id.surfaceView).dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.findViewById(R.id.surfaceView).dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.settle(300);
        window.findViewById(R.id.btListVideo).performClick();
        Host.settle(300);
        ListView panel = window.findViewById(R.id.lvListVideos);
        // Horizontal centre of the panel, used for every touch so the gesture stays inside the
        // rows.
        float x = panel.getWidth() / 2f;
        float divider = panel.getChildAt(1).getBottom(); // between the second and the third row
        long down = SystemClock.uptimeMillis();
        // Down at the vertical middle of the first row, so the drag picks up vidPop00001.
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, panel.getChildAt(0).getHeight() / 2f, 0));
        // Holds the finger down for 1.5 s of main-looper time, longer than the platform's
        // long-press timeout, so the long press that starts the drag fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Move and up land on the divider under row two. Trace: rows [1, 2, 3]; dropping on the
        // divider between 2 and 3 puts the dragged video at index 1, giving [2, 1, 3].
        panel.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, divider, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, divider, 0));
        Host.settle(300);
        List<String> order = new ArrayList<>();
        // Reads the order through the adapter's items, so it checks the data rather than the drawn
        // rows.
        for (int i = 0; i < panel.getCount(); i++) {
            order.add(((VideoObject) panel.getItemAtPosition(i)).getVideoId());
        }
        assertEquals(List.of("vidPop00002", "vidPop00001", "vidRock0003"), order);
    }

    /** The stream is cached to PlayCacher/<id>.mp4 while playing, then "delete cache file" removes it. */
    @Test
    public void playingCachesStreamAndDeleteRemovesIt() throws Exception {
        // A started home activity serves as the context for opening the list and for the removal
        // broadcast below.
        Activity home = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        startNativePlayer();
        AppUtils.openPlayerWithList(home, queue(POP), 0);
        // Cache location for vidPop00001 under external storage, named after the video id.
        File cached = new File(Environment.getExternalStorageDirectory(), "PlayCacher/vidPop00001.mp4");
        // Waits up to 10 s for exactly 8192 bytes; a file of any other length keeps the condition
        // false.
        assertTrue("cached", Host.await(() -> cached.length() == 8192, 10000));
        // Once the file is complete, the newest MediaPlayer must read from its absolute path
        // instead of the network link.
        assertTrue("player switched to the file", Host.await(() -> !players.isEmpty() && last().getDataSource().equals(DataSource.toDataSource(cached.getAbsolutePath())), 5000));
        VideoObject row = new VideoRepository(app).getVideoById("vidPop00001");
        // Cache 1 and the stored local path record the finished file in the database row.
        assertEquals(1, row.getCache());
        assertEquals(cached.getAbsolutePath(), row.getLocalPath());

        // Removal finishes asynchronously, so the file and then the cache flag are each polled;
        // the flag must return to 0.
        AppUtils.broadcastRemoveFile(home, row);
        assertTrue("file deleted", Host.await(() -> !cached.exists(), 5000));
        assertTrue(Host.await(() -> new VideoRepository(app).getVideoById("vidPop00001").getCache() == 0, 3000));
    }

    /** Caching a video that has no stream links ends at once instead of looping. */
    @Test
    public void cachingAVideoWithoutLinksEnds() throws Exception {
        VideoObject video = video("vidPop00001", "Summer Lights - Official Video");
        // Both links are empty strings rather than null; this is the case where the caching thread
        // has nothing to fetch.
        video.setHighQualityUrl("");
        video.setLowQualityUrl("");
        // setUp cleared the static instance, so this downloader is not one left running by an
        // earlier test.
        VideoDownloader downloader = VideoDownloader.getInstance(app);
        downloader.startDownload(video);
        // The downloader is a Thread. If it is still alive after a 5 s join, its run never ended.
        downloader.join(5000);
        assertFalse("caching thread still running", downloader.isAlive());
    }

    private static Object bridge(WebView webView) {
        ShadowWebView shadow = Shadow.extract(webView);
        // The object the WebView registered under the JavaScript name PlayerJavaInterface, or null
        // if none was added.
        return shadow.getJavascriptInterface("PlayerJavaInterface");
    }

    private static void call(Object bridge, String name, Object... args) throws Exception {
        // Calls the first declared method with the name, so overloads are not told apart and args
        // must fit that method. Wrappers such as 65L unbox for primitive parameters. Inherited
        // methods are not searched, and an unknown name fails with AssertionError.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** The WebView player loads res/raw/player, a list tap loads the video and its notification, the page's callbacks drive the window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the app icon as the device would
    public void webViewPlayerFollowsPageCallbacks() throws Exception {
        startWebPlayer();
        AppUtils.openPlayerWithList(app, queue(POP), 0);
        Host.settle(300);
        View window = window(R.id.webView);
        WebView webView = window.findViewById(R.id.webView);
        ShadowWebView web = Shadow.extract(webView);
        // The last page loaded with a base URL; the youtube.com base gives the page that origin.
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals("https://www.youtube.com", page.baseUrl);
        // The page must call back through the bridge and offer loadVideo, the function the service
        // drives below.
        assertTrue(page.data.contains("PlayerJavaInterface.onPlayerReady") && page.data.contains("function loadVideo"));
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Summer Lights - Official Video", text(window, R.id.tv_title_play));
        assertTrue(inHistory("vidPop00001"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 5 s until a notification exists with its large icon set; the queued videos
        // have no thumbnail, so the icon must come from elsewhere.
        assertTrue("the notification shows the app icon for a video without thumbnail", Host.await(() ->
                !shadowOf(notifications).getAllNotifications().isEmpty()
                        && shadowOf(notifications).getAllNotifications().get(0).getLargeIcon() != null, 5000));

        Object js = bridge(webView);
        // onPlayerReady makes the service call the page's loadVideo with the current id, seen as a
        // javascript: URL load.
        call(js, "onPlayerReady");
        Host.settle(200);
        assertEquals("javascript:loadVideo(\"vidPop00001\");", web.getLastLoadedUrl());
        // State 1 and time 65 of 222 seconds. Current shows 65 s as 01:05, and total shows the
        // remaining 222 - 65 = 157 s as - 02:37.
        call(js, "onPlayerStateChanged", 1);
        call(js, "onCurrentTimeChanged", 65L, 222L);
        Host.settle(200);
        assertEquals("01:05", text(window, R.id.tv_current_time_play));
        assertEquals("- 02:37", text(window, R.id.tv_total_time_play));
        // With the page reporting playback, the pause button sends pauseVideo to the page.
        window.findViewById(R.id.bt_pause_play).performClick();
        assertEquals("javascript:pauseVideo();", web.getLastLoadedUrl());

        // State 0 from the page advances the queue from position 0 to 1, loading and titling the
        // second video.
        call(js, "onPlayerStateChanged", 0);
        Host.settle(200);
        assertEquals("javascript:loadVideo(\"vidPop00002\");", web.getLastLoadedUrl());
        assertEquals("Midnight Drive (Lyric Video)", text(window, R.id.tv_title_play));

        call(js, "onPlayerError", "150"); // the page's player refuses the video: a toast, then the next one
        Host.settle(200);
        assertEquals("Video error. Player will auto play next video!", ShadowToast.getTextOfLatestToast());
        // The error path also moves on, from position 1 to position 2.
        assertEquals("javascript:loadVideo(\"vidRock0003\");", web.getLastLoadedUrl());
    }

    /** A client binding the service adds no second floating window. */
    @Test
    public void webViewPlayerBoundByClientKeepsOneWindow() {
        // Bound without a start command, the service still has exactly one window holding the
        // WebView.
        service = Robolectric.buildService(ServicePlayerFloatingWebView.class).create().bind();
        assertEquals(1, windows(R.id.webView));
    }

    /** The WebView player's Related (the queue), Info (Data API details) and Comments tabs. */
    @Test
    public void webViewPlayerTabsShowQueueInfoAndComments() throws Exception {
        startWebPlayer();
        AppUtils.openPlayerWithList(app, queue(POP), 0);
        View window = window(R.id.webView);
        ListView related = window.findViewById(R.id.listview_related);
        // The Related tab lists the same three videos as the queue.
        assertTrue(Host.await(() -> related.getAdapter().getCount() == 3, 3000));
        // Channel, category and date come from the details lookup for vidPop00001, which can take
        // up to 10 s.
        assertTrue(Host.await(() -> text(window, R.id.tvChannel).equals("Pop Music"), 10000));
        assertEquals("Music", text(window, R.id.tvCategory));
        assertEquals("01/06/2024", text(window, R.id.tvDateAdded));
        RecyclerView comments = window.findViewById(R.id.recycler_viewComment);
        // 25 comments load and the no-comment label stays empty while comments exist.
        assertTrue(Host.await(() -> comments.getAdapter().getItemCount() == 25, 10000));
        assertEquals("", text(window, R.id.tvNoComment));

        // Clicking Related row 2 plays the third queued video. Its label reads the no-comment
        // text, showing that the comment load for the new video finished with no comments.
        related.performItemClick(related.getAdapter().getView(2, null, related), 2, 2);
        assertTrue(Host.await(() -> text(window, R.id.tvNoComment).equals("No comment for this video"), 10000));
        assertEquals("Guitar Amp Review: Tube vs Solid State", text(window, R.id.tv_title_play));
    }

    /** With the player setting 0 a list tap opens PlayerActivity: PLAYING lists the queue, RELATED fills, history. */
    @Test
    public void youTubePlayerScreenPlaysList() throws Exception {
        // Committed before the home activity is built, so the list tap below reads the value.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("playerEnabled", 0).commit();
        Activity home = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        // Position 1: the second video is the one shown and stored in history, while the third,
        // not played, stays out of history.
        AppUtils.openPlayerWithList(home, queue(POP), 1);
        // Robolectric records the launch without running it, so the captured intent builds the
        // screen with the extras the app sent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        View root = screen.getWindow().getDecorView();
        // Waits until the current title appears; the PLAYING tab also lists the other queued
        // titles.
        assertTrue(Host.await(() -> Host.texts(root).contains("Midnight Drive (Lyric Video)"), 5000));
        assertTrue(Host.texts(root).containsAll(List.of("PLAYING", "RELATED", "Summer Lights - Official Video")));
        assertTrue(inHistory("vidPop00002"));
        assertFalse(inHistory("vidRock0003"));

        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        // Pager page 1 is the RELATED list; it shows a video that is not in the queue.
        assertTrue("related videos", Host.await(() -> Host.texts(root).contains("Summer Lights - Acoustic Version"), 10000));
    }

    /** The next video starts while RELATED asks for its next page; the new list shows the loading row again at its end. */
    @Test
    public void relatedTabPagesAgainAfterTheVideoChangesMidPage() throws Exception {
        // Built directly from the extras videoLists and videoPosition, skipping the home screen.
        Intent play = new Intent(app, PlayerActivity.class).putParcelableArrayListExtra("videoLists", queue(POP)).putExtra("videoPosition", 1);
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // The private related-list fragment, read by reflection.
        PagedVideoFragment related = ReflectionHelpers.getField(screen, "relatedFragment");
        RecyclerView list = related.getView().findViewById(R.id.card_recycler_view);
        VideoListAdapter shown = (VideoListAdapter) list.getAdapter();
        // The first page of related videos for vidPop00002 holds 9 rows.
        assertTrue(Host.await(() -> shown.getItemCount() == 9, 10000));
        // Scrolling far past the end asks for the next page, and the video is switched while that
        // request is pending.
        list.scrollBy(0, 100000);
        related.setCurrentVideo(video("vidPop00001", ""));
        // The list is replaced by vidPop00001's related videos: again 9 rows, starting with
        // vidPop00002.
        assertTrue(Host.await(() -> shown.getItemCount() == 9 && shown.getVideos().get(0).getVideoId().equals("vidPop00002"), 10000));
        // Back to the top, then past the end again. The count grows from 9 to 10 because a null
        // loading row is appended, showing that paging starts again for the new list.
        list.scrollToPosition(0);
        Host.settle(300);
        list.scrollBy(0, 100000);
        assertEquals(10, shown.getItemCount());
        assertNull("the loading row", shown.getVideos().get(9));
    }

    /** A player that fails to initialise shows the recovery dialog for a recoverable reason, else a toast. */
    @Test
    public void youTubePlayerFailureShowsRecoveryDialogOrToast() throws Exception {
        Intent play = new Intent(app, PlayerActivity.class).putParcelableArrayListExtra("videoLists", queue(POP));
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // INTERNAL_ERROR gives a toast whose text holds the reason's name in parentheses; the
        // player argument is null.
        screen.onInitializationFailure(null, YouTubeInitializationResult.INTERNAL_ERROR);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("(INTERNAL_ERROR)"));
        // SERVICE_MISSING is one of the errors the YouTube library treats as recoverable by the
        // user, so a dialog shows instead of a toast.
        screen.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The sleep dialog starts the timer; the player counts down and closes the app when it runs out. */
    @Test
    public void sleepTimerClosesPlayerWhenItRunsOut() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        startNativePlayer();
        // The sleep button in the native player's window opens the minutes dialog.
        window(R.id.txtTitle).findViewById(R.id.btn_sleep).performClick();
        Host.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_sleep_minutes)).setValue(2);
        // Confirms 2 minutes, which enables sleep and shows the toast checked below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(200);
        AppSettings settings = new AppSettings(app);
        assertTrue(settings.isEnableSleep());
        assertEquals("The app will auto close in about 2 minutes from now!", ShadowToast.getTextOfLatestToast());
        // After 3 s of main-looper time, 120000 ms minus 3000 ms leaves 117000, so the countdown
        // ticks on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("counting down", 117000, settings.getTimeSleep());

        // Cuts the remaining time to 1.5 s, then restarts the timer by broadcast so it runs out
        // within the 6 s wait.
        settings.setTimeSleep(1500);
        home.sendBroadcast(new Intent("action.it.com.change.statusbar.timer.start"));
        assertTrue("app closed", Host.await(home::isFinishing, 6000));
        // Running out also turns the sleep setting off, so a later start does not resume a stale
        // timer.
        assertFalse(settings.isEnableSleep());
    }
}
