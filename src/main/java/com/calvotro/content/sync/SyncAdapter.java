/*
 * Bridges the Android sync framework to a content provider: each sync request is forwarded with
 * ContentResolver.call, using method "sync" on the authority being synced, with the account and
 * SyncResult placed in the extras. A SyncResult in the reply has its fields copied into the
 * framework's own object, and any exception marks a database error and is passed to
 * onDatabaseError.
 */
package com.calvotro.content.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    private final String mTAG = getClass().getSimpleName();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult result) {
        if (Log.isLoggable(mTAG, Log.DEBUG)) {
            Log.d(mTAG, String.format(Locale.US, "onPerformSync(): authority=%s, account=%s", authority, account.name));
        }

        try {
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();

            // The provider's sync call receives these under "account" and "result"; extras is the
            // framework's bundle and is changed in place.
            extras.putParcelable("account", account);
            extras.putParcelable("result", result);
            Bundle response = getContext().getContentResolver().call(uri, "sync", authority, extras);
            if (response != null) {
                SyncResult newResult = response.getParcelable("result");
                if (newResult != null) {
                    // Copied field by field because the framework reads the result object it
                    // passed in, so the values must land in that object rather than in the
                    // reply's.
                    copySyncResult(newResult, result);
                }
            }
        }
        catch (Exception e) {
            // Any failure, including one thrown by the provider call, is reported to the framework
            // as a database error.
            result.databaseError = true;
            onDatabaseError(e, result);
        }
    }

    /**
     * Hook for error handling; by default it logs the exception together with the result.
     */
    public void onDatabaseError(Exception e, SyncResult result) {
        Log.e(mTAG, "Sync exception (" + result + ")", e);
    }

    public static void copySyncResult(SyncResult src, SyncResult dst) {
        dst.databaseError = src.databaseError;
        dst.delayUntil = src.delayUntil;
        dst.fullSyncRequested = src.fullSyncRequested;
        dst.moreRecordsToGet = src.moreRecordsToGet;
        dst.partialSyncUnavailable = src.partialSyncUnavailable;
        dst.tooManyDeletions = src.tooManyDeletions;
        dst.tooManyRetries = src.tooManyRetries;
        // no setters for stats so copy each field
        dst.stats.numInserts = src.stats.numInserts;
        dst.stats.numUpdates = src.stats.numUpdates;
        dst.stats.numDeletes = src.stats.numDeletes;
        dst.stats.numEntries = src.stats.numEntries;
        dst.stats.numSkippedEntries = src.stats.numSkippedEntries;
        dst.stats.numAuthExceptions = src.stats.numAuthExceptions;
        dst.stats.numConflictDetectedExceptions = src.stats.numConflictDetectedExceptions;
        dst.stats.numIoExceptions = src.stats.numIoExceptions;
        dst.stats.numParseExceptions = src.stats.numParseExceptions;
    }
}
