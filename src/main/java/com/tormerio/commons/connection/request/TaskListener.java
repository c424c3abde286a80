/*
 * Receives a task's outcome; onError's exception is null when only the status failed.
 */
package com.tormerio.commons.connection.request;

public interface TaskListener
{
    public void onComplete(RequestTask task);

    public void onError(RequestTask task, Exception e);
}
