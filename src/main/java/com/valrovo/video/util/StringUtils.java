package com.valrovo.video.util;

import java.util.Locale;

public class StringUtils {

    /**
     * Milliseconds as a play time: "mm:ss", or "hh:mm:ss" from one hour on. 75000 gives "01:15",
     * 3725000 gives "01:02:05".
     */
    public static String generateTime(long time) {
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
