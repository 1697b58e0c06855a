/*
 * Wraps a Relation so that a URI naming one row acts on that row alone. Subclasses resolve the row
 * id from the context's URI, either from a numeric last segment or by a lookup on a key column.
 * Each operation then hands that id to the base relation in place of the _id argument it was
 * given.
 */
package com.calvotro.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

public abstract class RowIndex implements Relation {

  private final Relation mBase;

  public RowIndex(Relation base) {
    mBase = base;
  }

  // Resolves the row id addressed by the context's URI, or null if there is none.
  public abstract Long getRowId(SQLContext context);

  @Override
  public Cursor query(SQLContext context, Long _id, String[] projection,
                      String selection, String[] selectionArgs,
                      String sortOrder, String limit) {
    // With no row id, the base is not queried and an empty cursor with the requested columns comes
    // back.
    if (getRowId(context) != null) {
      return mBase.query(context, getRowId(context), projection,
          selection, selectionArgs, sortOrder, limit);
    } else {
      if (projection != null) {
        return new MatrixCursor(projection, 1);
      } else {
        return new MatrixCursor(new String[1], 1);
      }
    }
  }

  @Override public Long insert(SQLContext context, Long _id, ContentValues values) {
    // Unlike update and delete, insert still calls the base when the resolved id is null.
    return mBase.insert(context, getRowId(context), values);
  }

  @Override
  public int update(SQLContext context, Long _id, ContentValues values,
                    String selection, String[] selectionArgs) {
    Long rowId = getRowId(context);
    // A URI that names no row changes nothing and reports zero rows.
    if (rowId == null) return 0;
    return mBase.update(context, rowId, values, selection, selectionArgs);
  }

  @Override public int delete(SQLContext context, Long _id, String selection,
                               String[] selectionArgs) {
    Long rowId = getRowId(context);
    if (rowId == null) return 0;
    return mBase.delete(context, rowId, selection, selectionArgs);
  }

  public static RowIndex byId(Relation base) {
    return new IdParser(base);
  }

  public static RowIndex byKey(Relation base, String keyColumn) {
    return new KeyParser(base, keyColumn);
  }

  public static class KeyParser extends RowIndex {

    private static final String SELECT_KEY_SQL_FORMAT = "SELECT %s FROM %s WHERE %s=?";
    private static final String[] ID_PROJECTION = new String[] { "_id" };

    private final String mWhere;

    public KeyParser(Relation base, String keyColumn) {
      super(base);
      mWhere = Schema.escapeId(keyColumn) + "=?";
    }

    @Override public Long getRowId(SQLContext c) {
      return getRowIdByKey(c, getRowKey(c));
    }

    public String getRowKey(SQLContext c) {
      // For ".../items/u/abc" the key is "abc".
      return c.getUri().getLastPathSegment();
    }

    public Long getRowIdByKey(SQLContext c, String key) {
      // Asks the base for the _id column where the key column equals the key; only the first
      // matching row is used, and no match yields null.
      Cursor cursor = super.mBase.query(c, null, ID_PROJECTION, mWhere, new String[] { key }, null, null);
      try {
        return cursor != null && cursor.moveToNext() ? cursor.getLong(0) : null;
      } finally {
        if (cursor != null) cursor.close();
      }
    }
  }

  public static class IdParser extends RowIndex {

    public IdParser(Relation base) {
      super(base);
    }

    @Override public Long getRowId(SQLContext c) {
      // parseId gives -1 when the URI has no last segment, which maps to null here; a non-numeric
      // segment makes it throw NumberFormatException.
      long id = ContentUris.parseId(c.getUri());
      return id != -1 ? id : null;
    }
  }
}
