package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * Request codes for PendingIntents. Each call gives a new one, so a PendingIntent is never taken
 * for an earlier one with other extras; the count starts from the clock, so a restarted app does
 * not hand out the codes of the last run again.
 */
public class RequestCodes {
    /**
     * The cast keeps the low 32 bits of the clock, so the first code may be negative.
     */
    private static int lastCode = (int) System.currentTimeMillis();

    public static int next() {
        return ++lastCode;
    }
}
