package com.calvotro.content.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvotro.common.ThreadValues;
import com.calvotro.content.JsonContent;
import com.calvotro.content.Schema;
import com.calvotro.content.Table;
import com.calvotro.content.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SyncTable supports updates from the sync adapter, and records a mutation
 * for every local insert, update and delete so that the changes can later be
 * sent to the server.
 */
public class SyncTable extends Table {

    private static final String MUTATION_SELECTION_BY_STATE =
        "view_name = ? AND state = ?";

    private static final String MUTATION_SELECTION_BY_STATE_AND_ITEM =
        "view_name = ? AND state = ? AND item_uuid = ?";

    private static final String REPLACE_QUERY_FORMAT =
        "SELECT %s FROM %s WHERE %s=?";

    /**
     * One default shim instance is shared by every table that sets no shim of its own.
     */
    private static final ContentShim DEFAULT_SHIM = new JsonContentShim();

    private static final ThreadValues VALUES = new ThreadValues();

    private static final String MARK_MUTATION_SQL = 
        Schema.escapeId("state") + "=?";

    /**
     * This static array is shared by every call and must not be modified.
     */
    private static final String[] MARK_MUTATION_ARGS = 
        { Mutation.State.PENDING.name() };
    
    private ContentShim mContentShim = DEFAULT_SHIM;
    private String[] mMutableColumns = new String[0];
    private Set<String> mMutableColumnSet = new LinkedHashSet<String>();
    private String mDeleteSelection;

    protected String mCacheColumn;
    protected long mCacheMillis;
    private boolean mDropCacheOnInsert;
    protected boolean mDropCachedPending;

    public boolean isBackfilling = false;

    /**
     * Create a SyncTable with version 1 on top of the given base view.
     */
    public SyncTable(String suffix, String projection, View base) {
        this(suffix, projection, base, 1);
    }
    
    /**
     * Create a SyncTable on top of the given base view. If the base is a
     * SyncTable, its key column, content shim, cache settings and mutable
     * columns are inherited; otherwise "_id" is the key column.
     */
    public SyncTable(String suffix, String projection, View base, int version) {
        super(suffix, projection, base, version);

        if (base instanceof SyncTable) {
            SyncTable above = (SyncTable)base;
            setKeyColumn(above.getKeyColumn());
            setContentShim(above.getContentShim());
            // This call also enforces a non-negative cache duration on the inherited settings.
            setCacheColumnAndMillis(above.mCacheColumn, above.mCacheMillis);
            mMutableColumnSet.addAll(above.mMutableColumnSet);
            mMutableColumns = mMutableColumnSet.toArray(mMutableColumns);
        } else {
            setKeyColumn("_id");
        }
    }

    /**
     * Create a SyncTable with no base view and with version 1.
     */
    public SyncTable(String suffix, String projection) {
        this(suffix, projection, null, 1);
    }

    /**
     * Create a SyncTable with no base view.
     */
    public SyncTable(String suffix, String projection, int version) {
       this(suffix, projection, null, version);
    }

    public ContentShim getContentShim() {
        return mContentShim;
    }

    /**
     * Set the ContentShim to handle serialization and deserialization.
     * Passing null restores the default shim.
     */
    public void setContentShim(ContentShim shim) {
        if (shim != null) {
            mContentShim = shim;
        } else {
            mContentShim = DEFAULT_SHIM;
        }
    }

    public String getCacheColumn() {
        return mCacheColumn;
    }

    public long getCacheMillis() {
        return mCacheMillis;
    }

    public boolean getDropCacheOnInsert() {
        return mDropCacheOnInsert;
    }

    /**
     * Set the column to use cleaning up old data and how long to store data.
     * @param column Column containing timestamp
     * @param millis Maximum age of data in milliseconds.
     */
    public void setCacheColumnAndMillis(String column, long millis) {
        mCacheColumn = column;
        mCacheMillis = millis;
        if (millis < 0) throw new IllegalArgumentException("cache duration cannot be negative");
    }

