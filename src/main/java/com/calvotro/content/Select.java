package com.calvotro.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the view-level target for accessing a table relation.
 */
public class Select implements View {

    private final String mAuthority;
    private final String mViewName;
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final Map<String, View> mRelations = new HashMap<String, View>();

    private String mContentDir;
    private String mDirType;
    private String mItemType;
    private String mTables;
    private String mGroupBy;
    private String mHaving;
    private String[] mDefaultProjection;
    private Relation mWrapper;

    /**
     * The content dir and the FROM clause default to the view name. For example, authority "a.b"
     * and view "orders" give vnd.android.cursor.dir/vnd.a.b.orders. When empty is given, its
     * projection is copied; group by, having and the default projection are copied only if it is a
     * Select.
     */
    public Select(String authority, String viewName, View empty) {
        this.mAuthority = authority;
        this.mViewName = viewName;

        this.mContentDir = this.mViewName;
        this.mTables = this.mViewName;
        this.mDirType = "vnd.android.cursor.dir/vnd." + authority + "." + viewName;
        this.mItemType = "vnd.android.cursor.item/vnd." + authority + "." + viewName;

        if (empty != null) {
            mProjectionMap.putAll(empty.getProjectionMap());
            if (empty instanceof Select) {
                Select s = (Select) empty;
                mGroupBy = s.getGroupBy();
                mHaving  = s.getHaving();
                mDefaultProjection = s.getDefaultProjection();
            }
        }

        mWrapper = new ViewWrapper(this);
    }

    public Select(String authority, String viewName) {
        this(authority, viewName, null);
    }

    @Override
    public String getAuthority() {
        return mAuthority;
    }

    @Override
    public String getViewName() {
        return mViewName;
    }

    @Override
    public String getContentDir() {
        return mContentDir;
    }

    @Override
    public String getDirType() {
        return mDirType;
    }

    @Override
    public String getItemType() {
        return mItemType;
    }

    @Override
    public Relation getWrapper() {
        return mWrapper;
    }

    @Override
    public Uri getContentUri() {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(mAuthority)
                .appendPath(getContentDir())
                .build();
    }

    @Override
    public String getProjection(String key) {
        return mProjectionMap.get(key);
    }

    @Override
    public Map<String, String> getProjectionMap() {
        // Read-only wrappers over live maps: they reflect later setProjection or setRelation
        // calls.
        return Collections.unmodifiableMap(mProjectionMap);
    }

    @Override
    public View getRelation(String path) {
        return mRelations.get(path);
    }

    @Override
    public Map<String, View> getRelations() {
        return Collections.unmodifiableMap(mRelations);
    }


    /**
     * Returns the default GROUP BY clause to use with this view.
     * <p>
     * This is primarily useful where a view aggregates over some column.
     * </p><p>
     * May be null.
     * </p>
     */
    public String getGroupBy() {
        return mGroupBy;
    }

    /**
     * Returns the default HAVING clause to use with this view.
     * <p>
     * This is primarily useful where a view aggregates over some column.
     * </p><p>
     * May be null.
     * </p>
     */
    public String getHaving() {
        return mHaving;
    }

    /**
     * Returns the default column list to use for this view.
     * <p>
     * The default projection is used when the projection is not explicitly known.
     * </p>
     */
    public String[] getDefaultProjection() {
        return mDefaultProjection;
    }

    /**
     * Set the uri name of the contents. This is the URI path used
     * for paths that reference the entire contents of a view.
     */
    public void setContentDir(String contentDir) {
        this.mContentDir = contentDir;
    }

    /**
     * Sets the mime-type of the entire view reference.
     */
    public void setDirType(String dirType) {
        this.mDirType = dirType;
    }

    /**
     * Sets the mime-type of a single item reference.
     */
    public void setItemType(String itemType) {
        this.mItemType = itemType;
    }

    /**
     * Sets the internal table parameter to the wrapper. This may be an
     * expression that is a complex strucutre (e.g. from a JOIN statement).
     */
    public void setTables(String tables) {
        this.mTables = tables;
    }

    /**
     * Sets the GROUP BY clause to use with this view.
     * <p>
     * This is primarily useful where a view aggregates over some column.
     * </p>
     */
    public void setGroupBy(String groupBy) {
        this.mGroupBy = groupBy;
    }

    /**
     * Sets the HAVING clause to use with this view.
     * <p>
     * This is primarily useful where a view aggregates over some column.
     * </p>
     */
    public void setHaving(String having) {
        this.mHaving = having;
    }

    /**
     * Sets the column list to use as the default view.
     *
     * @see #getDefaultProjection
     */
    public void setDefaultProjection(String[] defaultProjection) {
        this.mDefaultProjection = defaultProjection;
    }

    /**
     * Rejects a repeated key, so each output column can be defined only once.
     */
    public void setProjection(String key, String value) {
        if (mProjectionMap.containsKey(key))
            throw new IllegalArgumentException("duplicate projection column: " + key);
        mProjectionMap.put(key, value);
    }

    /**
     * Sets a relation in the view.
     * @param path the path to the relation relative to this view.
     * @param w the reference to the view.
     */
    public void setRelation(String path, View w) {
        // Unlike setProjection, an existing path is silently replaced.
        this.mRelations.put(path, w);
    }

    /**
     * A null id means no id filter. The column is qualified with the view name so it stays
     * unambiguous in joins. For example, id 5 on "orders" gives "orders"."_id"=5. A Long needs no
     * quoting.
     */
    public String selectId(Long id) {
        return id != null ? Schema.joinColumn(getViewName(), "_id") + "=" + id : null;
    }

    public String selectId(Long id, String selection) {
        return DatabaseUtils.concatenateWhere(selectId(id), selection);
    }

    /**
     * Only used for log text. A null selection is shown as "1", which matches every row.
     */
    public static String debugSelection(String selection, String[] selectionArgs) {
        if (selection == null) selection = "1";
        if (selectionArgs != null) selection += " (bound args: " + Arrays.toString(selectionArgs) + ")";
        return selection;
    }

    @Override
    public Cursor query(SQLiteDatabase db, Long id, String[] columns, String selection,
            String[] selectionArgs, String sortOrder, String limit) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(mTables);
        // Requested columns are mapped through this map, and SQLiteQueryBuilder rejects names that
        // are not keys in it.
        builder.setProjectionMap(mProjectionMap);

        final String idSelection = selectId(id);
        if (idSelection != null) {
            // The builder ANDs this id condition with the caller's selection.
            builder.appendWhere(idSelection);
        }

        return builder.query(db,
                columns == null ? getDefaultProjection() : columns,
                selection,
                selectionArgs,
                mGroupBy,
                mHaving,
                sortOrder,
                limit);
    }

    /**
     * Views are read-only; every write operation throws.
     */
    @Override
    public Long insert(SQLiteDatabase db, Long id, ContentValues values) {
        throw new UnsupportedOperationException("insert failed: view '" + getViewName()
                + "' is read-only");
    }

    @Override
    public int update(SQLiteDatabase db, Long id, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update failed: view '" + getViewName()
                + "' is read-only");
    }

    @Override
    public int delete(SQLiteDatabase db, Long id, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete failed: view '" + getViewName()
                + "' is read-only");
    }

    @Override
    public Long fault(SQLiteDatabase db, Long id) {
        throw new UnsupportedOperationException("fault failed: view '" + getViewName()
                + "' is read-only");
    }
}
