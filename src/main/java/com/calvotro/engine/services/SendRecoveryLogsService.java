/*
 * Gathers the device's recovery logs and queues them for upload. It asks a content provider,
 * through the call method "listFiles", for the files in the recovery directory. It expects two
 * parallel answers, "filePaths" and "fileUris", that must match by index. Each file is streamed
 * into one zip in a temp file in the cache directory, named by its last path segment. Only after
 * the zip is complete is a POST task for it inserted into a dedicated task queue, which sends it
 * later. An empty answer, a missing key or any IOException while building the zip ends the run
 * with nothing queued, and in the IOException case the partial zip is deleted.
 */
package com.calvotro.engine.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.internal.util.UnstableCallClient;
import com.calvotro.http.BaseCloverRequest.Method;
import com.calvotro.taskqueue.Task;
import com.calvotro.taskqueue.TaskQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendRecoveryLogsService extends IntentService {

    private static final String TAG = SendRecoveryLogsService.class.getSimpleName();

    /**
     * Passed as the argument of the provider's "listFiles" call, not opened directly.
     */
    private static final String RECOVERY_LOGS_DIR = "/cache/recovery/";
    private static final String POST_RECOVERY_LOGS_URL = "/v3/internal/recovery_logs";

    /**
     * Used both as the copy buffer size and as the BufferedInputStream buffer size.
     */
    private static final int BUFFER = 4096;

    /**
     * The task queue to use for recovery log tasks.
     *
     * @param context the calling context
     * @return the task queue
     */
    private static TaskQueue getTaskQueueInstance(Context context) {

        // Passes the application context, not the service itself, and uses a queue name of its own
        // for recovery-log tasks.
        return TaskQueue.getInstance(context.getApplicationContext(), "recovery-logs-tasks");
    }

    public SendRecoveryLogsService() {
        super(SendRecoveryLogsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        sendRecoveryLogs();
    }

    public void sendRecoveryLogs() {

        Uri authorityUri = Uri.parse("content://com.calvotro.service.provider");
        UnstableCallClient client = new UnstableCallClient(getContentResolver(), authorityUri);

        Bundle bundle = client.call("listFiles", RECOVERY_LOGS_DIR, null, Bundle.EMPTY);

        // An empty bundle means the provider returned no listing, so no archive is made.
        if (bundle.isEmpty()) {
            return;
        }

        String[] files = bundle.getStringArray("filePaths");
        ArrayList<Uri> uris = bundle.getParcelableArrayList("fileUris");

        // Both arrays are needed. The loop takes uris.get(i) for each path, so uris must have at
        // least as many entries as files.
        if (files == null || uris == null) {
            return;
        }

        FileOutputStream fileOutputStream = null;
        File outputZipFile = null;
        try {
            outputZipFile = File.createTempFile("postFile_", ".zip", getContext().getCacheDir());
            fileOutputStream = new FileOutputStream(outputZipFile);
            ZipOutputStream zos = null;
            try {
                zos = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

                // Stream each file into the zip
                byte data[] = new byte[BUFFER];
                for (int i = 0; i < files.length; i++) {

                    String fileName = files[i];
                    // Keeps only the last path segment as the zip entry name. For example,
                    // "/cache/recovery/last_log" becomes "last_log". Two files with the same final
                    // name make putNextEntry throw a ZipException, an IOException, which abandons
                    // the whole archive.
                    String[] paths = fileName.split(File.separator);

                    if (paths.length > 0) {
                        fileName = paths[paths.length - 1];
                    }
                    final Uri uri = uris.get(i);

                    // Opened read-only through the content resolver. A missing file throws
                    // FileNotFoundException, which is also an IOException and aborts the archive.
                    ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                    ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                    BufferedInputStream bis = new BufferedInputStream(autoCloseInputStream, BUFFER);

                    ZipEntry entry = new ZipEntry(fileName);
                    int count;

                    try {
                        zos.putNextEntry(entry);
                        while ((count = bis.read(data, 0, BUFFER)) != -1) {
                            zos.write(data, 0, count);
                        }
                    } finally {
                        // Closing the buffered stream also closes the AutoCloseInputStream and so
                        // the file descriptor, even when the copy fails.
                        bis.close();
                    }

                }
            } finally {
                if (zos != null) {
                    // Closing the zip stream writes the archive's central directory and closes the
                    // file stream beneath it. The outer finally's second close of that stream
                    // therefore has no further effect.
                    zos.close();
                }
            }
        } catch (IOException ex) {
            // The archive is deleted on failure so that no half-written zip is left in the cache
            // or queued.
            ALog.e(this, ex, "Unable to create recovery logs archive");
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (outputZipFile != null && outputZipFile.exists()) {
                outputZipFile.delete();
            }
            return;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        // Built only after the zip is closed, so the task always points to a finished archive. The
        // file is left in place for the queued task to send.
        Task task = new Task.Builder()
                .method(Method.POST)
                .uri(POST_RECOVERY_LOGS_URL)
                .postFile(outputZipFile)
                .build();
        getTaskQueueInstance(getContext()).insert(task);
    }


    /**
     * Returns the service itself, which supplies the cache directory and the content resolver used
     * while zipping.
     */
    public Context getContext() {
        return this;
    }
}
