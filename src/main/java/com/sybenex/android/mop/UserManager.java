package com.sybenex.android.mop;

/**
 * The logged-in user's values, as the login stored them.
 */
class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    static UserManager get() {
        return INSTANCE;
    }

    /** Null while nobody is logged in. */
    String getGameAccountId() {
        return NcPreference.getGameAccountId();
    }
}
