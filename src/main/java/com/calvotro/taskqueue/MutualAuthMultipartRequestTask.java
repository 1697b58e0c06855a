/*
 * supportsTask accepts a task only when it has a file, uses POST and passes RequestTask's own
 * check. request then streams that file to fetchUrl() under the "file" field and returns the
 * response body.
 */
package com.calvotro.taskqueue;

import android.content.Context;

import com.calvotro.http.BaseCloverRequest.Method;
import com.calvotro.http.MultipartRequester;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a task's file as a multipart POST through the device's client-certificate (mutual
 * auth) connection.
 */
class MutualAuthMultipartRequestTask extends RequestTask {

    static final String FILE_FIELD = "file";

    protected MutualAuthMultipartRequestTask(Context context, Task task) {
        super(context, task);
    }

    @Override
    protected boolean supportsTask() {
        return task.postFile != null && task.method == Method.POST && super.supportsTask();
    }

    @Override
    protected String request() throws IOException {
        // If the file is missing, FileNotFoundException, an IOException, is thrown here, before
        // the try; the finally block closes the stream however the post ends.
        InputStream in = new FileInputStream(task.postFile);
        try {
            return new MultipartRequester(context, true).post(fetchUrl(), FILE_FIELD, in, task.employeeId, false);
        } finally {
            in.close();
        }
    }
}
