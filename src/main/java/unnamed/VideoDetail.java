/*
 * Mutable holder for the details of a video or a playlist. Every String field starts empty and
 * every number at zero, so the getters return non-null values until a setter stores null.
 */
package unnamed;

import android.text.Html;

public class VideoDetail {

    private String title;
    private String url;
    private String description;
    private String channelName;
    private String thumbnailUrl;
    /**
     * Stored and returned unchanged; no unit or conversion is applied in this class.
     */
    private int duration;
    private long timestamp;
    /**
     * Kept as a String, unlike the int ids used for local playlists in PlaylistEntity.
     */
    private String playlistId;
    private String channelTitle;
    private String publishedDate;
    private int itemCount;

    public VideoDetail () {
        title = "";
        url = "";
        description = "";
        channelName = "";
        thumbnailUrl = "";
        duration = 0;
        timestamp = 0;
        playlistId = "";
        channelTitle = "";
        publishedDate = "";
        itemCount = 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Converts the stored HTML description to plain text on each call, removing markup and
     * decoding entities. A description set to null would reach fromHtml as null.
     */
    public String getPlainDescription() {
        return Html.fromHtml(description).toString();
    }

    /**
     * Stores the raw text; conversion happens only when getPlainDescription reads it.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    /**
     * Starts at 0 and changes only through setItemCount.
     */
    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
    
}
