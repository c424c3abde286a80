/*
 * Background worker for RequestTask.start. It runs the request off the caller's thread, stores the
 * parsed JSON or the error and the new state on the task, then posts at most one listener callback
 * to the task's Handler. Each posted callback checks the cancel flag again on the handler thread,
 * because cancellation can happen between posting and running.
 */
package com.tormerio.commons.connection.request;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;

class TaskThread extends Thread
{

    RequestTask task;
    TaskListener listener;
    private Handler handler;

    final RequestTask owner;

    public TaskThread(RequestTask owner, RequestTask task, Handler handler, TaskListener listener) {
        super();
        this.owner = owner;
        this.task = task;
        this.listener = listener;
        this.handler = handler;
    }

    public void run() {
        try {
            // Cancellation is checked only after the network call returns, so a cancelled task
            // still completes its request but stores and reports nothing.
            if (task.request.execute()) {
                if (task.isCancelled()) {
                    return;
                }
                String result = task.request.getBody();

                try {
                    final JSONObject json = new JSONObject(result);
                    task.result = json;

                    // Result and state are written before the post, so they are already set when
                    // onComplete runs.
                    task.setState(TaskState.FINISHED);

                    // The null check reads task.listener while the callback uses this thread's
                    // listener field; RequestTask.start passes the same object for both.
                    if (task.listener != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (task.isCancelled()) {
                                    return;
                                }
                                listener.onComplete(task);
                            }
                        });
                    }
                } catch (final JSONException jsonException) {
                    task.error = jsonException;
                    task.setState(TaskState.FAILED);

                    if (task.listener != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (task.isCancelled()) {
                                    return;
                                }
                                listener.onError(task, jsonException);
                            }
                        });
                    }
                }
            }
            else {
                // A non-200 status leaves error as it was, and onError receives null for the
                // exception.
                task.setState(TaskState.FAILED);

                if (task.listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (task.isCancelled()) {
                                return;
                            }
                            listener.onError(task, null);
                        }
                    });

                }
            }
        }
        catch (final HttpRequestException httpException) {
            // Only HttpRequestException reaches this branch; any other exception from execute or
            // getBody ends the thread with no callback and no state change.
            task.error = httpException;
            task.setState(TaskState.FAILED);

            if (task.listener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        if (task.isCancelled()) {
                            return;
                        }
                        listener.onError(task, httpException);
                    }
                });
            }
        }
    }
}
