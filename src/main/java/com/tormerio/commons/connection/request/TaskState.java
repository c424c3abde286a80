/*
 * Lifecycle stages of a RequestTask, read back with getState.
 */
package com.tormerio.commons.connection.request;

public enum TaskState
{
    INIT,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED,
}