    public void setDropCacheOnInsert(boolean value) {
        mDropCacheOnInsert = value;
    }

    public void setDropCachedPending(boolean value) {
        mDropCachedPending = value;
    }

    @Override
    public void setKeyColumn(String column) {
        super.setKeyColumn(column);
        // Rebuilt whenever the key column changes, so deleteByUuid always matches on the current
        // key.
        mDeleteSelection = Schema.escapeId(column) + " = ?";
    }

    @Override
    public void setProjection(String projection, String columns) {
        super.setProjection(projection, columns);
        // "_id" is left out of the mutable set. replace therefore strips any _id from server
        // content, and replaceByUuid looks up the local row id itself.
        if (!columns.equals("_id")) {
            mMutableColumnSet.add(columns);
            mMutableColumns = mMutableColumnSet.toArray(mMutableColumns);
        }
    }

    @Override
    public Long insert(SQLiteDatabase db, Long view, ContentValues values) {
        final ContentValues vals = VALUES.get(values);

        // pull out the uuid and add it to the mutation object
        String uuid = vals.getAsString(getKeyColumn());
        // When the caller gives no key, the shim generates one and writes it back into vals. The
        // stored row and its INSERT mutation then carry the same uuid.
        if (uuid == null) {
            uuid = mContentShim.uuid(vals);
            vals.put(getKeyColumn(), uuid);
        }

        // Expired rows are dropped before the insert, so the row being inserted is never removed
        // by this pass.
        if (mDropCacheOnInsert) dropCache(db, System.currentTimeMillis());

        mContentShim.validate(vals);

        Long id = super.insert(db, view, vals);
        
        // A mutation is recorded only when the base insert returned a row id.
        if (id != null) {
            String dateTime = Mutation.formatDateTime();
            // The content is serialized before vals is cleared and reused to build the mutation
            // row. Moving this after the clear would record empty content.
            String serialized = mContentShim.serialize(vals);

            // now prepare mutation
            vals.clear();
            Mutation.Type.INSERT.build(getViewName(), uuid, dateTime, serialized, null)
                    .toValues(vals);
            Mutation.VIEW.insert(db, null, vals);
        }

        return id;
    }

