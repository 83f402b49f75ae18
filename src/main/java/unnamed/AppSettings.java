/*
 * Wraps one private SharedPreferences file with typed getters and setters for counters, feature
 * switches, player state and a few strings and URLs. Each getter gives its own default for a
 * missing key. Each setter writes one key with apply, which updates the in-memory value at once
 * and writes to disk in the background. An instance holds nothing but the preferences handle, so
 * separate instances read and write the same stored values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.services.youtube.YouTube;

public class AppSettings {

    /**
     * Renaming this file would make every setting fall back to its default.
     */
    private static final String PREFS_NAME = "app_settings";

    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Every boolean setting defaults to false when unset.
     */
    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // counters for the order of favorites, history entries and playlist ids
    public int getBookmarkCount() {
        // The bookmark, history and playlist counters default to 1 when unset.
        return getInt("bookmarkCount", 1);
    }

    public void setBookmarkCount(int value) {
        putInt("bookmarkCount", value);
    }

    public int getHistoryCount() {
        return getInt("historyCount", 1);
    }

    public void setHistoryCount(int value) {
        putInt("historyCount", value);
    }

    public int getPlaylistCount() {
        return getInt("playlistCount", 1);
    }

    public void setPlaylistCount(int value) {
        putInt("playlistCount", value);
    }

    public int getSearchCount() {
        // Unlike the other counters, this one defaults to 0.
        return getInt("searchCount", 0);
    }

    public void setSearchCount(int value) {
        putInt("searchCount", value);
    }

    // 0 plays in PlayerActivity, otherwise in the floating player
    public int getPlayerEnabled() {
        // Like several getters below it, this has no setter in this class, so it returns only a
        // value already stored or its default, here 1.
        return getInt("playerEnabled", 1);
    }

    public int getDownStatus() {
        return getInt("downStatus", 1);
    }

    public int getFloatEnabled() {
        return getInt("floatEnabled", 1);
    }

    public int getHdEnabled() {
        // HD defaults to off (0), while most other switches default to 1.
        return getInt("hdEnabled", 0);
    }

    public int getFloatingSize() {
        return getInt("floatingSize", 1);
    }

    public void setFloatingSize(int value) {
        putInt("floatingSize", value);
    }

    public int getFloatStatus() {
        return getInt("floatStatus", 0);
    }

    public void setFloatStatus(int value) {
        putInt("floatStatus", value);
    }

    public int getRepeat() {
        return getInt("repeat", 0);
    }

    public void setRepeat(int value) {
        putInt("repeat", value);
    }

    public int getTimeSleep() {
        // Milliseconds: DateTimeDialog stores the picked minutes times 60000 here. Defaults to 0.
        return getInt("timeSleep", 0);
    }

    public void setTimeSleep(int value) {
        putInt("timeSleep", value);
    }

    public int getTabShow() {
        return getInt("tabShow", 1);
    }

    public int getAdmobEnable() {
        return getInt("admobEnable", 1);
    }

    public int getBackShows() {
        return getInt("backShows", 1);
    }

    public int getSearchShow() {
        return getInt("searchShow", 1);
    }

    public String getInterstitialId() {
        // Empty string when nothing is stored.
        return prefs.getString("interstitialId", "");
    }

    public String getSeparatorYt() {
        return prefs.getString("separatorYt", "url_encoded_fmt_stream_map");
    }

    public String getVideoInfoUrl() {
        // The default ends in a bare video_id= parameter.
        return prefs.getString("videoInfoUrl", "http://www.youtube.com/get_video_info?video_id=");
    }

    // the user's YouTube Data API key
    public String getYoutubeApiKey() {
        return prefs.getString("youtubeApiKey", "");
    }

    // root URL of the YouTube Data API that YouTubeRepository's client talks to
    public String getApiRootUrl() {
        return prefs.getString("apiRootUrl", YouTube.DEFAULT_ROOT_URL);
    }

    public void setApiRootUrl(String value) {
        prefs.edit().putString("apiRootUrl", value).apply();
    }

    public boolean isActivityRunning() {
        return getBoolean("activityRunning");
    }

    public void setActivityRunning(boolean value) {
        putBoolean("activityRunning", value);
    }

    public boolean isColored() {
        return getBoolean("colored");
    }

    public void setColored(boolean value) {
        putBoolean("colored", value);
    }

    public boolean isEnableSleep() {
        return getBoolean("enableSleep");
    }

    public void setEnableSleep(boolean value) {
        putBoolean("enableSleep", value);
    }

    public boolean isMusicOnly() {
        // Stored under the key onlyFlag; changing the key would lose saved values.
        return getBoolean("onlyFlag");
    }

    public void setMusicOnly(boolean value) {
        putBoolean("onlyFlag", value);
    }

    public boolean isRandom() {
        return getBoolean("random");
    }

    public void setRandom(boolean value) {
        putBoolean("random", value);
    }

    public boolean isScreenOff() {
        return getBoolean("screenOff");
    }

    public void setScreenOff(boolean value) {
        putBoolean("screenOff", value);
    }

    public boolean isServices() {
        return getBoolean("services");
    }

    public void setServices(boolean value) {
        putBoolean("services", value);
    }
}
