package unnamed;

import android.text.Html;

public class VideoDetail {

    private String title;
    private String url;
    private String description;
    private String channelName;
    private String thumbnailUrl;
    private int duration;
    private long timestamp;

    public VideoDetail () {
        title = "";
        url = "";
        description = "";
        channelName = "";
        thumbnailUrl = "";
        duration = 0;
        timestamp = 0;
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

    public String getPlainDescription() {
        return Html.fromHtml(description).toString();
    }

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
    
}
