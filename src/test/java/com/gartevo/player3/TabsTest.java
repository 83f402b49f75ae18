/*
 * Each test opens MainActivityFloating with overlay drawing allowed and waits for one tab's list
 * to fill. It then drives the list through clicks, popup menu items, name dialogs, touch gestures
 * or direct ItemTouchHelper callback calls. Results are checked in the toast text, the rows the
 * list shows, the VideoRepository contents, the intents of started activities, and the last
 * "action.it.com.item.listview.clicked" broadcast. drainStarted empties the started-activity queue
 * before a tap, so only the launch under test is read.
 */
package com.gartevo.player3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.internal.widget.helper.ItemTouchHelper;
import com.gartevo.player3.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.BookmarkFragment;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import unnamed.MyPlaylistFragment;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistEntity;
import unnamed.PlaylistRepository;
import unnamed.TopFragment;
import unnamed.VideoRepository;

/** The five tabs of the home screen (MainActivityFloating) against the YouTube stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private MainActivityFloating home;

    /**
     * Runs before every test, so each test gets a fresh activity. The overlay permission is set
     * before setup(), so the activity already has it while starting.
     */
    @Before
    public void launch() throws Exception {
        Host.youtube();
        ShadowSettings.setCanDrawOverlays(true);
        home = Robolectric.buildActivity(MainActivityFloating.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void categoryListsMusicVideosAndTapPlays() {
        RecyclerView list = list(TopFragment.class);
        // Host.await polls the condition up to the given bound. Nine rows is the full category
        // load, and the two title checks below show one expected row present and one absent.
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 9, 10000));
        List<String> texts = Host.texts(list);
        assertTrue(texts.contains("Summer Lights - Official Video"));
        assertFalse(texts.contains("Studio Tour: Making of Summer Lights"));
        // Scrolling to the last row gives the list the chance to ask for another page. The count
        // still being nine after a settle shows that none was added.
        list.scrollToPosition(8);
        Host.settle(1000);
        assertEquals("the 9 music videos fit one page: no more to load", 9, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        Host.settle(300);
        // A tap broadcasts the whole loaded list together with the tapped index. Row 2 therefore
        // yields all nine ids followed by "@2".
        row(list, 2).performClick();
        assertEquals("vidPop00001,vidPop00002,vidPop00003,vidRock0001,vidRock0002,vidRock0004,vidJazz0001,"
                + "vidJazz0002,vidJazz0004@2", played());
    }

    @Test
    public void genresShowsChannelsAndTapOpensTheirPlaylists() {
        RecyclerView grid = list(GenresFragment.class);
        assertTrue(Host.await(() -> grid.getAdapter().getItemCount() == 3, 10000));
        assertEquals(List.of("Pop Music", "Rock Music", "Jazz Music"), Host.texts(grid));
        // Activities started while the tab loaded are discarded, so the next
        // getNextStartedActivity returns the one opened by this tap.
        drainStarted();
        row(grid, 1).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PlaylistOfChannelActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("UC-rock-genre-channel-02", open.getStringExtra("channelId"));
        assertEquals("Rock Music", open.getStringExtra("channelName"));
    }

    @Test
    public void playlistsTabOpensPlaysRenamesAndDeletes() {
        ListView list = (ListView) tab(MyPlaylistFragment.class).getView().findViewById(R.id.listview2);
        // One row at the start: the default playlist, which the intent extras below show has id 1.
        assertTrue(Host.await(() -> list.getCount() == 1, 5000));
        assertEquals("My playlist", ((PlaylistEntity) list.getItemAtPosition(0)).getName());
        drainStarted();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoByPlaylistIdActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("playlistId", -1));
        assertEquals("My playlist", open.getStringExtra("playlistName"));

        PlaylistEntity mine = (PlaylistEntity) list.getItemAtPosition(0);
        // The first category video goes into the default playlist through the same helper the
        // dialogs use. A second playlist with id 7 is added straight through the repository, and
        // the broadcast makes the tab reload to two rows.
        PlaylistDialogs.addVideoToPlaylist(home, loadedCategory(1).get(0),
                new unnamed.PlaylistDao(unnamed.DatabaseManager.getDatabase(home)), mine,
                new unnamed.VideoDao(unnamed.DatabaseManager.getDatabase(home), home));
        new PlaylistRepository(home).addPlaylist(new PlaylistEntity(7, "Road trip", "", 0));
        home.sendBroadcast(new Intent("action.it.com.refesh.my.playlist"));
        assertTrue(Host.await(() -> list.getCount() == 2, 5000));
        Host.settle(300);

        // The default playlist now holds one video, so "play all" broadcasts that single id at
        // position 0.
        menu(row(list, "My playlist"), R.id.menu_play_all);
        assertEquals("vidPop00001@0", played());

        // An empty name and a name already in use each end in a toast. A new name is saved, after
        // which the list reads "Road trip,Jazz nights".
        menu(row(list, "My playlist"), R.id.menu_rename);
        assertEquals("Invalid playlist name", answer(""));
        menu(row(list, "My playlist"), R.id.menu_rename);
        assertEquals("Playlist Road trip already existed. Please try again", answer("Road trip"));
        menu(row(list, "My playlist"), R.id.menu_rename);
        answer("Jazz nights");
        assertTrue(Host.await(() -> names(list).equals("Road trip,Jazz nights"), 5000));

        menu(row(list, "Road trip"), R.id.menu_delete);
        // Delete asks for confirmation, and the positive button of the latest dialog carries it
        // out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> names(list).equals("Jazz nights"), 5000));
    }

    @Test
    @Config(qualifiers = "h1000dp") // all rows on screen: a drag near the edge would scroll the list
    public void favoritesPlayReorderAndRemove() {
        // The first three category videos are favorited in order and the list shows them newest
        // first, so tapping row 1 yields "vidPop00003,vidPop00002,vidPop00001@1".
        for (VideoObject v : loadedCategory(3)) {
            PlaylistDialogs.addToFavorite(home, v);
        }
        RecyclerView list = list(BookmarkFragment.class);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 3, 5000));
        // Adding a video that is already a favorite is refused with a toast instead of a second
        // row.
        assertEquals("This video already exists in favorite", favoriteAgain(loadedCategory(1).get(0)));
        assertTrue(Host.texts(list).contains("Summer Lights - Acoustic Version"));
        row(list, 1).performClick();
        assertEquals("vidPop00003,vidPop00002,vidPop00001@1", played());

        View first = row(list, 0);
        // A long press on row 0 followed by a move down of 1.2 row heights drags it past row 1.
        // The stored order becomes 00002,00003,00001.
        finger(list, first, true, 0, first.getHeight() * 1.2f);
        assertEquals("vidPop00002,vidPop00003,vidPop00001", ids(new VideoRepository(home).getFavorites()));
        // With no long press, a sideways move of 80% of the list width swipes row 2 away, removing
        // vidPop00001 from the stored favorites.
        finger(list, row(list, 2), false, list.getWidth() * 0.8f, 0);
        assertEquals("vidPop00002,vidPop00003", ids(new VideoRepository(home).getFavorites()));
        menu(row(list, 0), R.id.menu_delete);
        assertEquals("vidPop00003", ids(new VideoRepository(home).getFavorites()));
    }

    @Test
    public void historyPutsThePlayedVideoOnTopPlaysReordersAndRemoves() {
        ArrayList<VideoObject> videos = loadedCategory(2);
        // Playing video 0, then 1, then 0 again leaves only two history entries, with video 0 on
        // top: a replay moves its entry rather than adding a new one.
        play(videos.get(0));
        play(videos.get(1));
        play(videos.get(0));
        RecyclerView list = list(HistoryFragment.class);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 2, 5000));
        Host.settle(300);
        assertEquals("vidPop00001,vidPop00002", ids(new VideoRepository(home).getHistory()));
        assertEquals("Summer Lights - Official Video", Host.texts(row(list, 0)).get(0));
        row(list, 1).performClick();
        assertEquals("vidPop00001,vidPop00002@1", played());

        // Calls onMove directly instead of dragging. Swapping positions 0 and 1 is written to the
        // repository straight away.
        callback(HistoryFragment.class).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        assertEquals("vidPop00002,vidPop00001", ids(new VideoRepository(home).getHistory()));
        Host.settle(300);
        menu(row(list, 0), R.id.menu_delete);
        assertEquals("vidPop00001", ids(new VideoRepository(home).getHistory()));
        // onSwiped with START on the one remaining row empties the stored history.
        callback(HistoryFragment.class).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals("", ids(new VideoRepository(home).getHistory()));
    }

    // ---- helpers ----

    private Fragment tab(Class<?> type) {
        // Returns the first fragment of the given type and fails the test if the activity holds
        // none.
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    private RecyclerView list(Class<?> type) {
        return (RecyclerView) tab(type).getView().findViewById(R.id.card_recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // The row must be laid out: findViewHolderForAdapterPosition returns null for a position
        // that has no bound view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The Category tab's videos as the stand-in delivered them (the objects every list hands on). */
    private ArrayList<VideoObject> loadedCategory(int count) {
        RecyclerView list = list(TopFragment.class);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 9, 10000));
        ArrayList<VideoObject> videos = ((unnamed.VideoRecyclerAdapter) list.getAdapter()).getVideos();
        // A new list holding the first count videos, so callers keep these objects even when the
        // adapter's list changes.
        return new ArrayList<>(videos.subList(0, count));
    }

    /** Records a played video the way the player does (PlayerActivity.saveToHistory). */
    private void play(VideoObject video) {
        // The player is only created, not started or resumed, before saveToHistory runs; destroy()
        // then ends it.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(home, PlayerActivity.class)).create();
        player.get().saveToHistory(video);
        player.destroy();
    }

    /** A finger on a row: down at its centre, a long press if asked, a move by (dx, dy) in steps, up. */
    private static void finger(RecyclerView list, View row, boolean longPress, float dx, float dy) {
        // Coordinates are in the list's frame. y adds the row's top, and x takes half the row
        // width, which is the centre when the row starts at the list's left edge.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1500 ms exceeds the platform's long-press timeout, so a long press is
        // detected; 20 ms is a plain touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1500 : 20));
        // Ten equal steps, each followed by 20 ms idle. For example, dy = 120 moves the touch by
        // 12, 24, … 120 px, so the list sees a gradual motion rather than one jump.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // The settle gives the drop or swipe time to finish before the caller reads the
        // repository.
        Host.settle(1000);
    }

    private String favoriteAgain(VideoObject v) {
        PlaylistDialogs.addToFavorite(home, v);
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the tab's ItemTouchHelper calls on a drag or a swipe. */
    private ItemTouchHelper.Callback callback(Class<?> type) {
        // Reads the fragment's private touchHelper field, then the helper's mCallback field, by
        // reflection, so renaming either field breaks this lookup.
        ItemTouchHelper helper = ReflectionHelpers.getField(tab(type), "touchHelper");
        return ReflectionHelpers.getField(helper, "mCallback");
    }

    private static void menu(View row, int item) {
        row.findViewById(R.id.btn_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails if the item is hidden for this row. The item's click listener is then called
        // directly rather than through the popup window.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.settle(200);
    }

    /** Types a name into the latest name dialog and presses Ok; returns the toast shown, if any. */
    private static String answer(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(name);
        // Toasts are cleared first, so a null return means the dialog raised none, not that an
        // earlier toast was picked up.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(200);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(ListView list, String name) {
        Host.settle(200);
        // The name's index among the adapter items is used as a child index, which matches only
        // while every row is on screen and the list is unscrolled. An absent name gives indexOf
        // -1, and getChildAt returns null.
        return list.getChildAt(java.util.Arrays.asList(names(list).split(",")).indexOf(name));
    }

    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((PlaylistEntity) list.getItemAtPosition(i)).getName());
        }
        return String.join(",", names);
    }

    private void drainStarted() {
        while (shadowOf(home).getNextStartedActivity() != null) {
            // earlier starts are not the ones under test
        }
    }

    /** The list and position of the last "play this list" broadcast, as "id,id@position". */
    private static String played() {
        // Only the last matching broadcast counts, so at least one must have been sent before this
        // is called.
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action.it.com.item.listview.clicked".equals(i.getAction())) {
                last = i;
            }
        }
        ArrayList<VideoObject> list = last.getParcelableArrayListExtra("videoLists");
        return ids(list) + "@" + last.getIntExtra("videoPosition", -1);
    }

    private static String ids(List<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject v : videos) {
            ids.add(v.getVideoId());
        }
        return String.join(",", ids);
    }
}
