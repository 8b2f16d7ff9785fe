package com.sybenex.android.mop;

import java.util.TimeZone;

/**
 * Utility APIs of the SDK.
 */
public class NcUtil {
    /** The device's current offset from UTC, as "+09:00". */
    public static String getTimeZoneOffset() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
