/*
 * Formats a millisecond count as minutes and seconds.
 */
package unnamed;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss".
     */
    public static String format(int ms) {
        // Truncates: 61999 ms gives 61 s, shown as 1:01.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
