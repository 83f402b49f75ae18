/*
 * Gives callers playlist operations without touching the database directly. Each method fetches
 * the shared database from DatabaseManager with the stored context, wraps it in a new PlaylistDao
 * and forwards the call. Only addPlaylist runs inside a transaction. Return values from the DAO
 * are dropped, so callers cannot tell whether a row changed.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class PlaylistRepository {
    private Context context;

    public PlaylistRepository(Context context) {
        this.context = context;
    }

    public void addPlaylist(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        // Must come after getDatabase, which opens the connection that beginTransaction checks
        // for.
        DatabaseManager.beginTransaction();
        playlistDao.insertPlaylist(playlist);
        DatabaseManager.endTransaction();
    }

    public void deletePlaylist(int id) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        playlistDao.deletePlaylist(id);
    }

    public ArrayList<PlaylistEntity> getAllPlaylists() {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        return playlistDao.getAllPlaylists();
    }

    public boolean hasPlaylists() {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        return playlistDao.hasPlaylists();
    }

    public void updatePlaylist(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        playlistDao.updatePlaylist(playlist);
    }

    public void updateImageAndCount(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        playlistDao.updateImageAndCount(playlist);
    }
}
