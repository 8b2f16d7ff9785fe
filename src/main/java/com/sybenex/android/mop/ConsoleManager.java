package com.sybenex.android.mop;

/**
 * The developer console's state: while it is active, requests carry B3 tracing headers.
 */
public class ConsoleManager {
    private static final ConsoleManager INSTANCE = new ConsoleManager();

    private boolean mActivated;

    public static ConsoleManager get() {
        return INSTANCE;
    }

    public boolean getActivationStatus() {
        return mActivated;
    }
}
