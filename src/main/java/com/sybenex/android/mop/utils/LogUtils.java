package com.sybenex.android.mop.utils;

import android.util.Log;

import com.sybenex.android.mop.NcEnvironment;

/**
 * The SDK's log. d, i, w, n and e print only while the log is enabled; force always prints. The
 * format is applied only when arguments are given, so a message may hold a literal '%'. A
 * Throwable as the last argument is logged with its stack trace.
 */
public class LogUtils {
    private static final String PREFIX = "NcMop.";

    public static void d(String tag, String format, Object... args) {
        if (isEnabled()) {
            Log.d(PREFIX + tag, format(format, args), throwable(args));
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (isEnabled()) {
            Log.i(PREFIX + tag, format(format, args), throwable(args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (isEnabled()) {
            Log.w(PREFIX + tag, format(format, args), throwable(args));
        }
    }

    /** Network traffic. */
    public static void n(String tag, String format, Object... args) {
        if (isEnabled()) {
            Log.v(PREFIX + tag, format(format, args), throwable(args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (isEnabled()) {
            Log.e(PREFIX + tag, format(format, args), throwable(args));
        }
    }

    public static void force(String tag, String format, Object... args) {
        Log.i(PREFIX + tag, format(format, args), throwable(args));
    }

    private static boolean isEnabled() {
        return NcEnvironment.get().getCurrentEnableLog();
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0 || format == null) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    private static Throwable throwable(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
