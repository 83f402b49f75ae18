package unnamed;

import unnamed.YouTubeRepository.Quality;

public class VideoStreamLink {
    private Quality quality;
    private String url;

    public VideoStreamLink(Quality quality, String url) {
        this.quality = quality;
        this.url = url;
    }

    public Quality getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "YoutubeVideo [videoQuality=" + quality + ", streamingUrl=" + url + "]";
    }

}
