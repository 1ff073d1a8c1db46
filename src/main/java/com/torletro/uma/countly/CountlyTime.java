/*
 * Captures the current time once and derives two values from that same instant: a whole-second
 * timestamp, and the default zone's UTC offset as a signed hours-and-minutes string.
 */
package com.torletro.uma.countly;

import java.util.TimeZone;

final class CountlyTime
{
    private final long time;
    private final long timeZoneOffset;

    CountlyTime()
    {
        time = System.currentTimeMillis();
        // The offset is taken for the captured instant, so daylight saving that applies at that
        // moment is included.
        timeZoneOffset = TimeZone.getDefault().getOffset(time);
    }

    int getTimestamp()
    {
        return (int) (time / 1000);
    }

    String getTimeZone() {
        return formatTimeZone(timeZoneOffset);
    }

    static String formatTimeZone(long timeZoneOffset) {
        final int sign = timeZoneOffset >= 0 ? '+' : '-';
        // For example, -12600000 ms is 210 minutes, which splits into 3 hours and 30 minutes and
        // is formatted as -0330.
        final int absTimeZoneOffsetInMinutes = (int) (Math.abs(timeZoneOffset) / 1000 / 60);
        final int hourOfTimeOffset = absTimeZoneOffsetInMinutes / 60;
        final int minuteOfTimeOffset = absTimeZoneOffsetInMinutes % 60;
        return String.format("%c%02d%02d", sign, hourOfTimeOffset, minuteOfTimeOffset);
    }
}
