/*
 * Deletes every song link of one playlist through a fresh PlaylistSongDao on the shared database.
 * Errors in the delete are swallowed inside the DAO.
 */
package unnamed;

import android.content.Context;

public class PlaylistSongRepository {
    private Context context;

    public PlaylistSongRepository(Context context) {
        this.context = context;
    }

    public void deletePlaylistSongs(int id) {
        PlaylistSongDao playlistSongDao = new PlaylistSongDao(DatabaseManager.getDatabase(this.context));
        playlistSongDao.removePlaylistSongs(id);
    }

}
