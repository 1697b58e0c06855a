package com.calvotro.taskqueue;

/**
 * The outcome of one RequestTask: the state the task moves to, the response body and whether a
 * failure is worth trying again.
 */
public class Response {

    public final TaskState state;
    public final String result;
    public final boolean retry;

    public Response(TaskState state, String result, boolean retry) {
        this.state = state;
        this.result = result;
        this.retry = retry;
    }
}
