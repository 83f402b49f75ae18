/*
 * Stores and queries video rows in a table keyed by the text ytId, where favorite, history and
 * cache hold integer flags or ordering values. Readers map columns by position: 1 name, 2 author,
 * 3 image, 4 ytId, 5 favorite, 6 history, 7 duration, 8 view count, 9 date, 10 path, 11 cache.
 * Column 0, Id, is never read or written by the shown methods. List readers return an empty list
 * instead of null and swallow read errors.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class VideoDao {
    private final SQLiteDatabase database;
    Context context;

    /**
     * Because ytId is the primary key, inserting a video that is already stored is ignored and
     * leaves the earlier row unchanged, including its favorite and history values.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL("Create Table VideoTable(Id INTEGER ,name text,author text,Image text," +
                "ytId text PRIMARY KEY,favorite integer,history integer," +
                "duration integer,ViewCount integer," +
                "date text,path text," +
                "cache integer)");
    }

    public VideoDao(SQLiteDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    /**
     * Returns -1 when the ytId already exists. Id is not put, so rows inserted here keep a NULL
     * Id.
     */
    public long insertVideo(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("name", video.getName());
        values.put("author", video.getAuthor());
        values.put("Image", video.getImage());
        values.put("ytId", video.getYtId());
        values.put("favorite", video.getFavorite());
        values.put("history", video.getHistory());
        values.put("duration", video.getDuration());
        values.put("ViewCount", video.getViewCount());
        values.put("date", video.getDate());
        values.put("path", video.getPath());
        values.put("cache", video.getCache());

        return this.database.insertWithOnConflict("VideoTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }


    /**
     * Orders by the favorite value, highest first, and leaves out rows at 0 or below: values 2, 0,
     * 5 give the order 5, 2.
     */
    public ArrayList<VideoObject> getFavorites() {
        Cursor cursor = null;
        ArrayList<VideoObject> videos = new ArrayList<>();

        try {
            String query = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY favorite DESC";

            cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();

                    video.setName(cursor.getString(1));
                    video.setAuthor(cursor.getString(2));
                    video.setImage(cursor.getString(3));
                    video.setYtId(cursor.getString(4));
                    video.setFavorite(cursor.getInt(5));
                    video.setHistory(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setDate(cursor.getString(9));
                    video.setPath(cursor.getString(10));
                    video.setCache(cursor.getInt(11));

                    videos.add(video);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {} finally {
            if (cursor != null) cursor.close();
        }

        return videos;
    }

    /**
     * Fills only ytId on each object, and every other field keeps its default. Matches cache equal
     * to exactly 1, while VideoRepository.isCached accepts any positive value.
     */
    public ArrayList<VideoObject> getCachedVideos() {
        Cursor cursor = null;
        ArrayList<VideoObject> videos = new ArrayList<>();

        try {
            String query = "SELECT ytId FROM VideoTable WHERE cache = 1";

            cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();

                    video.setYtId(cursor.getString(0));

                    videos.add(video);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {} finally {
            if (cursor != null) cursor.close();
        }

        return videos;
    }

    /**
     * Uses the same column mapping as getFavorites, ordered by the history value from highest to
     * lowest.
     */
    public ArrayList<VideoObject> getHistory() {
        Cursor cursor = null;
        ArrayList<VideoObject> videos = new ArrayList<>();

        try {
            String query = "SELECT * FROM VideoTable WHERE history > 0 ORDER BY history DESC";

            cursor = database.rawQuery(query, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();

                    video.setName(cursor.getString(1));
                    video.setAuthor(cursor.getString(2));
                    video.setImage(cursor.getString(3));
                    video.setYtId(cursor.getString(4));
                    video.setFavorite(cursor.getInt(5));
                    video.setHistory(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setDate(cursor.getString(9));
                    video.setPath(cursor.getString(10));
                    video.setCache(cursor.getInt(11));

                    videos.add(video);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {} finally {
            if (cursor != null) cursor.close();
        }

        return videos;
    }

    /**
     * The join places the join-table columns after the twelve video columns, so index 12 is the
     * join table's playlistId. Ordering is by the video Id column, which insertVideo leaves NULL,
     * so those rows have no defined order between them.
     */
    public ArrayList<VideoObject> getPlaylistVideos(int playlistId) {
        Cursor cursor = null;
        ArrayList<VideoObject> videos = new ArrayList<>();

        try {
            String query = "SELECT * FROM VideoTable INNER JOIN joinTable ON ytId = songId"
                    +" WHERE playlistId = "+ playlistId +" ORDER BY Id DESC";

            cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();

                    video.setName(cursor.getString(1));
                    video.setAuthor(cursor.getString(2));
                    video.setImage(cursor.getString(3));
                    video.setYtId(cursor.getString(4));
                    video.setFavorite(cursor.getInt(5));
                    video.setHistory(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setDate(cursor.getString(9));
                    video.setPath(cursor.getString(10));
                    video.setCache(cursor.getInt(11));

                    video.setPlaylistId(cursor.getInt(12));
                    videos.add(video);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {} finally {
            if (cursor != null) cursor.close();
        }

        return videos;
    }

    /**
     * Writes only history, matched by ytId. Returns the number of rows changed, which is 0 when
     * the video is not stored.
     */
    public int updateHistory(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("history", video.getHistory());

        return database.update("VideoTable", values, "ytId = ?", new String[]{String.valueOf(video.getYtId())});
    }

    /**
     * Path and cache flag are written together, so isCached sees both change at the same time.
     */
    public int updateCache(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("path", video.getPath());
        values.put("cache", video.getCache());

        return database.update("VideoTable", values, "ytId = ?", new String[]{String.valueOf(video.getYtId())});
    }

    /**
     * Writes only the favorite value. A value of 0 or below drops the video from getFavorites.
     */
    public int updateFavorite(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("favorite", video.getFavorite());

        return database.update("VideoTable", values, "ytId = ?", new String[]{String.valueOf(video.getYtId())});
    }

    /**
     * LIKE with wildcards on both sides makes this a substring match, and the first matching row
     * is used. For "abc", a stored "xabcx" also matches. SQLite LIKE ignores ASCII case, and any %
     * or _ in the id acts as a wildcard. Returns a blank object when nothing matches.
     */
    public VideoObject getVideoById(String videoId) {
        Cursor c = null;
        VideoObject song = new VideoObject();

        try {
            String SELECT_QUERY = "SELECT * FROM VideoTable where ytId like ?";


            c = this.database.rawQuery(SELECT_QUERY, new String[]{"%" + videoId + "%"});
            if(c.moveToFirst()) {
                song.setName(c.getString(1));
                song.setAuthor(c.getString(2));
                song.setImage(c.getString(3));
                song.setYtId(c.getString(4));
                song.setFavorite(c.getInt(5));
                song.setHistory(c.getInt(6));
                song.setDuration(c.getInt(7));
                song.setViewCount(c.getLong(8));
                song.setDate(c.getString(9));
                song.setPath(c.getString(10));
                song.setCache(c.getInt(11));

            }
        } catch (Exception e) {
        } finally {
            if(c != null) {
                c.close();
            }

        }
        return song;
    }

    /**
     * Uses the same substring match as getVideoById, and is true when any row matches.
     */
    public boolean hasVideo(String videoId) {

        String SELECT_QUERY = "SELECT * FROM VideoTable where ytId like ?";
        Cursor cursor = this.database.rawQuery(SELECT_QUERY, new String[]{"%" + videoId + "%"});
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) cursor.close();

        return found;
    }
}
