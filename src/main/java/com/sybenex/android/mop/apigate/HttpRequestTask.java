package com.sybenex.android.mop.apigate;

/**
 * One request of a HttpRequestTaskQueueExecutor: it sends itself and answers the listener.
 */
public abstract class HttpRequestTask {
    public abstract void execute(BaseHttpRequest.Listener listener);
}
