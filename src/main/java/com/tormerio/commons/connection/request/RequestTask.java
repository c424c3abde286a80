/*
 * Runs a SignedRequest and parses its response body into a JSONObject. execute does this on the
 * calling thread; start does it on a TaskThread, which posts the outcome to a TaskListener through
 * a Handler. The request, result, error and listener fields are package-visible so that TaskThread
 * can fill them in.
 */
package com.tormerio.commons.connection.request;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask
{

    private Handler handler;
    SignedRequest request;
    private boolean cancelled = false;
    JSONObject result;
    Exception error;
    TaskListener listener;
    private TaskState state;
    private TaskThread worker;

    private String tag;

    public RequestTask(SignedRequest request) {
        this(request, null, null);
    }

    public RequestTask(SignedRequest request, TaskListener listener) {
        this(request, null, listener);
    }

    public RequestTask(SignedRequest request, Handler hanlder, TaskListener listener) {

        this.request = request;
        this.handler = hanlder;
        this.listener = listener;
    }

    /**
     * Read under the task's lock so that the worker thread and the handler thread both see the
     * current flag.
     */
    final boolean isCancelled() {
        synchronized(this)
        {
            return cancelled;
        }
    }

    /**
     * Synchronous path with no listener calls: the state ends FINISHED only when the status was OK
     * and the body parsed as JSON, otherwise FAILED. error is set only when an exception was
     * thrown, so a non-OK status or bad JSON leaves it as it was.
     */
    public void execute() {
        try {
            state = TaskState.RUNNING;
            if (request.execute()) {
                state = TaskState.FINISHED;
                String result = request.getBody();

                try {
                    this.result = new JSONObject(result);
                } catch (JSONException jsonException) {
                    state = TaskState.FAILED;
                }
            }
            else {
                state = TaskState.FAILED;
                result = null;
            }

        } catch(Exception e) {
            state = TaskState.FAILED;
            this.result = null;
            this.error = e;
        }
    }


    public void setState(TaskState state) {
        this.state = state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public JSONObject getResult() {
        return result;
    }

    public void start() {
        // new Handler() binds to the calling thread's Looper, so without a given handler start
        // must be called on a thread that has one; callbacks then arrive on that thread.
        if(handler == null) {
            handler = new Handler();
        }
        worker = new TaskThread(this, this, handler, listener);
        worker.start();
        state = TaskState.RUNNING;
    }

    public TaskState getState() {
        return state;
    }
}
