/*
 * Measures wall-clock time since the object was created and formats it for display.
 */
package modules.vpn.util;

import java.util.Locale;

/**
 * Starts when created.
 */
public class Stopwatch {

    public final long startTime = System.currentTimeMillis();

    /**
     * The time since creation as h:mm:ss.
     */
    public String getElapsedTime() {
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        // Example: 3725 seconds give 1:02:05. Hours don't wrap, so 90000 seconds give 25:00:00.
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
