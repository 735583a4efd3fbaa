/*
 * Formats a UTC instant as whole seconds plus a zone offset in seconds into a comma-separated
 * #TIME line, or gives null when either is outside its accepted range.
 */
package com.example.motonav;

/**
 * Encodes the phone clock for the terminal.
 */
public final class PhoneClockWire {
    private PhoneClockWire() {}

    /** Returns the time payload, or null when the time is implausible. */
    public static String encode(long utcMilliseconds, int offsetSeconds) {
        long seconds = utcMilliseconds / 1000L;
        if (utcMilliseconds < 1_577_836_800_000L || seconds >= 4_102_444_800L
                || offsetSeconds < -50_400 || offsetSeconds > 50_400) return null;
        return "#TIME," + seconds + "," + offsetSeconds;
    }
}
