package com.sybenex.android.mop;

/**
 * Hears logins and logouts, once registered with BaseManager.addLoginListener.
 */
interface OnLoginStateChangeListener {
    void onLoggedIn();

    void onLoggedOut();
}
