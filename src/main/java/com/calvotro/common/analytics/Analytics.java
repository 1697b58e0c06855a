/*
 * Queues error reports as rows in a content provider scoped to the current account. error() lazily
 * creates one shared instance. log turns a Throwable into its message and stack-trace text, and
 * the private log hands the work to a single background thread. There _log builds an
 * AnalyticMessage, gives it a fresh base-32 id and inserts it through
 * UnstableContentResolverClient. When the provider cannot be reached, a warning is logged and the
 * report is dropped.
 */
package com.calvotro.common.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.calvotro.common.message.AnalyticMessage;
import com.calvotro.common.metrics.UnstableContentResolverClient;
import com.calvotro.sdk.IIds;
import com.calvotro.sdk.IdsImpl;
import com.calvotro.sdk.util.CloverAccount;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Analytics {
    private final static String TAG = "Analytics";
    /**
     * A single worker thread runs inserts in submission order and off the caller's thread.
     */
    private final Executor exec = Executors.newSingleThreadExecutor();
    private static Analytics instance;
    private final Context context;
    /**
     * Created on first use in getClient and reused afterwards.
     */
    private UnstableContentResolverClient client;

    Analytics(Context context) {
        // The application context keeps the shared instance from holding the caller's activity.
        this.context = context.getApplicationContext();
    }

    private void log(final AnalyticType type, final Class<?> clazz, final String sClass, final String message, final List<String> params, final String ex, final String trace) {
        exec.execute(new Runnable() {
            @Override public void run() {
                _log(type, clazz, sClass, message, params, ex, trace);
            }
        });
    }

    void _log(final AnalyticType type, final Class<?> clazz, final String sClass, final String message, final List<String> params, final String ex, final String trace) {
        final AnalyticMessage analytic = toMessage(type, clazz, sClass, message, params, ex, trace);

        final ContentValues cv = new ContentValues();
        // Each row gets a new id from getIds() alongside the message serialized as JSON.
        cv.put(AnalyticsContract.AnalyticsColumns.UUID, getIds().nextBase32Id());
        cv.put(AnalyticsContract.AnalyticsColumns.JSON, analytic.toJSON());
        final UnstableContentResolverClient client = getClient();
        // Without an account there is no client, so the report is discarded rather than retried.
        if (client == null) {
            Log.w(TAG, "Unable to queue analytics (client is null)");
            return;
        }
        try {
            Uri result = client.insert(cv, null);
            if (result == null) {
                Log.w(TAG, "Unable to queue analytics (result is null)");
            }
        } catch (Exception ex2) {
            Log.w(TAG, "Unable to queue analytics", ex2);
        }
    }

    AnalyticMessage toMessage(final AnalyticType type, final Class<?> clazz, final String sClass, final String message, final List<String> params, final String ex, final String trace) {
        // A null class is recorded as "(unknown)".
        return new AnalyticMessage(context, type, clazz != null ? clazz.getName() : "(unknown)", sClass, message, params, ex, trace);
    }

    IIds getIds() {
        return new IdsImpl();
    }

    UnstableContentResolverClient getClient() {
        if (client == null) {
            // The field stays null while no account exists, so a later call tries again once one
            // does.
            if (CloverAccount.getAccount(context) == null) {
                return null;
            }

            client = new UnstableContentResolverClient(
                    context.getContentResolver(),
                    AnalyticsContract.Analytics.contentUriWithAccount(CloverAccount.getAccount(context))
            );
        }
        return client;
    }

    void log(final AnalyticType type, final Class<?> clazz, final String sClass, final String message, final List<String> params, final Throwable t) {
        log(
                type,
                clazz,
                sClass,
                message,
                params,
                t != null ? t.getMessage() : null,
                t != null ? Log.getStackTraceString(t) : null
        );
    }

    public static void error(final Context context, final Class<?> clazz, final String sClass, final String message, final List<String> params, final Throwable t) {
        if (instance == null) {
            // The context is used only on the first call; later calls reuse the instance built
            // from it.
            instance = new Analytics(context);
        }
        instance.log(AnalyticType.ERROR, clazz, sClass, message, params, t);
    }
}
