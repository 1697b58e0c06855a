package com.calvotro.taskqueue;

import android.content.Context;

import com.calvotro.http.CloverRequester;

import java.io.IOException;

/**
 * Sends a task without a file to the Clover cloud through the device's client-certificate
 * (mutual auth) HTTP client. The task's employee is sent as the account the request is made for;
 * an encrypted body goes with the PGP content type.
 */
class MutualAuthRequestTask extends RequestTask {

    protected MutualAuthRequestTask(Context context, Task task) {
        super(context, task);
    }

    @Override
    protected boolean supportsTask() {
        return task.postFile == null && super.supportsTask();
    }

    @Override
    protected String request() throws IOException {
        CloverRequester requester = CloverRequester.getInstance(context);
        try {
            String url = fetchUrl();
            boolean encrypted = Boolean.TRUE.equals(task.encrypted);
            switch (task.method) {
                case GET:
                    return requester.get(url, task.employeeId);
                case POST:
                    return requester.post(url, task.postData, task.employeeId, encrypted);
                case PUT:
                    return requester.put(url, task.postData, task.employeeId, encrypted);
                case DELETE:
                    return requester.delete(url, task.employeeId);
                default:
                    throw new IllegalArgumentException("unsupported method: " + task.method);
            }
        } finally {
            requester.close();
        }
    }
}