    /**
     * Records a mutation of the given type for every row matched by the
     * selection, before the rows are updated or deleted.
     */
    protected void prepareMutations(Mutation.Type type, SQLiteDatabase db, Long view,
                                  ContentValues values, String selection, String[] selectionArgs)
    {
        final String dateTime = Mutation.formatDateTime();
        final ContentValues vals = VALUES.get(values);
        // The new content is serialized once and shared by every matched row. For deletes, values
        // is null, so newContent stays null.
        final String newContent = (values == null ? null : mContentShim.serialize(vals));

        // query every affected record
        final Cursor c = query(db, view, mMutableColumns, selection, selectionArgs, null, null);
        try {
            final int uuidCol = c.getColumnIndex(getKeyColumn());
            while (c.moveToNext()) {
                // build mutation record
                vals.clear();
                // vals is overwritten with the current row, so oldContent reflects the row as it
                // is before the change.
                JsonContent.toValues(JsonContent.toJSONObject(c), vals);
                final String oldContent = mContentShim.serialize(vals);
                // The incoming values are merged over the old row, so the shim validates the full
                // row that will result from the update.
                if (values != null) {
                    vals.putAll(values);
                    mContentShim.validate(vals);
                }
                // Cleared again so the mutation row holds none of the merged row values.
                vals.clear();
                type.build(getViewName(), c.getString(uuidCol), dateTime,
                        newContent, oldContent).toValues(vals);
                Mutation.VIEW.insert(db, null, vals);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Update records, creating an update mutation for each of them.
     */
    @Override
    public int update(SQLiteDatabase db, Long view, ContentValues values, String selection, String[] selectionArgs) {
        // Mutations must be recorded before the update runs. Otherwise the query inside
        // prepareMutations would read the new values as the old content.
        prepareMutations(Mutation.Type.UPDATE, db, view, values, selection, selectionArgs);
        return super.update(db, view, values, selection, selectionArgs);
    }

    @Override
    public int delete(SQLiteDatabase db, Long view, String selection, String[] selectionArgs) {
        // This must run before the delete, or the affected rows would no longer be found and no
        // DELETE mutations would be recorded.
        prepareMutations(Mutation.Type.DELETE, db, view, null, selection, selectionArgs);
        return super.delete(db, view, selection, selectionArgs);
    }

    /**
     * Return a Cursor of Mutations of the given state for this view.
     */
    public Cursor queryMutations(SQLiteDatabase db, Mutation.State state) {
        String[] selectionArgs = {getViewName(), state.name()};
        return Mutation.VIEW.query(db, null, null, MUTATION_SELECTION_BY_STATE, 
                selectionArgs, null, null);
    }

    /**
     * Return a Cursor of Mutations of the given state for the given item uuid.
     */
    public Cursor queryMutations(SQLiteDatabase db, Mutation.State state, String itemUuid) {
        String[] selectionArgs = {getViewName(), state.name(), itemUuid};
        return Mutation.VIEW.query(db, null, null, MUTATION_SELECTION_BY_STATE_AND_ITEM, 
                selectionArgs, null, null);
    }

    /** Marks a pending mutation as the given state. */
    public static void markMutation(SQLiteDatabase db, Mutation mutation, Mutation.State state) {
        // A mutation without an id was never inserted, so there is no row to update.
        if (mutation.getId() == null) {
            throw new IllegalArgumentException("mutation has no ID (uncommitted), cannot update");
        }
        final ContentValues vals = VALUES.get();
        vals.put("state", state.name());
        // The id together with the state=PENDING selection means only a still-pending mutation can
        // be marked. A mutation that is already marked or missing yields 0 rows and throws below.
        int rows = Mutation.VIEW.update(db, mutation.getId(), vals, MARK_MUTATION_SQL, MARK_MUTATION_ARGS);
        if (rows != 1) {
            throw new SQLException("update to mutation " + mutation.getId()
                    + " altered " + rows + " rows");
        }
    }

    /**
     * Scan through the pending mutations of the item and return true if any
     * of them are FAULTs.
     */
    public boolean isFaulted(SQLiteDatabase db, String uuid) {
        final Cursor c = queryMutations(db, Mutation.State.PENDING, uuid);
        try {
            final int typeIndex = c.getColumnIndex("type");
            while (c.moveToNext()) {
                if (Mutation.Type.FAULT.name().equals(c.getString(typeIndex))) {
                    return true;
                }
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Record a FAULT mutation for the item uuid. A NOOP if already faulted.
     * 
     * @param uuid The primary uuid of the item.
     */
    public void fault(SQLiteDatabase db, String uuid) {
        // This check keeps a single pending FAULT per item. Calling fault twice records nothing
        // new.
        if (!isFaulted(db, uuid)) {
            final ContentValues vals = VALUES.get();
            Mutation.Type.FAULT.build(getViewName(), uuid, null, null, null).toValues(vals);
            Mutation.VIEW.insert(db, null, vals);
        }
    }

    /**
     * Update a row using a serialized ContentValue. Only updates the state for
     * the row with matching UUID -- does not perform local/server conflict
     * resolution, nor does it modify the mutation table.
     * 
     * Retrieves the UUID from the serialized object, and throws an exception
     * if it doesn't exist.
     * 
     * @return The UUID of the item replaced
     */
    public String replace(SQLiteDatabase db, String serializedValues) {
        final ContentValues vals = VALUES.get();
        mContentShim.deserialize(serializedValues, vals);
        String uuid = vals.getAsString(getKeyColumn());
        if (uuid == null) throw new IllegalArgumentException(
                "content values must contain a uuid");

        // remove non-updatable fields
        vals.keySet().retainAll(mMutableColumnSet);

        // Maps a -1 row id to a null uuid.
        return replaceByUuid(db, uuid, vals) != -1L ? uuid : null;
    }

    /**
     * Update a row using provided the UUID and ContentValues. Only updates the state for
     * the row with matching UUID -- does not perform local/server conflict
     * resolution, nor does it modify the mutation table.
     * @return the id of the replaced row.
     */
    public long replaceByUuid(SQLiteDatabase db, String uuid, ContentValues vals) {
        final boolean v = Log.isLoggable(TAG, Log.DEBUG);
        if (v) {
            Log.d(TAG, "Executing SQL: REPLACE INTO " + getViewName() 
                    + " VALUES (" + vals + ")");
        }
        // reuse the existing row id so the replace hits the same row
        if (!vals.containsKey("_id")) {
            Long id = getIdByKey(db, uuid);
            if (id != null) vals.put("_id", id);
        }
        // If no row has this key, no _id is set and the replace inserts a new row.
        return db.replaceOrThrow(getViewName(), getKeyColumn(), vals);
    }

    /**
     * Delete a row using a serialized form of the old row values. Does not
     * check the server/local version, just the uuid of the content. Does not
     * insert a delete-mutation.
     * 
     * @param db Database to delete from
     * @param serializedValues Old values in serialized form
     * @return The UUID of the row affected, or null if deletion failed.
     */
    public String deleteByContent(SQLiteDatabase db, String serializedValues) {
        final ContentValues vals = VALUES.get();
        mContentShim.deserialize(serializedValues, vals);
        final String uuid = vals.getAsString(getKeyColumn());
        if (uuid == null) throw new IllegalArgumentException(
                "content values must contain a uuid");
        // Returns null when no row matched the uuid.
        return deleteByUuid(db, uuid) <= 0 ? null : uuid;
    }

    /**
     * Delete a row, referenced by UUID. Does not insert a delete-mutation.
     */
    public int deleteByUuid(SQLiteDatabase db, String uuid) {
        // super.delete is called directly to bypass this class's delete, which would record DELETE
        // mutations.
        return super.delete(db, null, mDeleteSelection, new String[] { uuid });
    }

    /**
     * For aborted or faulted mutations, replace the local row with the given
     * server item, or delete the local row if there is none.
     */
    public void onMutationComplete(SQLiteDatabase db,
                                   Mutation mutation, Mutation.State finalState, String serverItem)
    {
        // Only aborted mutations and faults roll the local row back to the server state. Other
        // completions leave the local row as it is.
        if (finalState == Mutation.State.ABORTED || mutation.getType() == Mutation.Type.FAULT) {
            if (serverItem != null) {
                replace(db, serverItem);
            } else {
                // No server copy exists, so the local row is removed without recording a mutation.
                deleteByUuid(db, mutation.getItemUuid());
            }
        }
    }

    public void dropCache(SQLiteDatabase db, long currentMillis) {
        if (mCacheColumn != null) {
            // The cutoff is the current time minus the cache age. For example, currentMillis
            // 1,000,000 with mCacheMillis 60,000 deletes rows whose cache column is below 940,000.
            super.delete(db, null, Schema.escapeId(mCacheColumn) + "<?",
                    new String[] { "" + (currentMillis - mCacheMillis) });
            if (mDropCachedPending) {
                // if this expired, drop it even if it is pending
                String by = Schema.escapeId("view_name") + "=? AND "
                        + Schema.escapeId("date_time") + "<?";
                // The same cutoff is used here, formatted the way mutation timestamps are stored.
                String[] byArgs = { getViewName(),
                        Mutation.formatDateTime(currentMillis - mCacheMillis)};
                Mutation.VIEW.delete(db, null, by, byArgs);
            }
        }
    }

}
