package net.mivorio.dev715649.app1006548;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time as minutes and seconds, such as "3:07"; zero or less gives "0:00".
     *
     * @param ms Time in milliseconds.
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
