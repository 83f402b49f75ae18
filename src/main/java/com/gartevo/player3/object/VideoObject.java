/*
 * Holds one video's metadata, local cache state and stream URLs, and can be passed between Android
 * components as a Parcelable. Every field starts as an empty string or zero. Many properties have
 * several getter or setter names that read or write the same field, so a value set through one
 * name can be read through any other name for that field. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package com.gartevo.player3.object;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoObject implements Parcelable {

    // one field per property; the code calls most of them by several names (the API, database and player names)
    private String videoId = "";
    private String title = "";
    private String author = "";
    private String thumbnailUrl = "";
    private String largeThumbnailUrl = "";
    private int duration = 0;
    private long viewCount = 0;
    private String publishedAt = "";
    private String localPath = "";
    /**
     * Cache state as an int, written by four differently named setters.
     */
    private int cache = 0;
    /**
     * Favorite order; 0 by default.
     */
    private int favorite = 0;
    /**
     * History order; 0 by default.
     */
    private int history = 0;
    private int playlistId = 0;
    private String highQualityUrl = "";
    private String lowQualityUrl = "";
    private String description = "";
    private long likeCount = 0;
    private long dislikeCount = 0;
    private long subscriberCount = 0;
    private String channelThumbnailUrl = "";
    private String category = "";

    public VideoObject() {
    }

    /**
     * Reads must follow writeToParcel one for one. A field added in only one of the two, or in a
     * different place, shifts every later field into the wrong slot.
     */
    protected VideoObject(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        author = in.readString();
        thumbnailUrl = in.readString();
        largeThumbnailUrl = in.readString();
        duration = in.readInt();
        viewCount = in.readLong();
        publishedAt = in.readString();
        localPath = in.readString();
        cache = in.readInt();
        favorite = in.readInt();
        history = in.readInt();
        playlistId = in.readInt();
        highQualityUrl = in.readString();
        lowQualityUrl = in.readString();
        description = in.readString();
        likeCount = in.readLong();
        dislikeCount = in.readLong();
        subscriberCount = in.readLong();
        channelThumbnailUrl = in.readString();
        category = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbnailUrl);
        dest.writeString(largeThumbnailUrl);
        dest.writeInt(duration);
        dest.writeLong(viewCount);
        dest.writeString(publishedAt);
        dest.writeString(localPath);
        dest.writeInt(cache);
        dest.writeInt(favorite);
        dest.writeInt(history);
        dest.writeInt(playlistId);
        dest.writeString(highQualityUrl);
        dest.writeString(lowQualityUrl);
        dest.writeString(description);
        dest.writeLong(likeCount);
        dest.writeLong(dislikeCount);
        dest.writeLong(subscriberCount);
        dest.writeString(channelThumbnailUrl);
        dest.writeString(category);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            return new VideoObject(in);
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    // id
    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Same field as getVideoId.
     */
    public String getYtId() {
        return videoId;
    }

    public void setYtId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * A third read-only name for videoId.
     */
    public String getYoutubeId() {
        return videoId;
    }

    // title
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * getName and setName share the title field.
     */
    public String getName() {
        return title;
    }

    public void setName(String title) {
        this.title = title;
    }

    // author
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * The channel title is stored in author, so the channel and author names can't differ.
     */
    public String getChannelTitle() {
        return author;
    }

    public void setChannelTitle(String author) {
        this.author = author;
    }

    /**
     * A setter-only alias for author.
     */
    public void setChannelName(String author) {
        this.author = author;
    }

    // thumbnail
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * getImage, setImage and getThumbnail all use thumbnailUrl.
     */
    public String getImage() {
        return thumbnailUrl;
    }

    public void setImage(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnail() {
        return thumbnailUrl;
    }

    /**
     * Has only this setter. In this class the value is read only by writeToParcel.
     */
    public void setLargeThumbnailUrl(String largeThumbnailUrl) {
        this.largeThumbnailUrl = largeThumbnailUrl;
    }

    // duration in seconds
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Counts are long, so they hold values above Integer.MAX_VALUE.
     */
    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    // date
    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    /**
     * getDate and setDate share publishedAt.
     */
    public String getDate() {
        return publishedAt;
    }

    public void setDate(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    // path of the cached file
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Path, FilePath and LocalPath all name the same field.
     */
    public String getPath() {
        return localPath;
    }

    public void setPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFilePath() {
        return localPath;
    }

    public void setFilePath(String localPath) {
        this.localPath = localPath;
    }

    // cache state
    public int getCache() {
        return cache;
    }

    public void setCache(int cache) {
        this.cache = cache;
    }

    /**
     * setCacheStatus, setDownloadState and setDownloadStatus all write cache; getCache is the only
     * reader.
     */
    public void setCacheStatus(int cache) {
        this.cache = cache;
    }

    public void setDownloadState(int cache) {
        this.cache = cache;
    }

    public void setDownloadStatus(int cache) {
        this.cache = cache;
    }

    // favorite order
    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    /**
     * getFavoriteOrder and setBookmarkPosition use favorite too.
     */
    public int getFavoriteOrder() {
        return favorite;
    }

    public void setFavoriteOrder(int favorite) {
        this.favorite = favorite;
    }

    public void setBookmarkPosition(int favorite) {
        this.favorite = favorite;
    }

    // history order
    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    /**
     * getHistoryOrder, setHistoryOrder and setHistoryIndex all use history.
     */
    public int getHistoryOrder() {
        return history;
    }

    public void setHistoryOrder(int history) {
        this.history = history;
    }

    public void setHistoryIndex(int history) {
        this.history = history;
    }

    // id of the local playlist the row was read from
    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    // stream URL 1 (hd)
    public String getHighQualityUrl() {
        return highQualityUrl;
    }

    public void setHighQualityUrl(String highQualityUrl) {
        this.highQualityUrl = highQualityUrl;
    }

    /**
     * Another read-only name for the hd URL.
     */
    public String getSourceUrl() {
        return highQualityUrl;
    }

    // stream URL 2 (sd)
    public String getLowQualityUrl() {
        return lowQualityUrl;
    }

    public void setLowQualityUrl(String lowQualityUrl) {
        this.lowQualityUrl = lowQualityUrl;
    }

    /**
     * Medium and low quality share one field, so the later of the two setters wins.
     */
    public void setMediumQualityUrl(String lowQualityUrl) {
        this.lowQualityUrl = lowQualityUrl;
    }

    /**
     * Another read-only name for the sd URL.
     */
    public String getAlternateSourceUrl() {
        return lowQualityUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public long getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(long dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(long subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public String getChannelThumbnailUrl() {
        return channelThumbnailUrl;
    }

    public void setChannelThumbnailUrl(String channelThumbnailUrl) {
        this.channelThumbnailUrl = channelThumbnailUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
