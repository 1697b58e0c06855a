package com.calvotro.content.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.metrics.Counters;
import com.calvotro.content.Schema;
import com.calvotro.content.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SyncTask {

    public static final String TAG = SyncTask.class.getSimpleName();

    public static final String QPARAM_SYNC_ID = "syncId";
    public static final String QPARAM_SINCE = "modifiedSince";
    public static final String QPARAM_BEFORE = "modifiedBefore";
    public static final String QPARAM_LATEST = "mostRecent";
    public static final String QPARAM_DELETED = "deleted";
    public static final String QPARAM_REMOTE = "remote";

    public static final int DEFAULT_PENDING_LIMIT = 100;
    public static final int DEFAULT_APPLIED_LIMIT = 1000;
    public static final long DEFAULT_APPLIED_AGE_LIMIT_MS = TimeUnit.DAYS.toMillis(7);

    private final String mSyncId;
    protected final boolean mUseTransaction;

    protected Context mContext;
    protected Schema mSchema;
    protected SQLiteDatabase mDatabase;
    protected SyncApi mSync;
    private SyncResult mSyncResult;

    private int mPendingLimit;
    private int mAppliedLimit;
    private long mAppliedAgeLimitMs;

    public SyncTask() {
        // The default sync id is the creation time in milliseconds.
        this(Long.toString(System.currentTimeMillis()));
    }

    public SyncTask(String syncId) {
        this(syncId, true /* useTransaction */);
    }

    public SyncTask(boolean useTransaction) {
        this(Long.toString(System.currentTimeMillis()), useTransaction);
    }

    public SyncTask(String syncId, boolean useTransaction) {
        mSyncId = syncId;
        mUseTransaction = useTransaction;

        mPendingLimit = DEFAULT_PENDING_LIMIT;
        mAppliedLimit = DEFAULT_APPLIED_LIMIT;
        mAppliedAgeLimitMs = DEFAULT_APPLIED_AGE_LIMIT_MS;
    }

    public SyncTask init(Context context, Schema schema, SQLiteDatabase database, SyncApi sync, SyncResult syncResult) {
        mContext = context;
        mSchema = schema;
        mDatabase = database;
        mSync = sync;
        mSyncResult = syncResult;
        return this;
    }

    public final Context getContext() { return mContext; }
    public final Schema getSchema() { return mSchema; }
    public final SQLiteDatabase getDatabase() { return mDatabase; }
    public final SyncApi getSyncApi() { return mSync; }

    public String getSyncToken(SyncTable t) {
        return getSyncToken(t, System.currentTimeMillis());
    }

    public String getSyncToken(SyncTable t, long currentTimeMillis) {
        String modifiedSince = SyncProvider.getSyncToken(mDatabase, t.getViewName());
        if (t.getCacheColumn() != null) {
            // Check for tables with a cache time set and make sure the modified since time is
            // not more than one cache window behind the current time. This prevents the situation
            // where the cached data in the table has been deleted but the modified since time
            // is still set at the last time we downloaded data, causing us to not re-download
            // data which has since been deleted from the local table.
            long modifiedSinceVal = 0L;
            if (modifiedSince != null) {
                modifiedSinceVal = Long.valueOf(modifiedSince);
            }
            // Clamp to at most one cache window back. Example: now 1,000,000, cacheMillis 600,000,
            // stored token 100,000 gives 400,000. A null token also becomes 400,000 here, so a
            // cached table is never fully cleared by syncUpdates. A stored token that is not
            // numeric throws NumberFormatException.
            long minModifiedSince = currentTimeMillis - t.getCacheMillis();
            if (modifiedSinceVal < minModifiedSince) {
                modifiedSince = Long.toString(minModifiedSince);
            }
        }
        return modifiedSince;
    }

    public void setSyncToken(SyncTable t, String token) {
        SyncProvider.setSyncToken(mDatabase, t.getViewName(), token);
    }

    public void setPendingLimit(int pendingLimit) {
        mPendingLimit = pendingLimit;
    }

    public void setAppliedLimit(int appliedLimit) {
        mAppliedLimit = appliedLimit;
    }

    public void setAppliedAgeLimitMs(long appliedAgeLimitMs) {
        mAppliedAgeLimitMs = appliedAgeLimitMs;
    }

    public void sync() throws IOException {
        this.syncUpload();
        this.syncDownload();
    }

    public void sync(Bundle extras) throws IOException {
        this.syncUpload();
        this.syncDownload(extras);
    }

    public void syncUpload() throws IOException {
        // The first purge trims old history before flushing. The second removes mutations that
        // flushing and fault resolution just moved out of PENDING, if they push the count over the
        // limit.
        this.purgeMutations(System.currentTimeMillis());
        this.flushMutations();
        this.resolveFaults();
        this.purgeMutations(System.currentTimeMillis());
    }

    public void syncDownload() throws IOException {
        this.syncDownload(null);
    }

    public void syncDownload(Bundle extras) throws IOException {
        List<SyncTable> tables = this.getSyncTables(extras);

        List<SyncTable> reverseTables = new ArrayList<>(tables);
        Collections.reverse(reverseTables);

        boolean sync_more;

        // Each pass syncs updates for every table and then deletes in reverse table order. The
        // stored token is written only at the end of the delete pass, so an IOException mid-pass
        // leaves the old token and the same range is fetched again next time.
        do {
            sync_more = false;
            String modifiedBefore = null;

            // modifiedBefore starts null and then carries from table to table. The first table's
            // server-chosen upper bound then caps the query for every later table, so all tables
            // advance to the same point.
            for (SyncTable t : tables) {
                Map<String, String> metadata = this.syncUpdates(t, this.getSyncToken(t), modifiedBefore);
                modifiedBefore = metadata.get(QPARAM_BEFORE);
                String latestUpdate = metadata.get(QPARAM_LATEST);
                // The server reports a newer change than the bound it paged to, so another full
                // pass is needed. For example, mostRecent "500" with modifiedBefore "400" loops
                // again, starting from the newly stored "400".
                if (!TextUtils.isEmpty(latestUpdate) && !latestUpdate.equals(modifiedBefore)) {
                    sync_more = true;
                }
            }

            for (SyncTable t : reverseTables) {
                // getSyncToken still returns the value used by the update pass, because the token
                // is only saved below. Deletes therefore cover the same [since, before) range as
                // the updates.
                Map<String, String> metadata = this.syncDeletes(t, this.getSyncToken(t), modifiedBefore);
                modifiedBefore = metadata.get(QPARAM_BEFORE);
                this.setSyncToken(t, modifiedBefore);
                String latestUpdate = metadata.get(QPARAM_LATEST);
                if (!TextUtils.isEmpty(latestUpdate) && !latestUpdate.equals(modifiedBefore)) {
                    sync_more = true;
                }
            }
        } while (sync_more);

        long currentTimeMillis = System.currentTimeMillis();
        for (SyncTable t: tables) {
            t.dropCache(mDatabase, currentTimeMillis);
        }
    }

    public List<SyncTable> getSyncTables(Bundle extras) {
        List<SyncTable> l = new ArrayList<>();
        for (View view : this.getSchema().getViews()) {
            if (view instanceof SyncTable) {
                l.add((SyncTable) view);
            }
        }
        return l;
    }

    public int flushMutations() throws IOException {
        int count = 0;
        // Applied or aborted mutations leave PENDING, so each query returns the next page. A page
        // shorter than the limit ends the loop. A full final page costs one extra, empty query.
        while (true) {
            List<Mutation> list = this.listPendingMutations(mPendingLimit, false);
            for (Mutation m : list) {
                this.applyOrAbortMutation(m);
            }
            count += list.size();
            if (list.size() != mPendingLimit) {
                break;
            }
        }
        return count;
    }

    public int resolveFaults() throws IOException {
        int count = 0;

        int faultCount = this.countPendingMutations(true);
        // The loop is capped by the fault count taken up front. Faults queued while this runs are
        // left for the next sync instead of extending this loop.
        while (count < faultCount) {
            List<Mutation> list = this.listPendingMutations(mPendingLimit, true);
            if (list.isEmpty()) {
                break;
            }

            for (Mutation m : list) {
                this.applyOrAbortMutation(m);
                ++count;
            }
        }
        return count;
    }

    protected final Cursor queryMutations(int limit, String where, String... whereArgs) {
        // A limit of zero or less means the query has no LIMIT.
        String limitStr = limit > 0 ? Integer.toString(limit) : null;
        return Mutation.VIEW.query(mDatabase, null, null, where, whereArgs, null, limitStr);
    }

    protected List<Mutation> listMutations(int limit, String where, String... whereArgs) {

        // Query the mutations.
        ContentValues cv = new ContentValues();
        List<Mutation> l = new ArrayList<>();
        Cursor c = this.queryMutations(limit, where, whereArgs);
        try {
            while (c.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(c, cv);
                l.add(Mutation.fromValues(cv));
                cv.clear();
            }
        } finally {
            c.close();
        }
        return l;
    }

    protected Cursor queryPendingMutations(int limit, boolean faults) {
        String limitStr = limit > 0 ? Integer.toString(limit) : null;
        String where;
        where = faults
            ? Schema.escapeId("state") + " = ? AND " +
              Schema.escapeId("type") + " = ?"
            : Schema.escapeId("state") + " = ? AND " +
              Schema.escapeId("type") + " != ?";
        String[] whereArgs = { Mutation.State.PENDING.name(), Mutation.Type.FAULT.name() };
        return Mutation.VIEW.query(mDatabase, null, null, where, whereArgs, null, limitStr);
    }

    protected List<Mutation> listPendingMutations(int limit, boolean faults) {

        // Query the pending mutations.
        ContentValues cv = new ContentValues();
        List<Mutation> l = new ArrayList<>();
        Cursor c = this.queryPendingMutations(limit, faults);
        try {
            while (c.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(c, cv);
                l.add(Mutation.fromValues(cv));
                cv.clear();
            }
        } finally {
            c.close();
        }
        return l;
    }

    protected final int countPendingMutations(boolean faults) {
        // A limit of 0 means no LIMIT, so the count covers every pending row of that kind.
        Cursor c = this.queryPendingMutations(0, faults);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * INSERT, UPDATE and DELETE are sent to the server. FAULT matches no case, so it is marked
     * APPLIED and only triggers the remote read below. Only IllegalStateException turns into
     * ABORTED. An IOException escapes before the mutation is marked, so it stays PENDING and is
     * retried on the next sync.
     */
    protected void applyOrAbortMutation(Mutation mutation) throws IOException {
        String viewName = mutation.getViewName();
        String uuid = mutation.getItemUuid();
        String content = mutation.getNewContent();

        Mutation.State state;
        try {
            switch (mutation.getType()) {
                case INSERT:
                    mSync.create(viewName, uuid, content);
                    break;
                case UPDATE:
                    mSync.update(viewName, uuid, content);
                    break;
                case DELETE:
                    mSync.delete(viewName, uuid, mutation.getOldContent());
                    break;
            }
            state = Mutation.State.APPLIED;
        } catch (IllegalStateException e) {
            state = Mutation.State.ABORTED;
        }

        // Read the latest server-side content for the item in case we need to repair.
        String remoteContent = null;
        // The remote read happens before the transaction opens, so no network call runs while the
        // database is locked.
        if (state == Mutation.State.ABORTED || mutation.getType() == Mutation.Type.FAULT) {
            remoteContent = mSync.read(viewName, uuid);
        }

        // Update our sync state so that we don't try to apply these mutations again.
        SyncTable syncTable = (SyncTable) this.getSchema().getView(viewName);

        // The state change and the table's repair callback commit together, so a repair is never
        // stored without the mutation leaving PENDING.
        mDatabase.beginTransaction();
        try {
            SyncTable.markMutation(mDatabase, mutation, state);
            if (syncTable != null) {
                syncTable.onMutationComplete(mDatabase, mutation, state, remoteContent);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }

        // Notify content watchers if necessary that the remote side has been updated.
        if ((state == Mutation.State.ABORTED || mutation.getType() == Mutation.Type.FAULT) && syncTable != null) {
            Uri uri = syncTable.getContentUri().buildUpon()
                .appendPath("u")
                .appendPath(mutation.getItemUuid())
                .appendQueryParameter(QPARAM_REMOTE, "true")
                .build();
            this.getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    public void purgeMutations(long currentTimeMillis) {
        // Purge applied mutations older than the cutoff date.
        String cutoffDate = Mutation.formatDateTime(new Date(currentTimeMillis - mAppliedAgeLimitMs));

        // Purge old applied mutations and any applied mutations exceeding the limit in count
        // within a transaction to prevent the sync state changing in between.
        mDatabase.beginTransaction();
        try {
            // PENDING rows are excluded from both deletes, so unsent mutations are never purged,
            // however old or numerous.
            String where = String.format(Locale.US, "`%s` != ? AND `%s` < ?", "state", "date_time");
            String[] whereArgs = {
                    Mutation.State.PENDING.name(), cutoffDate
            };
            Mutation.VIEW.delete(mDatabase, null, where, whereArgs);

            where = String.format(Locale.US, "`%s` != ?", "state");
            whereArgs = new String[] {
                    Mutation.State.PENDING.name()
            };
            long count = DatabaseUtils.queryNumEntries(mDatabase, "_nsync_mutation", where, whereArgs);

            // Trim to the count limit. Example: a limit of 1000 with 1,250 non-pending rows
            // deletes 250 of them.
            if (count > mAppliedLimit) {
                where = String.format(Locale.US,
                        "`%s` IN (SELECT `%s` FROM `%s` WHERE `%s` != ? LIMIT ?)",
                        "_id", "_id", "_nsync_mutation", "state");
                whereArgs = new String[] {
                    Mutation.State.PENDING.name(), Long.toString(count - mAppliedLimit)
                };
                Mutation.VIEW.delete(mDatabase, null, where, whereArgs);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Constructs the default query params for querying/getting sync tokens.
     * @param modifiedSince The previous sync token or null for a complete download.
     * @param modifiedBefore The current sync point to query the server to or null if none.
     * @param isDelete Indicates the parameters are for a query of deleted items.
     * @return The default query params to use for sync queries.
     */
    protected Map<String, List<String>> queryParams(String modifiedSince, String modifiedBefore, boolean isDelete) {
        // LinkedHashMap keeps the parameters in insertion order. A null since or before is sent as
        // an empty string, and syncId is left out when empty.
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (!TextUtils.isEmpty(mSyncId)) {
            params.put(QPARAM_SYNC_ID, new ArrayList<String>());
            params.get(QPARAM_SYNC_ID).add(mSyncId);
        }
        params.put(QPARAM_SINCE, new ArrayList<String>());
        params.get(QPARAM_SINCE).add(modifiedSince != null ? modifiedSince : "");
        params.put(QPARAM_BEFORE, new ArrayList<String>());
        params.get(QPARAM_BEFORE).add(modifiedBefore != null ? modifiedBefore : "");
        if (isDelete) {
            params.put(QPARAM_DELETED, new ArrayList<String>());
            params.get(QPARAM_DELETED).add("true");
        }
        return params;
    }

    public Map<String, String> syncUpdates(SyncTable table, String modifiedSince, String modifiedBefore) throws IOException {
        String tableName = table.getViewName();

        // The lower bound should stay the same here.
        // The upper bound could be adjusted by the server depending on the paging strategy on that end.
        // Retrieve the sync token (which might end up being different than the input modifiedBefore if we hit our limit with the query below,
        // and use that value to as the lower bound for the next iteration).
        Map<String, List<String>> params = queryParams(modifiedSince, modifiedBefore, false);
        String token = mSync.token(tableName, params);
        // A non-empty token replaces the requested upper bound. The lower bound is unchanged.
        if (!TextUtils.isEmpty(token)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "syncUpdates: token: table=%s: [%s, %s) => %s", tableName, modifiedSince, modifiedBefore, token));
            }
            params.put(QPARAM_BEFORE, new ArrayList<String>());
            params.get(QPARAM_BEFORE).add(token);
            modifiedBefore = token;
        }

        // Fetch some changes.
        SyncApi.QueryResult result = mSync.query(tableName, params);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(Locale.US, "syncUpdates: query: table=%s: => [%s, %s), %d updates", tableName, modifiedSince, modifiedBefore, result.getContent().size()));
        }

        // Make our modifications to the database.
        if (result.getMetadata().containsKey(QPARAM_BEFORE)) {
            modifiedBefore = result.getMetadata().get(QPARAM_BEFORE);
        }
        if (!result.getContent().isEmpty()) {
            final List<String> updatedList = new ArrayList<>();
            if (mUseTransaction) {
                mDatabase.beginTransaction();
            }
            try {
                // Clear table if needed and replace items within transaction
                if (modifiedSince == null) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format(Locale.US, "syncUpdates: table=%s: clearing before updates", tableName));
                    }
                    // If this is an initial sync, clear the sync table first before applying updates
                    // This will also have the affect of clearing related tables and any foreign key
                    // references if those rows are set to cascade on row delete
                    mDatabase.delete(tableName, null, null);
                }
                for (String content : result.getContent()) {
                    String uuid = table.replace(mDatabase, content);
                    if (uuid != null) {
                        updatedList.add(uuid);
                    }
                }
                if (mUseTransaction) {
                    mDatabase.setTransactionSuccessful();
                }
            } finally {
                // Finish transaction
                if (mUseTransaction) {
                    mDatabase.endTransaction();
                }
            }

            // Notify content resolver for updated items once transaction is complete
            for (String uuid : updatedList) {
                Uri uri = table.getContentUri().buildUpon()
                        .appendPath("u")
                        .appendPath(uuid)
                        .appendQueryParameter(QPARAM_REMOTE, "true")
                        .build();
                mContext.getContentResolver().notifyChange(uri, null);
            }
        }

        Map<String, String> metadata = new HashMap<>(result.getMetadata());
        // The returned map always has a modifiedBefore key, though its value may be null when no
        // bound was set.
        if (!metadata.containsKey(QPARAM_BEFORE)) {
            metadata.put(QPARAM_BEFORE, modifiedBefore);
        }
        return metadata;
    }

    public Map<String, String> syncDeletes(SyncTable table, String modifiedSince, String modifiedBefore) throws IOException {
        // When modifiedSince equals modifiedBefore the range is empty, so the delete query is skipped.
        if (TextUtils.isEmpty(modifiedSince) || !modifiedSince.equals(modifiedBefore)) {
            String tableName = table.getViewName();

            // See syncUpdates above for an explanation of this parameter semantics.
            Map<String, List<String>> params = queryParams(modifiedSince, modifiedBefore, true);
            String token = mSync.token(tableName, params);
            if (!TextUtils.isEmpty(token)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, String.format(Locale.US, "syncDeletes: token: table=%s: [%s, %s) => %s", tableName, modifiedSince, modifiedBefore, token));
                }
                params.put(QPARAM_BEFORE, new ArrayList<String>());
                params.get(QPARAM_BEFORE).add(token);
                modifiedBefore = token;
            }

            // Fetch some changes.
            SyncApi.QueryResult result = mSync.query(tableName, params);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "syncDeletes: query: table=%s: [%s, %s), %d deletes", tableName, modifiedSince, modifiedBefore, result.getContent().size()));
            }

            // Make our modifications to the database.
            if (result.getMetadata().containsKey(QPARAM_BEFORE)) {
                modifiedBefore = result.getMetadata().get(QPARAM_BEFORE);
            }
            if (!result.getContent().isEmpty()) {
                // Some views require that tokens be set in order to determine deleted rows. These views
                // can determine whether or not an item should be deleted given the content but within
                // the context of the server. If there are no tokens set on the server response then it
                // is assumed that the results represent all the items that still exist
                if (!TextUtils.isEmpty(token) || result.getMetadata().containsKey(QPARAM_BEFORE)) {
                    final List<String> updatedList = new ArrayList<>();
                    if (mUseTransaction) {
                        mDatabase.beginTransaction();
                    }
                    try {
                        for (String content : result.getContent()) {
                            String uuid = table.deleteByContent(mDatabase, content);
                            if (uuid != null) {
                                updatedList.add(uuid);
                            }
                        }
                        if (mUseTransaction) {
                            mDatabase.setTransactionSuccessful();
                        }
                    } finally {
                        // Finish transaction
                        if (mUseTransaction) {
                            mDatabase.endTransaction();
                        }
                    }

                    // Notify content resolver for updated items once transaction is complete
                    for (String uuid : updatedList) {
                        Uri uri = table.getContentUri().buildUpon()
                                .appendPath("u")
                                .appendPath(uuid)
                                .appendQueryParameter(QPARAM_REMOTE, "true")
                                .build();
                        mContext.getContentResolver().notifyChange(uri, null);
                    }
                }
            }

            Map<String, String> metadata = new HashMap<>(result.getMetadata());
            if (!metadata.containsKey(QPARAM_BEFORE)) {
                metadata.put(QPARAM_BEFORE, modifiedBefore);
            }
            return metadata;
        } else {
            Counters.instance(getContext()).increment(SyncTask.class.getSimpleName() + ".deletes.empty");
            Map<String, String> metadata = new HashMap<>();
            metadata.put(QPARAM_BEFORE, modifiedBefore);
            return metadata;
        }
    }

}
