/*
 * Converts durations between whole seconds or milliseconds and clock strings.
 */
package unnamed;

import java.util.Locale;

public class TimeUtils {

    // seconds -> "MM:SS", or "H:MM:SS" from one hour on
    public static String formatDurationSec(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        // For example, 3725 gives hours 1, minutes 2 and secs 5, which is "1:02:05", while 125
        // gives "02:05".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    // milliseconds -> same form; negative values show 00:00
    public static String formatDurationMs(int millis) {
        // Integer division truncates, so 1999 ms shows as "00:01".
        return formatDurationSec(millis / 1000);
    }

    // "HH:MM:SS" or "MM:SS" -> seconds
    public static int parseDuration(String time) {
        String[] parts = time.trim().split(":");
        int seconds = 0;
        for (String part : parts) {
            // Each field shifts the total up by 60, so "1:02:05" gives ((1*60)+2)*60+5 = 3725. A
            // non-numeric field, including an empty string, throws NumberFormatException.
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }
}
