/*
 * Maintains the join table, which links a playlistId to song ids stored as text. The table has no
 * key, so duplicates are prevented only by the check in addSong. In IdNamePair, getId carries the
 * playlist id and getName carries the song id.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistSongDao {
    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("Create Table joinTable(playlistId integer,songId text)");
    }

    public PlaylistSongDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds one row from the literal playlist id and the bound song id. WHERE NOT EXISTS turns it
     * into a no-op when the same pair is already stored. The song id is bound twice, once for each
     * placeholder.
     */
    public void addSong(IdNamePair item) {
        // inserts the pair only if it is not already present
        String stmt = "INSERT INTO joinTable SELECT "+ item.getId() +", ?"
                +" WHERE NOT EXISTS(SELECT * FROM joinTable WHERE playlistId = "+ item.getId()+" AND songId = ?)";
        this.database.execSQL(stmt, new Object[]{String.valueOf(item.getName()), String.valueOf(item.getName())});
    }

    /**
     * Errors are swallowed, so a failed delete looks the same as one that matched nothing.
     */
    public void removeSong(IdNamePair item) {
        try {
            this.database.delete("joinTable", "playlistId = "+ item.getId()+" AND songId = ?", new String[]{String.valueOf(item.getName())});
        } catch (Exception e) {
        }

    }

    public void removePlaylistSongs(int playlistId) {
        try {
            this.database.delete("joinTable", "playlistId = "+ playlistId, null);
        } catch (Exception e) {
        }

    }

    /**
     * Starts from an empty pair and replaces it with the first matching row. Returns true when
     * that row's id and song id equal the arguments.
     */
    public boolean containsSong(int playlistId, String itemId) {
        IdNamePair item = new IdNamePair();
        String SELECT_QUERY = "SELECT * FROM joinTable WHERE playlistId = "+ playlistId+" AND songId = ?";
        Cursor cursor = this.database.rawQuery(SELECT_QUERY, new String[]{String.valueOf(itemId)});
        if (cursor.moveToFirst()) {
            item = new IdNamePair(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();

        return item.getId() == playlistId && item.getName().equals(itemId);
    }
}
