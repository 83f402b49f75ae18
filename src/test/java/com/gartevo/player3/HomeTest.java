/*
 * Robolectric tests that open the app's two home activities as the launcher would and check what
 * the user sees and what the app starts or broadcasts. Before each test, Host.youtube resets the
 * database and points the app's API root and HTTP proxy at a local server. The helpers build
 * launcher intents, run the main looper, and read Robolectric's records of started services,
 * activities and broadcasts. Reading the service and activity records consumes them, so each call
 * sees only what happened since the last one, while the broadcast list keeps growing through a
 * test. Delayed behaviour is awaited with Host.await, which advances the looper in real time.
 */
package com.gartevo.player3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.Toolbar;

import com.gartevo.player3.ytubedata.ServiceFloating;
import com.gartevo.player3.ytubedata.ServicePlayerFloating;
import com.gartevo.player3.ytubedata.ServicePlayerFloatingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AppSettings;
import unnamed.DateTimeDialog;
import unnamed.UpdateDialog;

/** The home screen (MainActivityFloating / MainActivityFloatingWebview) as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.gartevo.player3";

    @Before
    public void setUp() throws Exception {
        Host.youtube();
    }

    /**
     * versionInfo goes into the strVersionApp extra only when given; setup takes the activity
     * through creation until it is resumed and visible.
     */
    private static <T extends Activity> ActivityController<T> launch(Class<T> type, String versionInfo) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        if (versionInfo != null) {
            intent.putExtra("strVersionApp", versionInfo);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /**
     * Reads without consuming, so it returns every broadcast the application has sent so far.
     */
    private static List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            out.add(intent.getAction());
        }
        return out;
    }

    /**
     * Drains the queue of started services; a second call returns only services started after the
     * first.
     */
    private static List<String> startedServices() {
        List<String> out = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            out.add(intent.getComponent().getClassName());
        }
        return out;
    }

    /** The services started within the next 2.5 s, waiting as the device would. */
    private static List<String> laterServices() {
        List<String> later = new ArrayList<>();
        // The condition always ends as false after collecting, so await runs the full 2.5 s and
        // gathers every start in that time.
        Host.await(() -> later.addAll(startedServices()) && false, 2500);
        return later;
    }

    /**
     * commit writes synchronously, so an activity launched next reads the value.
     */
    private static void pref(String key, int value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }

    @Test
    public void launchShowsFiveTabsSelectableFromBottomBarOrBySwipeWithTheTitleFollowing() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivityFloating home = launch(MainActivityFloating.class, null).get();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ViewPager pager = home.findViewById(R.id.viewpager);
        String[] titles = {"Category", "Genres", "Playlists", "Favorite", "History"};
        int[] buttons = {R.id.ll_bottom_top, R.id.ll_bottom_genres, R.id.ll_bottom_mymusic,
                R.id.ll_bottom_favorite, R.id.ll_bottom_history};
        int[] labels = {R.id.txt_bottom_top, R.id.txt_bottom_genres, R.id.txt_bottom_mymusic,
                R.id.txt_bottom_favorite, R.id.txt_bottom_history};
        assertEquals("Category", toolbar.getTitle().toString());
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(Host.texts(home.findViewById(R.id.ll_bottom_top).getRootView()).containsAll(Arrays.asList(titles)));

        // Going from tab 4 down to 0 makes every click a real change, since the home opens on tab
        // 0.
        for (int tab = 4; tab >= 0; tab--) {
            home.findViewById(buttons[tab]).performClick();
            idle();
            assertEquals(tab, pager.getCurrentItem());
            assertEquals(titles[tab], toolbar.getTitle().toString());
            assertTrue(home.findViewById(labels[tab]).isSelected());
        }
        // Setting the page directly, as a swipe would, checks that the title and bottom label
        // follow the pager and not only the buttons.
        pager.setCurrentItem(3);
        idle();
        assertEquals("Favorite", toolbar.getTitle().toString());
        assertTrue(home.findViewById(R.id.txt_bottom_favorite).isSelected());
        assertFalse(home.findViewById(R.id.txt_bottom_top).isSelected());
    }

    @Test
    public void overlayPermissionIsAskedUntilGrantedThenFloatingServicesStart() {
        Host.settle(2000); // earlier tests' homes start their player service 1.5 s after launch
        // Discards earlier starts, so the checks below see only this launch's services.
        startedServices();
        MainActivityFloating home = launch(MainActivityFloating.class, null).get();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.IntentForResult ask = overlayRequest(shadow);
        assertEquals("package:com.gartevo.player3", ask.intent.getDataString());
        assertTrue(startedServices().isEmpty());

        // A cancelled result leads to a new request with code 1234 and still starts no service.
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        ask = overlayRequest(shadow);
        assertEquals(1234, ask.requestCode);
        assertTrue(startedServices().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted and OK comes back, ServiceFloating starts at once and the
        // player service follows within the 2.5 s window.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(ServiceFloating.class.getName()), startedServices());
        assertEquals(Collections.singletonList(ServicePlayerFloating.class.getName()), laterServices());

        // the WebView home, permission already granted: no request, its own player service
        MainActivityFloatingWebview webHome = launch(MainActivityFloatingWebview.class, null).get();
        // Overlay drawing is still allowed from above, so this home makes no request.
        assertNull(overlayRequest(shadowOf(webHome)));
        assertEquals(Collections.singletonList(ServiceFloating.class.getName()), startedServices());
        assertEquals(Collections.singletonList(ServicePlayerFloatingWebView.class.getName()), laterServices());
    }

    /** The overlay-permission request among the activities started for a result (the storage permissions ask too). */
    private static ShadowActivity.IntentForResult overlayRequest(ShadowActivity shadow) {
        ShadowActivity.IntentForResult found = null;
        ShadowActivity.IntentForResult next;
        // Drains every activity started for a result; a second overlay request in one drain fails
        // the test, and null means none was made.
        while ((next = shadow.getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.intent.getAction())) {
                assertNull(found);
                found = next;
            }
        }
        return found;
    }

    @Test
    public void toolbarMenuOpensSearchSleepShareRateAndPlayerSize() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivityFloating home = launch(MainActivityFloating.class, null).get();
        ShadowActivity shadow = shadowOf(home);
        // Empties the queue, so each menu click below is matched to the one activity it starts.
        while (shadow.getNextStartedActivity() != null) {
            // the launch's own requests are not under test here
        }

        shadow.clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(R.id.action_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.action_rate);
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());

        shadow.clickMenuItem(R.id.action_sleep);
        idle();
        DialogFragment sleep = (DialogFragment) home.getFragmentManager().findFragmentByTag("datetimes");
        assertTrue(sleep instanceof DateTimeDialog);
        assertTrue(sleep.getDialog().isShowing());
        sleep.dismiss();
        idle();

        shadow.clickMenuItem(R.id.action_floating_size);
        idle();
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(size.getWindow().getDecorView()).containsAll(Arrays.asList("Player Size", "Large")));
        // Choosing item 3 and pressing OK must store 3 as the floating size and broadcast the size
        // change.
        shadowOf(size).clickOnItem(3);
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, new AppSettings(home).getFloatingSize());
        assertTrue(broadcasts().contains("action.it.com.ytfor.INTENT_PLAYER_SIZE_CHANGED"));
    }

    @Test
    public void backCollapsesFullScreenPlayerElseShowsExitDialogOrCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivityFloating home = launch(MainActivityFloating.class, null).get();
        AppSettings settings = new AppSettings(home);

        // With float status 1, back only broadcasts the float-show action, with no dialog and no
        // finish.
        settings.setFloatStatus(1);
        home.onBackPressed();
        idle();
        assertTrue(broadcasts().contains("action.it.com.INTENT_FLOAT_SHOW"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(home.isFinishing());

        // With status 0, the exit dialog shows instead and the activity stays open.
        settings.setFloatStatus(0);
        home.onBackPressed();
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertTrue(Host.texts(exit.getWindow().getDecorView())
                .containsAll(Arrays.asList("Rate for us", "Do you want to exit the app?")));
        assertFalse(home.isFinishing());
        exit.dismiss();

        // With the services flag set, back finishes the activity.
        settings.setServices(true);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void updatePromptShowsForANonZeroFlagOnly() {
        ShadowSettings.setCanDrawOverlays(true);
        // The version info has five semicolon-separated fields: the first, 0 or 1, decides whether
        // the prompt appears, and the fourth chooses what Update opens, the third field for 0 and
        // the fifth for 1, as the two pressUpdate checks show.
        MainActivityFloating quiet = launch(MainActivityFloating.class, "0;info text;http://update.example.invalid;0;apk").get();
        MainActivityFloating asked = launch(MainActivityFloating.class, "1;info text;http://update.example.invalid;0;apk").get();
        assertTrue(Host.await(() -> asked.getFragmentManager().findFragmentByTag("dialogupdates") != null, 3000));
        DialogFragment update = (DialogFragment) asked.getFragmentManager().findFragmentByTag("dialogupdates");
        assertTrue(update instanceof UpdateDialog);
        assertFalse(update.isCancelable());
        assertTrue(Host.texts(update.getDialog().getWindow().getDecorView()).contains("info text"));
        // This is checked only after waiting for the other home, so the quiet one had as much time
        // to show a prompt.
        assertNull(quiet.getFragmentManager().findFragmentByTag("dialogupdates"));
        assertEquals("http://update.example.invalid", pressUpdate(asked));
        MainActivityFloating outside = launch(MainActivityFloating.class, "1;info;http://update.example.invalid;1;http://apk.example.invalid/a.apk").get();
        assertEquals("http://apk.example.invalid/a.apk", pressUpdate(outside));
        // both homes add the prompt on the main thread as they open
        for (Class<? extends Activity> home : Arrays.asList(MainActivityFloating.class, MainActivityFloatingWebview.class)) {
            // Calling only create and then running pending transactions shows that the prompt is
            // added during creation.
            Activity opening = Robolectric.buildActivity(home, new Intent().putExtra("strVersionApp", "1;info;u;0;apk")).create().get();
            opening.getFragmentManager().executePendingTransactions();
            assertNotNull(home.getSimpleName(), opening.getFragmentManager().findFragmentByTag("dialogupdates"));
        }
    }

    /** Presses Update in the home's update dialog; returns the address it opened. */
    private static String pressUpdate(Activity home) {
        assertTrue(Host.await(() -> home.getFragmentManager().findFragmentByTag("dialogupdates") != null, 3000));
        DialogFragment update = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialogupdates");
        ((AlertDialog) update.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent, opened = null;
        // Keeps the last ACTION_VIEW intent among everything started and skips the rest.
        while ((intent = shadowOf(home).getNextStartedActivity()) != null) {
            opened = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent : opened;
        }
        return opened.getDataString();
    }

    @Test
    public void playerBroadcastsDriveFullScreenStatusBarOrientationLockAndClose() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivityFloating> controller = launch(MainActivityFloating.class, null);
        MainActivityFloating home = controller.get();
        int fullScreen = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Rotating to landscape first makes the lock request below lock to landscape.
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        // The isScreen extra sets or clears FLAG_FULLSCREEN; the mask separates that bit from the
        // other window flags.
        send(new Intent("action.it.com.is.screen").putExtra("isScreen", true));
        assertEquals(fullScreen, home.getWindow().getAttributes().flags & fullScreen);
        send(new Intent("action.it.com.is.screen").putExtra("isScreen", false));
        assertEquals(0, home.getWindow().getAttributes().flags & fullScreen);

        // The status bar starts as colorPrimaryDark; with the colored setting on, the colour
        // broadcast turns it black.
        assertEquals(home.getColor(R.color.colorPrimaryDark), home.getWindow().getStatusBarColor());
        new AppSettings(home).setColored(true);
        send(new Intent("action.it.com.change.statusbar.color"));
        assertEquals(home.getColor(R.color.black), home.getWindow().getStatusBarColor());

        // one lock request locks, the next one unlocks
        send(new Intent("action.it.com.INTENT_LOCK_SCREEN"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        send(new Intent("action.it.com.INTENT_LOCK_SCREEN"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.getRequestedOrientation());

        // The close broadcast finishes the home and stops the player service, which is found by
        // draining the stopped-service queue.
        send(new Intent("action.it.com.notification.close"));
        assertTrue(home.isFinishing());
        List<String> stopped = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(ServicePlayerFloating.class.getName()));
    }

    @Test
    public void interstitialsRunThroughStandInsThatNeverFillAndTheHomeStays() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivityFloating home = launch(MainActivityFloating.class, null).get();
        // No ad object exists at launch, so the wait below allows up to 6 s for one to appear.
        assertNull(home.interstitialAd);
        // startup: after 3 s the Facebook interstitial loads, fails and falls back to StartApp, which fails too
        assertTrue(Host.await(() -> home.interstitialAd != null, 6000));
        // The second ad field is private, so it is read by reflection while await polls.
        java.lang.reflect.Field startApp = MainActivityFloating.class.getDeclaredField("startAppAd");
        startApp.setAccessible(true);
        assertTrue(Host.await(() -> {
            try {
                return startApp.get(home) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 2000));
        assertFalse(home.isFinishing());
        // No started activity with a component means the home opened no other screen.
        assertTrue(startedActivities().isEmpty());

        // exit: the dialog's Exit loads another interstitial and closes the home
        Object startupAd = home.interstitialAd;
        home.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(startupAd, home.interstitialAd);
        assertTrue(home.isFinishing());

        // Genres tab (tabShow 2): the first visit loads an interstitial, nothing is shown
        pref("tabShow", 2);
        // tabShow is written before launch, so this home reads it as it opens.
        MainActivityFloating genres = launch(MainActivityFloating.class, null).get();
        genres.findViewById(R.id.ll_bottom_genres).performClick();
        assertNotNull(genres.interstitialAd);
        // Half a second of looper time lets a load finish; the home must still be open and must
        // have started no screen.
        Host.settle(500);
        assertFalse(genres.isFinishing());
        assertTrue(startedActivities().isEmpty());
    }

    /** The screens the app opened since the launch (permission requests have no component). */
    private static List<String> startedActivities() {
        List<String> out = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                out.add(intent.getComponent().getClassName());
            }
        }
        return out;
    }
}
