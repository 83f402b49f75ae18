/*
 * Wraps VideoDao for callers. Each method opens the shared database through DatabaseManager,
 * builds a new VideoDao and forwards the call. Only saveVideo runs inside a transaction.
 * isFavorite and isCached turn the row found by getVideoById's substring match into a yes-or-no
 * answer.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

public class VideoRepository {
    private Context context;

    public VideoRepository(Context context) {
        this.context = context;
    }

    public void saveVideo(VideoObject item) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        DatabaseManager.beginTransaction();
        videoDao.insertVideo(item);
        DatabaseManager.endTransaction();
    }

    public ArrayList<VideoObject> getFavorites() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);

        return videoDao.getFavorites();
    }

    public ArrayList<VideoObject> getHistory() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);

        return videoDao.getHistory();
    }

    public ArrayList<VideoObject> getCachedVideos() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);

        return videoDao.getCachedVideos();
    }

    /**
     * The query returns videos by Id, highest first, and the loop reverses that: rows A, B, C come
     * back as C, B, A. With no rows, the same empty list is returned either way.
     */
    public ArrayList<VideoObject> getPlaylistVideos(int playlistId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        ArrayList<VideoObject> videos = videoDao.getPlaylistVideos(playlistId);

        // reverse the order returned by the query
        ArrayList<VideoObject> playlistVideos = new ArrayList<>();
        if (videos.size() > 0) {
            for (int i = videos.size()-1; i >= 0; i-- ) {
                playlistVideos.add(videos.get(i));
            }

            return playlistVideos;
        }

        return playlistVideos;
    }

    public void updateHistory(VideoObject item) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        videoDao.updateHistory(item);
    }

    public void updateFavorite(VideoObject item) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        videoDao.updateFavorite(item);
    }

    public void updateCache(VideoObject item) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        videoDao.updateCache(item);
    }

    /**
     * An empty ytId means getVideoById found no row and returned its blank object.
     */
    public boolean isFavorite(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        VideoObject item = videoDao.getVideoById(videoId);
        if (!TextUtils.isEmpty(item.getYtId()) && item.getFavorite() > 0) {
            return true;
        }
        return false;
    }

    public boolean hasVideo(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        return videoDao.hasVideo(videoId);
    }

    /**
     * On top of the substring lookup, requires the stored ytId to equal videoId exactly, the path
     * to contain "/PlayCacher/" and cache to be above 0. Asking for "abc" when only "abcd" is
     * stored finds that row but returns false.
     */
    public boolean isCached(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        VideoObject item = videoDao.getVideoById(videoId);
        if (!TextUtils.isEmpty(item.getYtId()) && item.getYtId().equals(videoId) && item.getPath().contains("/PlayCacher/") &&
                item.getCache() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns a blank object, not null, when no stored ytId contains videoId.
     */
    public VideoObject getVideoById(String videoId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(this.context), this.context);
        return videoDao.getVideoById(videoId);
    }
}
