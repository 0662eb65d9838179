/*
 * Converts the gap between two millisecond timestamps into whole elapsed minutes.
 */
package me.galvedex.utils;

public class DateTimeUtils {
    public static long minutesSinceServerCall(long timeStop, long timeStart) {
        // Integer division truncates twice: 150000 ms becomes 150 seconds, then 2 minutes.
        return (timeStop - timeStart) / 1000 / 60;
    }
}
