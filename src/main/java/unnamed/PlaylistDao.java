/*
 * Reads and writes playlist rows through a database handle that the caller passes in. Each row has
 * an auto-increment key plus a separate playlistId, and every lookup, update and delete matches on
 * playlistId. Reads map columns by position (0 auto key, 1 playlistId, 2 name, 3 image, 4 video
 * count), so the column order in createTable must stay as declared. Deleting a playlist also
 * clears its rows from the join table that links playlists to songs.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlaylistDao {
    private final SQLiteDatabase database;

    /**
     * Runs from DatabaseHelper.onCreate, only when the database file is first created.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL("Create Table mPlaylistTable(Id_Auto INTEGER PRIMARY KEY AUTOINCREMENT," +
                "playlistId integer,Name text,Image text,countVideo integer)");
    }

    public PlaylistDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The two deletes run one after the other. An exception in the first skips the second and is
     * only printed.
     */
    public void deletePlaylist(int id) {
        try {
            database.delete("mPlaylistTable", "playlistId = "+ id, null);
            database.delete("joinTable", "playlistId = "+ id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new row id, or -1 when a conflict makes the insert be ignored. Id_Auto is the
     * only key, so a repeated playlistId still adds a second row.
     */
    public long insertPlaylist(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("playlistId", playlist.getPlaylistId());
        values.put("countVideo", playlist.getCount());

        return database.insertWithOnConflict("mPlaylistTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Puts the newest playlistId first: ids 3, 7, 5 come back as 7, 5, 3. Any error during reading
     * is swallowed and the rows read so far are returned, so an empty list can mean no rows or a
     * failure.
     */
    public ArrayList<PlaylistEntity> getAllPlaylists() {
        Cursor cursor = null;
        ArrayList<PlaylistEntity> playlists = new ArrayList<>();
        try {
            String query = "SELECT * FROM mPlaylistTable ORDER BY playlistId DESC";

            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    PlaylistEntity playlist = new PlaylistEntity();
                    playlist.setAutoId(cursor.getInt(0));
                    playlist.setPlaylistId(cursor.getInt(1));
                    playlist.setName(cursor.getString(2));
                    playlist.setImage(cursor.getString(3));
                    playlist.setCount(cursor.getInt(4));

                    playlists.add(playlist);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return playlists;
    }

    /**
     * Changes every row sharing the playlistId and returns how many changed. Neither playlistId
     * nor the auto key is written.
     */
    public int updatePlaylist(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCount());

        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }

    /**
     * Writes only image and count, leaving the stored name as it is.
     */
    public int updateImageAndCount(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCount());

        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }

    /**
     * Writes only the image column for rows with this playlistId.
     */
    public int updateImage(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());

        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }

    /**
     * Writes only the video count for rows with this playlistId.
     */
    public int updateCount(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("countVideo", playlist.getCount());

        return database.update("mPlaylistTable", values, "playlistId = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }

    /**
     * Returns an entity with default field values, never null, when no row matches or the query
     * fails. If several rows share the playlistId, only the first one read is used.
     */
    public PlaylistEntity getPlaylist(int playlistId) {
        Cursor c = null;
        PlaylistEntity playlistInfo = new PlaylistEntity();
        try {
            String SELECT_QUERY = "SELECT * FROM mPlaylistTable where playlistId = " + playlistId;

            c = database.rawQuery(SELECT_QUERY, null);
            if (c.moveToFirst()) {
                playlistInfo.setAutoId(c.getInt(0));
                playlistInfo.setPlaylistId(c.getInt(1));
                playlistInfo.setName(c.getString(2));
                playlistInfo.setImage(c.getString(3));
                playlistInfo.setCount(c.getInt(4));

                c.close();
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return playlistInfo;
    }

    /**
     * Name has no declared collation, so the comparison is exact and case-sensitive.
     */
    public boolean existsByName(String name) {
        String SELECT_QUERY = "SELECT * FROM mPlaylistTable where Name = ?";
        Cursor cursor = database.rawQuery(SELECT_QUERY, new String[]{String.valueOf(name)});
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) cursor.close();

        return count > 0;
    }

    /**
     * Counts every row only to test whether at least one exists.
     */
    public boolean hasPlaylists() {
        Cursor cursor = database.rawQuery("SELECT * FROM mPlaylistTable", null);
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) cursor.close();

        return count > 0;
    }
}
