/*
 * Runs a batch of HTTP tasks in parallel and joins their answers. execute starts every queued
 * task, stores each answer at its task's index, and calls the listener once the count of answers
 * reaches the number of tasks.
 */
package com.sybenex.android.mop.apigate;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends the tasks added and answers once, when every one has answered: one response a task, in
 * the order added, errors included. Without tasks it answers at once.
 */
public class HttpRequestTaskQueueExecutor {
    private final List<HttpRequestTask> mTasks = new ArrayList<>();

    public interface OnCompleteListener {
        void onComplete(@NonNull List<HttpResponse> responses);
    }

    public void add(HttpRequestTask task) {
        mTasks.add(task);
    }

    public void execute(final OnCompleteListener listener) {
        final HttpResponse[] responses = new HttpResponse[mTasks.size()];
        // The size is fixed here, so with no tasks the listener is called at once, on the calling
        // thread, with an empty list.
        if (responses.length == 0) {
            listener.onComplete(new ArrayList<HttpResponse>());
            return;
        }
        // A one-element array lets the anonymous listeners increment one shared count; a success
        // and an error each count once.
        final int[] answered = {0};
        for (int i = 0; i < responses.length; i++) {
            final int index = i;
            mTasks.get(i).execute(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    answer(response);
                }

                @Override
                public void onError(HttpResponse error) {
                    answer(error);
                }

                private void answer(HttpResponse response) {
                    // Storing by index keeps the list in task order even when answers arrive out
                    // of order.
                    responses[index] = response;
                    if (++answered[0] == responses.length) {
                        listener.onComplete(Arrays.asList(responses));
                    }
                }
            });
        }
    }
}
