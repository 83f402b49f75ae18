/*
 * Exercises the browsing screens under Robolectric and the actions offered on their video rows.
 * Each screen is built as a real activity. Its list is read through the adapter's getVideos by
 * reflection, and a tap to play is checked through the last item-clicked broadcast rather than
 * through a started player. Rows are reached by scrolling to a position and settling, menu items
 * run through the latest shadow popup's listener, and dialogs are answered through the latest
 * shadow alert dialog. Each step therefore relies on the one before it having opened that menu or
 * dialog.
 */
package com.gartevo.player3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.gartevo.player3.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.PlaylistDao;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistEntity;
import unnamed.PlaylistRepository;
import unnamed.DatabaseManager;
import unnamed.VideoDao;
import unnamed.VideoRepository;

/** Search, a channel's playlists, a YouTube playlist's videos, a local playlist's videos, the video row menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void youtube() throws Exception {
        Host.youtube();
    }

    @Test
    public void searchSuggestsFindsFiltersSortsAndPlays() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchView box = ReflectionHelpers.getField(search, "searchView");
        // Typing without submitting asks for suggestions; three come back for sum.
        box.setQuery("sum", false);
        assertTrue(Host.await(() -> box.getSuggestionsAdapter().getCount() == 3, 10000));
        Cursor suggestions = box.getSuggestionsAdapter().getCursor();
        suggestions.moveToFirst();
        // Column 1 of the suggestion cursor holds the text in lower case.
        assertEquals("summer lights - official video", suggestions.getString(1));

        // Submitting with true runs the search itself.
        box.setQuery("summer", true);
        RecyclerView list = list(search);
        // startsWith, because a loading row may still follow the three results at first.
        assertTrue(Host.await(() -> ids(list).startsWith("vidPop00001,vidPop00003,vidPop00004"), 10000));
        Host.settle(1000);
        // After a second of settling no further page arrived, so exactly these three ids remain.
        assertEquals("scrolled to the end: no other results", "vidPop00001,vidPop00003,vidPop00004", ids(list));
        List<String> first = Host.texts(row(list, 0));
        assertTrue(first.toString(), first.containsAll(List.of("Summer Lights - Official Video", "Pop Music",
                "1.5M views", "03:42")));
        // The upload date is relative to now, so only its ago ending is checked.
        assertTrue(first.toString(), first.stream().anyMatch(t -> t.endsWith(" ago")));

        // The music-only filter runs a new search, which drops vidPop00004.
        shadowOf(search).clickMenuItem(R.id.menu_music_only);
        scrolled(list); // the old results, while the new search runs
        showsIds(list, "vidPop00001,vidPop00003");
        search.showSortDialog();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Checking sort option 1 and confirming puts vidPop00003 before vidPop00001.
        sort.getListView().setItemChecked(1, true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showsIds(list, "vidPop00003,vidPop00001");
        Host.settle(300);
        // Tapping row 1 plays the whole shown list from position 1, in played()'s id,id@position
        // form.
        row(list, 1).performClick();
        assertEquals("vidPop00003,vidPop00001@1", played());
    }

    @Test
    public void channelPlaylistsShowAndOpenTheirVideos() {
        // The channel screen reads the id and name extras; the name becomes the title.
        Intent pop = new Intent().putExtra("channelId", "UC-pop-genre-channel-001").putExtra("channelName", "Pop Music");
        PlaylistOfChannelActivity channel = Robolectric.buildActivity(PlaylistOfChannelActivity.class, pop).setup().get();
        RecyclerView list = list(channel);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 3, 10000));
        Host.settle(500);
        assertEquals("Pop Music", channel.getTitle().toString());
        // The first row shows the playlist title, its channel and its video count.
        assertTrue(Host.texts(row(list, 0)).containsAll(List.of("Pop Hits 2024", "Pop Music", "3 Videos")));
        assertTrue(Host.texts(list).containsAll(List.of("Pop Lyric Videos", "Behind the Scenes")));
        // Tapping a playlist starts VideoGenresActivity with the playlist's id and name as extras.
        row(list, 0).performClick();
        Intent open = shadowOf(channel).getNextStartedActivity();
        assertEquals(VideoGenresActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("PLpopHits2024", open.getStringExtra("playlistId"));
        assertEquals("Pop Hits 2024", open.getStringExtra("playlistName"));
        // Only created, not started, so the first page is still loading when the scroll event
        // arrives.
        RecyclerView loading = list(Robolectric.buildActivity(PlaylistOfChannelActivity.class, pop).create().get());
        scrolled(loading); // while the first page loads
        // A scroll during the first load must still end with exactly three rows.
        assertTrue(Host.await(() -> loading.getAdapter().getItemCount() == 3, 10000));
    }

    @Test
    public void youtubePlaylistShowsItsVideosAndTapPlays() {
        // Waits for the four videos of the jazz playlist through playlist().
        VideoGenresActivity jazz = playlist("PLjazzEssentials", "Jazz Essentials", 4);
        assertEquals("Jazz Essentials", jazz.getTitle().toString());
        assertTrue(Host.texts(list(jazz)).containsAll(List.of("Late Night Piano Jazz", "Blue Night Jazz - Live Session")));
        // Row 3 plays the list in its shown order from position 3.
        row(list(jazz), 3).performClick();
        assertEquals("vidJazz0002,vidJazz0001,vidJazz0003,vidJazz0004@3", played());
        // The pop playlist shows its three videos in this order, which the menu test below depends
        // on.
        assertEquals("vidPop00001,vidPop00003,vidPop00002", ids(list(playlist("PLpopHits2024", "Pop Hits 2024", 3))));
        Intent open = new Intent().putExtra("playlistId", "PLjazzEssentials").putExtra("playlistName", "Jazz Essentials");
        RecyclerView loading = list(Robolectric.buildActivity(VideoGenresActivity.class, open).create().get());
        scrolled(loading); // while the first page loads
        // A scroll during the first load must still end with exactly four rows.
        assertTrue(Host.await(() -> loading.getAdapter().getItemCount() == 4, 10000));
    }

    @Test
    public void localPlaylistShowsPlaysAndRemovesItsVideos() {
        // The local playlist the two videos are added to.
        PlaylistEntity mine = myPlaylist();
        // Video objects taken from the YouTube playlist screen, so they carry ids and titles;
        // positions 0 and 1 are vidPop00001 and vidPop00003.
        ArrayList<VideoObject> videos = videos(playlist("PLpopHits2024", "Pop Hits 2024", 3));
        Context app = RuntimeEnvironment.getApplication();
        PlaylistDao playlists = new PlaylistDao(DatabaseManager.getDatabase(app));
        VideoDao store = new VideoDao(DatabaseManager.getDatabase(app), app);
        // Adds the first two videos straight through the dialogs helper, without opening a dialog.
        PlaylistDialogs.addVideoToPlaylist(app, videos.get(0), playlists, mine, store);
        PlaylistDialogs.addVideoToPlaylist(app, videos.get(1), playlists, mine, store);

        Intent open = new Intent().putExtra("playlistId", mine.getPlaylistId()).putExtra("playlistName", "My playlist");
        VideoByPlaylistIdActivity screen = Robolectric.buildActivity(VideoByPlaylistIdActivity.class, open).setup().get();
        RecyclerView list = list(screen);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 2, 5000));
        Host.settle(300);
        assertEquals("My playlist", screen.getTitle().toString());
        String shown = ids(list);
        // The test does not fix the order within a local playlist, so either order passes; shown
        // records the one used.
        assertTrue(shown, shown.equals("vidPop00001,vidPop00003") || shown.equals("vidPop00003,vidPop00001"));
        // The second pop video's title appears, showing that rows carry titles stored with the
        // videos.
        assertTrue(Host.texts(list).contains("Summer Lights - Acoustic Version"));
        row(list, 1).performClick();
        assertEquals(shown + "@1", played());

        // The second shown id. Deleting row 0 must leave only it in the list and in the database,
        // with the playlist's count at 1.
        String kept = shown.split(",")[1];
        menu(row(list, 0), R.id.menu_delete).run();
        showsIds(list, kept);
        assertEquals(kept, ids(new VideoRepository(screen).getPlaylistVideos(mine.getPlaylistId())));
        assertEquals(1, playlists.getPlaylist(mine.getPlaylistId()).getCount());
    }

    @Test
    public void videoRowMenuFavoritesAddsToPlaylistsPlaysSharesAndDeletesCache() {
        // A playlist must exist so the picker has one to check.
        myPlaylist();
        VideoGenresActivity screen = playlist("PLpopHits2024", "Pop Hits 2024", 3);
        RecyclerView list = list(screen);

        // Favorite on row 1 (vidPop00003) shows a toast and leaves favorites holding just that
        // video.
        assertEquals("This video added to favorite", toast(menu(row(list, 1), R.id.menu_add_favorite)));
        assertEquals("vidPop00003", ids(new VideoRepository(screen).getFavorites()));

        // The neutral button adds to the checked playlist, My playlist; the same video a second
        // time is refused as a duplicate.
        assertEquals("Add Summer Lights - Acoustic Version to Playlist My playlist successed",
                toast(() -> pick(menu(row(list, 1), R.id.menu_add_playlist), DialogInterface.BUTTON_NEUTRAL)));
        assertEquals("Video already exists in Playlist My playlist",
                toast(() -> pick(menu(row(list, 1), R.id.menu_add_playlist), DialogInterface.BUTTON_NEUTRAL)));
        // The positive button asks for a new playlist's name; Mix is created with the row 0 video
        // in it.
        pick(menu(row(list, 0), R.id.menu_add_playlist), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Add Summer Lights - Official Video to Playlist Mix successed", toast(() -> name("Mix")));
        // A second playlist named Mix is refused, so Mix keeps its one video.
        pick(menu(row(list, 2), R.id.menu_add_playlist), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlist Mix already existed. Please try again", toast(() -> name("Mix")));
        // The assertion below relies on Mix coming first in getAllPlaylists.
        PlaylistEntity mix = new PlaylistRepository(screen).getAllPlaylists().get(0);
        assertEquals("Mix", mix.getName());
        assertEquals("vidPop00001", ids(new VideoRepository(screen).getPlaylistVideos(mix.getPlaylistId())));

        // Play now on row 2 plays the whole shown list from position 2.
        menu(row(list, 2), R.id.menu_play_now).run();
        assertEquals("vidPop00001,vidPop00003,vidPop00002@2", played());

        // Empties the started-activity queue so the next read returns the share.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // only the share below counts
        }
        menu(row(list, 2), R.id.menu_share).run();
        // The started intent is a chooser; EXTRA_INTENT holds the share intent inside it.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=vidPop00002", share.getStringExtra(Intent.EXTRA_TEXT));

        // Without a cached file the delete-cache item is hidden.
        assertFalse(popupItem(row(list, 0), R.id.menu_delete_video).isVisible());
        // Marks vidPop00001 as cached with a path under the app's files, so the next menu shows
        // the delete item.
        VideoObject cached = new VideoRepository(screen).getVideoById("vidPop00001");
        cached.setCacheStatus(1);
        cached.setLocalPath(screen.getFilesDir() + "/PlayCacher/vidPop00001.mp4");
        new VideoRepository(screen).updateCache(cached);
        assertEquals("Delete cache file", popupItem(row(list, 0), R.id.menu_delete_video).getTitle().toString());
        menu(row(list, 0), R.id.menu_delete_video).run();
        // Deleting sends a remove.file broadcast carrying the video; only the broadcast is checked
        // here, not the file.
        VideoObject removed = lastBroadcast("action.it.com.remove.file").getParcelableExtra("videoObject");
        assertEquals("vidPop00001", removed.getVideoId());
    }

    /** With no playlist yet, Add in the playlist picker adds nothing; the list stays usable. */
    @Test
    public void addToPlaylistWithNoPlaylistAddsNothing() {
        RecyclerView list = list(playlist("PLpopHits2024", "Pop Hits 2024", 3));
        // With no playlist, the neutral Add must create none and raise no error.
        pick(menu(row(list, 1), R.id.menu_add_playlist), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(new PlaylistRepository(RuntimeEnvironment.getApplication()).getAllPlaylists().isEmpty());
        // A later menu action on the same row still works.
        assertEquals("This video added to favorite", toast(menu(row(list, 1), R.id.menu_add_favorite)));
    }

    // ---- helpers ----

    /** The default playlist, made the way MyPlaylistFragment does on first run. */
    private static PlaylistEntity myPlaylist() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        // The current playlist counter is the first constructor argument; advancing it afterwards
        // gives a second call a different value.
        PlaylistEntity mine = new PlaylistEntity(settings.getPlaylistCount(), "My playlist", "", 0);
        new PlaylistRepository(RuntimeEnvironment.getApplication()).addPlaylist(mine);
        settings.setPlaylistCount(settings.getPlaylistCount() + 1);
        return mine;
    }

    private static VideoGenresActivity playlist(String id, String name, int count) {
        Intent open = new Intent().putExtra("playlistId", id).putExtra("playlistName", name);
        // Waits up to 10 s for exactly count rows, then settles 300 ms. A count that is never
        // reached fails the assertion.
        VideoGenresActivity screen = Robolectric.buildActivity(VideoGenresActivity.class, open).setup().get();
        assertTrue(Host.await(() -> list(screen).getAdapter().getItemCount() == count, 10000));
        Host.settle(300);
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.card_recycler_view);
    }

    /** Tells the list's scroll listeners it scrolled, as the list does on a scroll or layout. */
    private static void scrolled(RecyclerView list) {
        // dispatchOnScrolled is not public, so reflection calls it with dx and dy of 0; listeners
        // see a scroll with no movement.
        ReflectionHelpers.callInstanceMethod(com.android.internal.widget.RecyclerView.class, list, "dispatchOnScrolled",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0));
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first gets the row laid out; findViewHolderForAdapterPosition returns null for
        // a row that is not laid out, and the next line would then throw.
        list.scrollToPosition(position);
        Host.settle(200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Awaits the list's videos. */
    private static void showsIds(RecyclerView list, String expected) {
        // The wait's result is ignored; the assertEquals after it reports both id lists on
        // failure.
        Host.await(() -> ids(list).equals(expected), 10000);
        assertEquals(expected, ids(list));
    }

    private static ArrayList<VideoObject> videos(Activity screen) {
        return ReflectionHelpers.callInstanceMethod(list(screen).getAdapter(), "getVideos");
    }

    /** The ids the list's adapter shows ("loading" for the paging row). */
    private static String ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // Loops up to getItemCount, so only rows the list shows count; a null entry is the paging
        // row.
        ArrayList<VideoObject> videos = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getVideos");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ids.add(videos.get(i) == null ? "loading" : videos.get(i).getVideoId());
        }
        return String.join(",", ids);
    }

    private static String ids(List<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject v : videos) {
            ids.add(v.getVideoId());
        }
        return String.join(",", ids);
    }

    private static MenuItem popupItem(View row, int item) {
        // The option button opens the row's popup; the latest popup's menu is taken to be that
        // one.
        row.findViewById(R.id.btn_option).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item);
    }

    /** Opens the row's menu; running the result picks the item. */
    private static Runnable menu(View row, int item) {
        return () -> {
            // Only visible items may be chosen. The listener is called directly with the item,
            // then the looper settles so any dialog or toast it opens appears.
            MenuItem chosen = popupItem(row, item);
            assertTrue(chosen.isVisible());
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(chosen);
            Host.settle(200);
        };
    }

    /** Runs the action, then presses a button of the dialog it opened (the picker keeps its first playlist checked). */
    private static void pick(Runnable open, int button) {
        open.run();
        // Presses the button on the latest alert dialog, which the action is expected to have just
        // opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.settle(200);
    }

    private static void name(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText in the dialog's views, found depth-first.
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(200);
    }

    private static String toast(Runnable action) {
        // Resetting clears earlier toasts, so a null result means the action showed none.
        ShadowToast.reset();
        action.run();
        return ShadowToast.getTextOfLatestToast();
    }

    private static EditText editText(View view) {
        // Depth-first search that returns the first EditText found, or null if the tree has none.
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

    private static Intent lastBroadcast(String action) {
        // Keeps the last matching broadcast in send order, or null if none was sent.
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    /** The list and position of the last "play this list" broadcast, as "id,id@position". */
    private static String played() {
        // Throws NullPointerException if no such broadcast was sent; a missing position extra
        // shows as -1.
        Intent last = lastBroadcast("action.it.com.item.listview.clicked");
        ArrayList<VideoObject> list = last.getParcelableArrayListExtra("videoLists");
        return ids(list) + "@" + last.getIntExtra("videoPosition", -1);
    }
}
