package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class PlaylistRepository {
    private Context context;

    public PlaylistRepository(Context context) {
        this.context = context;
    }

    public void addPlaylist(Playlist2 playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        DatabaseManager.beginTransaction();
        playlistDao.insertPlaylist(playlist);
        DatabaseManager.endTransaction();
    }

    public void deletePlaylist(int id) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        playlistDao.deletePlaylist(id);
    }

    public ArrayList<Playlist2> getAllPlaylists() {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        return playlistDao.getAllPlaylists();
    }

    public boolean hasPlaylists() {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        return playlistDao.hasPlaylists();
    }

    public void updatePlaylist(Playlist2 playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        playlistDao.updatePlaylist(playlist);
    }

    public void updateImageAndCount(Playlist2 playlist) {
        PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(this.context));
        playlistDao.updateImageAndCount(playlist);
    }
}
