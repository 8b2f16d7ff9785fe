package com.sybenex.android.mop;

/**
 * Hears the events of the SDK's web views.
 */
public interface OnWebViewEventListener {
    /** A page was opened. */
    String EVENT_OPEN = "open";
    /** A page finished loading. */
    String EVENT_PAGE_FINISHED = "page_finished";
    /** A page failed to load. */
    String EVENT_ERROR = "error";
    /** The web view was closed. */
    String EVENT_CLOSE = "close";

    void onEvent(String event, String url);
}
