/*
 * Loads the application's manifest meta-data once, in the constructor, and getQueues later splits
 * the QUEUES value into queue names. If the package lookup fails or no meta-data exists, an empty
 * Bundle stands in, so getQueues returns an empty list.
 */
package com.calvotro.taskqueue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the queue settings from the application's manifest meta-data: the names of the queues to
 * start, as one comma-separated value under {@link #QUEUES}.
 */
class MetaDataParameters {
    private static final String TAG = "taskqueue";

    static final String QUEUES = "com.calvotro.taskqueue.queues";

    private final Bundle metaData;

    MetaDataParameters(Context context) {
        Bundle data = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            data = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no application info for " + context.getPackageName(), e);
        }
        // Falling back to an empty Bundle keeps metaData non-null, so getQueues needs no null
        // check.
        metaData = data != null ? data : new Bundle();
    }

    List<String> getQueues() {
        List<String> queues = new ArrayList<String>();
        String value = metaData.getString(QUEUES);
        if (value != null) {
            // For example, " a, ,b ," splits into " a", " " and "b " (the trailing empty piece is
            // dropped) and yields ["a", "b"]; a repeated name such as "a,a" is kept twice.
            for (String queue : value.split(",")) {
                if (!TextUtils.isEmpty(queue.trim())) {
                    queues.add(queue.trim());
                }
            }
        }
        return queues;
    }
}
