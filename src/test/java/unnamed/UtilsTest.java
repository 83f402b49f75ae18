package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helpers the lists and the players show their numbers with, and the settings they start from. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void durationsAreParsedAndShown() {
        // the Data API's ISO 8601 durations, through TimeUtils.parseDuration ("HH:MM:SS" and "MM:SS")
        assertEquals(3725, YouTubeRepository.parseDuration("PT1H2M5S"));
        // 1h 2m 5s = 3600 + 120 + 5 = 3725 seconds, and 58 minutes = 3480 seconds.
        assertEquals(3480, YouTubeRepository.parseDuration("PT58M"));
        assertEquals(222, YouTubeRepository.parseDuration("PT3M42S"));
        assertEquals(45, YouTubeRepository.parseDuration("PT45S"));
        assertEquals(3725, TimeUtils.parseDuration("01:02:05"));
        assertEquals(222, TimeUtils.parseDuration("03:42"));

        assertEquals("03:42", TimeUtils.formatDurationSec(222));
        // Under an hour both parts are padded (03:42). From an hour on, the hours are not padded
        // (1:02:05).
        assertEquals("1:02:05", TimeUtils.formatDurationSec(3725));
        // Milliseconds are cut, not rounded: 45999 ms shows 00:45.
        assertEquals("00:45", TimeUtils.formatDurationMs(45999));
        // the time left, past the end (duration - position < 0), shows 00:00
        assertEquals("00:00", TimeUtils.formatDurationMs(-1500));
    }

    @Test
    public void countsAreShortened() {
        assertEquals("999", AppUtils.formatCount(999));
        assertEquals("1.5K", AppUtils.formatCount(1500));
        // One decimal only below 10 of a unit: 1500 gives 1.5K, but 10500 gives 10K.
        assertEquals("10K", AppUtils.formatCount(10500));
        assertEquals("15K", AppUtils.formatCount(15000));
        assertEquals("1.5M", AppUtils.formatCount(1520000));
        assertEquals("10M", AppUtils.formatCount(10500000));
        // A long, since 12345678901 is past int range.
        assertEquals("12B", AppUtils.formatCount(12345678901L));
    }

    @Test
    public void settingsStartAtTheirDefaults() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        // the first favourite, history entry and playlist get 1: the lists show only values > 0
        assertEquals(1, settings.getBookmarkCount());
        assertEquals(1, settings.getHistoryCount());
        assertEquals(1, settings.getPlaylistCount());
        // videos play in the floating player, are cached, and the stream map is found on the watch page
        assertEquals(1, settings.getPlayerEnabled());
        assertEquals(1, settings.getFloatEnabled());
        assertEquals(1, settings.getDownStatus());
        assertEquals("url_encoded_fmt_stream_map", settings.getSeparatorYt());
        assertEquals("http://www.youtube.com/get_video_info?video_id=", settings.getVideoInfoUrl());
    }
}
