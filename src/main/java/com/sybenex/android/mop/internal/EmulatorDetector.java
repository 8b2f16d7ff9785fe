/*
 * Checks build properties and emulator file markers in a fixed order and returns the first
 * emulator they match, or null when none match. Genymotion is tested first, then BlueStacks by two
 * files on disk, then Nox, then the stock SDK emulator. Because the first match wins, a build that
 * fits two rules reports the earlier one. Property strings are lower-cased before testing, so the
 * tests ignore case.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * Tells whether the app runs in a known emulator, from the build properties and the emulators'
 * own files.
 */
public class EmulatorDetector {
    public enum EmulatorType {
        GENYMOTION("Genymotion"),
        BLUESTACKS("BlueStacks"),
        NOX("Nox"),
        ANDROID_SDK("Android SDK emulator");

        private final String mEmulatorName;

        EmulatorType(String emulatorName) {
            mEmulatorName = emulatorName;
        }

        public String getEmulatorName() {
            return mEmulatorName;
        }
    }

    private final Context mContext;

    private EmulatorDetector(Context context) {
        mContext = context;
    }

    public static EmulatorDetector get(Context context) {
        return new EmulatorDetector(context);
    }

    /** The emulator found, or null on a device. */
    public EmulatorType detect() {
        String manufacturer = lower(Build.MANUFACTURER);
        String hardware = lower(Build.HARDWARE);
        String product = lower(Build.PRODUCT);
        if (manufacturer.contains("genymotion") || product.contains("vbox86p")) {
            return EmulatorType.GENYMOTION;
        }
        if (new File("/data/.bluestacks.prop").exists() || new File("/system/bin/bstk").exists()) {
            return EmulatorType.BLUESTACKS;
        }
        if (hardware.contains("nox") || product.contains("nox")) {
            return EmulatorType.NOX;
        }
        // An SDK image is recognised by goldfish or ranchu hardware, a fingerprint starting with
        // generic, or a product that is exactly sdk or starts with sdk_.
        if (hardware.equals("goldfish") || hardware.equals("ranchu") || lower(Build.FINGERPRINT).startsWith("generic")
                || product.startsWith("sdk_") || product.equals("sdk")) {
            return EmulatorType.ANDROID_SDK;
        }
        return null;
    }

    private static String lower(String value) {
        // Locale.US keeps lower-casing the same whatever the device language; a null property
        // becomes empty so the contains, equals and startsWith calls above never run on null.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }
}
