/*
 * Exercises VideoRepository, PlaylistRepository and the DAOs against the database from
 * DatabaseManager, which is closed after each test. One test checks that a VideoObject's alias
 * getters still agree after a database save, a cache update and a Parcel round trip. Others check
 * the ordering of favorites and history, playlist renaming, membership and deletion, and that
 * PlaylistSongDao.containsSong closes its cursor. The play helper takes the running count from
 * AppSettings as the history index, raises the count, and then updates or inserts the video.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.gartevo.player3.object.VideoObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The model and the database the lists rest on: one VideoObject under all its names, and the DAO queries. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private Context context;
    private VideoRepository videos;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        videos = new VideoRepository(context);
    }

    @After
    public void tearDown() {
        // Each test gets a new Robolectric application, so the connection opened for the previous
        // one is closed here.
        DatabaseManager.getDatabase(context).close();
    }

    /** A video as YouTubeRepository.fetchVideoDetails builds it from a Data API result. */
    private static VideoObject fromApi(String id, String title) {
        // Every field that assertSameVideo compares is set here, so a field lost in storage or in
        // a parcel shows up as a mismatch.
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        video.setChannelTitle("Pop Music");
        video.setTitle(title);
        video.setThumbnailUrl("http://127.0.0.1/thumb/" + id + "/medium.png");
        video.setDuration(222);
        video.setViewCount(1520000);
        video.setPublishedAt("2024-06-01T15:00:00.000Z");
        return video;
    }

    private static void assertSameVideo(VideoObject video, String id, String title) {
        // The three id getters, the two title getters, the three thumbnail getters, the author and
        // channel getters and the two date getters must each return the same value.
        for (String each : new String[]{video.getVideoId(), video.getYtId(), video.getYoutubeId()}) {
            assertEquals(id, each);
        }
        assertEquals(title, video.getTitle());
        assertEquals(title, video.getName());
        String thumb = "http://127.0.0.1/thumb/" + id + "/medium.png";
        for (String each : new String[]{video.getThumbnailUrl(), video.getImage(), video.getThumbnail()}) {
            assertEquals(thumb, each);
        }
        assertEquals("Pop Music", video.getAuthor());
        assertEquals("Pop Music", video.getChannelTitle());
        assertEquals("2024-06-01T15:00:00.000Z", video.getPublishedAt());
        assertEquals("2024-06-01T15:00:00.000Z", video.getDate());
        assertEquals(222, video.getDuration());
        assertEquals(1520000, video.getViewCount());
    }

    private static List<String> ids(List<VideoObject> list) {
        List<String> ids = new ArrayList<>();
        for (VideoObject video : list) {
            ids.add(video.getVideoId());
        }
        return ids;
    }

    @Test
    public void aVideoKeepsItsFieldsThroughTheDatabaseAndAParcel() {
        VideoObject video = fromApi("vidPop00001", "Summer Lights");
        videos.saveVideo(video);
        assertSameVideo(videos.getVideoById("vidPop00001"), "vidPop00001", "Summer Lights");
        // A freshly saved video is not cached until its cache status and local path are set and
        // stored with updateCache.
        assertFalse(videos.isCached("vidPop00001"));

        // as VideoDownloader marks a finished download
        String path = "/sdcard/PlayCacher/vidPop00001.mp4";
        video.setCacheStatus(1);
        video.setLocalPath(path);
        videos.updateCache(video);
        VideoObject stored = videos.getVideoById("vidPop00001");
        // getFilePath returns what setLocalPath stored, and getCache returns what setCacheStatus
        // stored.
        assertEquals(path, stored.getFilePath());
        assertEquals(1, stored.getCache());
        assertTrue(videos.isCached("vidPop00001"));
        assertEquals(Collections.singletonList("vidPop00001"), ids(videos.getCachedVideos()));

        // the lists handed to the players travel as Parcelables
        video.setHighQualityUrl("http://hd");
        video.setMediumQualityUrl("http://sd");
        video.setBookmarkPosition(2);
        video.setHistoryIndex(3);
        video.setPlaylistId(4);
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes createFromParcel read from the start of what writeToParcel
        // wrote; recycle() then returns the parcel.
        parcel.setDataPosition(0);
        VideoObject copy = VideoObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertSameVideo(copy, "vidPop00001", "Summer Lights");
        assertEquals(path, copy.getPath());
        assertEquals(1, copy.getCache());
        // The high-quality URL is also the source URL and the stream URL AppUtils picks, and the
        // medium one is both the low-quality and the alternate URL.
        assertEquals("http://hd", copy.getSourceUrl());
        assertEquals("http://hd", AppUtils.getStreamUrl(copy));
        assertEquals("http://sd", copy.getLowQualityUrl());
        assertEquals("http://sd", copy.getAlternateSourceUrl());
        // The bookmark position, history index and playlist id read back as favorite order,
        // history order and playlist id.
        assertEquals(2, copy.getFavoriteOrder());
        assertEquals(3, copy.getHistoryOrder());
        assertEquals(4, copy.getPlaylistId());
    }

    /** What PlayerActivity.saveToHistory and the floating players do when a video starts. */
    private void play(VideoObject video) {
        AppSettings settings = new AppSettings(context);
        // With a count of 5, the video gets index 5 and the count becomes 6, so each later play
        // gets a higher index.
        video.setHistoryIndex(settings.getHistoryCount());
        settings.setHistoryCount(settings.getHistoryCount() + 1);
        // updateHistory is used for a video already stored, saveVideo for a new one.
        if (videos.hasVideo(video.getVideoId())) {
            videos.updateHistory(video);
        } else {
            videos.saveVideo(video);
        }
    }

    @Test
    public void favoritesAndHistoryListNewestFirstFromTheFirstEntry() {
        VideoObject pop = fromApi("vidPop00001", "Summer Lights");
        PlaylistDialogs.addToFavorite(context, pop);
        PlaylistDialogs.addToFavorite(context, fromApi("vidRock0001", "Thunder Road"));
        // Favoriting vidPop00001 a second time is ignored. Favorites therefore hold two entries,
        // newest first: Rock, then Pop.
        PlaylistDialogs.addToFavorite(context, fromApi("vidPop00001", "Summer Lights"));
        play(fromApi("vidJazz0001", "Blue Night"));
        // Replaying pop, already stored as a favorite, puts it ahead of the jazz video in history.
        // The jazz video keeps all its fields and does not become a favorite.
        play(pop);

        assertEquals(Arrays.asList("vidRock0001", "vidPop00001"), ids(videos.getFavorites()));
        assertEquals(Arrays.asList("vidPop00001", "vidJazz0001"), ids(videos.getHistory()));
        assertSameVideo(videos.getHistory().get(1), "vidJazz0001", "Blue Night");
        assertTrue(videos.isFavorite("vidPop00001"));
        assertFalse(videos.isFavorite("vidJazz0001"));
    }

    @Test
    public void playlistsAndTheirVideos() {
        PlaylistRepository playlists = new PlaylistRepository(context);
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
        // Playlist ids are taken from the count in AppSettings; first and first + 1 are used
        // below.
        int first = new AppSettings(context).getPlaylistCount();
        playlists.addPlaylist(new PlaylistEntity(first, "Road trip", "", 0));
        playlists.addPlaylist(new PlaylistEntity(first + 1, "Chill", "", 0));
        assertTrue(playlistDao.existsByName("Road trip"));

        PlaylistEntity road = playlistDao.getPlaylist(first);
        road.setName("Summer trip");
        // After the rename, the old name no longer exists, and getAllPlaylists returns "Chill"
        // before "Summer trip".
        playlists.updatePlaylist(road);
        assertFalse(playlistDao.existsByName("Road trip"));
        List<String> names = new ArrayList<>();
        for (PlaylistEntity playlist : playlists.getAllPlaylists()) {
            names.add(playlist.getName());
        }
        assertEquals(Arrays.asList("Chill", "Summer trip"), names);

        PlaylistDialogs.addVideoToPlaylist(context, fromApi("vidPop00001", "Summer Lights"), playlistDao, road, videoDao);
        PlaylistDialogs.addVideoToPlaylist(context, fromApi("vidRock0001", "Thunder Road"), playlistDao, road, videoDao);
        // vidPop00001 is added twice but kept once: the playlist holds two videos, its count is 2
        // and its image is the thumbnail of the first video added.
        PlaylistDialogs.addVideoToPlaylist(context, fromApi("vidPop00001", "Summer Lights"), playlistDao, road, videoDao);
        List<VideoObject> inRoad = videos.getPlaylistVideos(first);
        List<String> ids = ids(inRoad);
        // The ids are sorted so that only which videos belong to the playlist is checked, not
        // their order.
        Collections.sort(ids);
        assertEquals(Arrays.asList("vidPop00001", "vidRock0001"), ids);
        assertEquals(first, inRoad.get(0).getPlaylistId());
        assertEquals(2, playlistDao.getPlaylist(first).getCount());
        assertEquals("http://127.0.0.1/thumb/vidPop00001/medium.png", playlistDao.getPlaylist(first).getImage());
        assertTrue(videos.getPlaylistVideos(first + 1).isEmpty());

        VideoObject pop = inRoad.get(ids(inRoad).indexOf("vidPop00001"));
        // Only the video is passed, so the playlist comes from the playlist id the loaded object
        // carries, checked above.
        PlaylistDialogs.removeVideoFromPlaylist(context, pop);
        assertEquals(Collections.singletonList("vidRock0001"), ids(videos.getPlaylistVideos(first)));
        assertEquals(1, playlistDao.getPlaylist(first).getCount());

        // Deleting the playlist also leaves getPlaylistVideos empty for its id.
        playlists.deletePlaylist(first);
        assertEquals(1, playlists.getAllPlaylists().size());
        assertTrue(videos.getPlaylistVideos(first).isEmpty());
    }

    /** Asking whether a playlist holds a video it does not hold closes the query's cursor. */
    @Test
    public void containsSongClosesItsCursorWhenNotFound() {
        List<Cursor> cursors = new ArrayList<>();
        // The cursor factory records each cursor the database opens, so the test can see whether
        // containsSong closed the one it used.
        SQLiteDatabase db = SQLiteDatabase.create((database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        });
        // A fresh in-memory database holding only the playlist-song table, so containsSong must
        // answer false and opens exactly one cursor.
        PlaylistSongDao.createTable(db);
        assertFalse(new PlaylistSongDao(db).containsSong(1, "vidPop00001"));
        assertEquals(1, cursors.size());
        assertTrue(cursors.get(0).isClosed());
        db.close();
    }
}
