/*
 * Maps rows between Android storage forms (ContentValues, Cursor, MatrixCursor) and an entity type
 * T, with one field per Projection entry. The four converters each loop over the projection by
 * index. They hand every value to the subclass through bind, and on the way out they pull values
 * through read and typeOf. Reads use the column name for ContentValues and the column position for
 * a Cursor, while the subclass always sees the alias. The NULL sentinel carries an explicit SQL
 * null, so it can be told apart from a field that has no value at all.
 */
package com.calvotro.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

public abstract class AbstractContentType<T> implements ContentType<T> {

    /**
     * Sentinel for a present-but-null value; read returning plain Java null instead means "nothing
     * stored", and toContent then leaves the column out entirely.
     */
    public final static Object NULL = new Object();

    private Projection mProjection;

    public AbstractContentType(Projection projection) {
        mProjection = projection;
    }

    /**
     * Must return a fresh, empty T; each fromContent and fromCursor call fills exactly one new
     * instance.
     */
    public abstract T newInstance();

    /**
     * Receives NULL for SQL null; from fromCursor the value is a Long, Double, String or byte[],
     * from fromContent whatever type the ContentValues held.
     */
    public abstract void bind(T instance, int index, String field, Object value);

    /**
     * Must return one of the Cursor.FIELD_TYPE_* constants; it alone picks the cast and conversion
     * used in toContent and toCursor.
     */
    public abstract int typeOf(T instance, int index, String field);

    public abstract Object read(T instance, int index, String field);

    @Override
    public T fromContent(ContentValues content) {
        final T instance = newInstance();
        // Only columns present in the ContentValues are bound, so absent columns stay unset on the
        // new instance rather than becoming NULL.
        for (int i = 0; i < mProjection.size(); i++) {
            final String column = mProjection.column(i);
            if (content.containsKey(column)) {
                final String alias = mProjection.alias(i);
                // getAsByteArray yields null for any non-byte[] value, so byte arrays are tried
                // first and everything else falls through to the generic get.
                final byte[] value = content.getAsByteArray(column);
                if (value == null) {
                    final Object any = content.get(column);
                    if (any == null) {
                        // TODO: assuming the ContentValues uses null for nullable values
                        bind(instance, i, alias, NULL);
                    } else {
                        bind(instance, i, alias, any);
                    }
                } else {
                    bind(instance, i, alias, value);
                }
            }
        }
        return instance;
    }

    @Override
    public T fromCursor(Cursor cursor) {
        final T instance = newInstance();
        // Cursor column i is read by position, so the cursor's columns must be in the same order
        // as the projection.
        for (int i = 0; i < mProjection.size(); i++) {
            final String alias = mProjection.alias(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    bind(instance, i, alias, NULL);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    bind(instance, i, alias, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    bind(instance, i, alias, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    bind(instance, i, alias, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    bind(instance, i, alias, cursor.getBlob(i));
                    break;
            }
        }
        return instance;
    }

    @Override
    public void toContent(T instance, ContentValues content) {
        for (int i = 0; i < mProjection.size(); i++) {
            final String column = mProjection.column(i);
            final String alias = mProjection.alias(i);
            final Object value = read(instance, i, alias);
            // A null from read skips the column; NULL reaches typeOf, which should report
            // FIELD_TYPE_NULL and produce putNull. Example: read gives Integer 5, typeOf gives
            // FIELD_TYPE_INTEGER, so the column is put as 5L.
            if (value != null) {
                switch (typeOf(instance, i, alias)) {
                    case Cursor.FIELD_TYPE_NULL:
                        content.putNull(column);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        content.put(column, ((Number) value).longValue());
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        content.put(column, ((Number) value).doubleValue());
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        content.put(column, value.toString());
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        content.put(column, (byte[]) value);
                        break;
                }
            }
        }
    }

    @Override
    public void toCursor(T instance, MatrixCursor matrix) {
        // Appends exactly one row per call, adding values in projection order, so the MatrixCursor
        // must have been created with the projection's columns in that order.
        final MatrixCursor.RowBuilder row = matrix.newRow();
        for (int i = 0; i < mProjection.size(); i++) {
            final String alias = mProjection.alias(i);
            final Object value = read(instance, i, alias);
            switch (typeOf(instance, i, alias)) {
                case Cursor.FIELD_TYPE_NULL:
                    row.add(null);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    row.add(((Number) value).longValue());
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.add(((Number) value).doubleValue());
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row.add(value.toString());
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row.add((byte[]) value);
                    break;
            }
        }
    }

    /**
     * Classifies a Java value for typeOf implementations: null and NULL map to null type, boxed
     * floating and integral numbers to FLOAT and INTEGER. Any other type, such as Boolean or a
     * JSONObject, is also reported as FIELD_TYPE_NULL.
     */
    public static int fieldTypeOf(Object value) {
        if (value == null || value == NULL) {
            return Cursor.FIELD_TYPE_NULL;
        } else if (value instanceof String) {
            return Cursor.FIELD_TYPE_STRING;
        } else if ((value instanceof Double) || (value instanceof Float)) {
            return Cursor.FIELD_TYPE_FLOAT;
        } else if ((value instanceof Long) || (value instanceof Integer) || (value instanceof Short) || (value instanceof Byte)) {
            return Cursor.FIELD_TYPE_INTEGER;
        } else if (value instanceof byte[]) {
            return Cursor.FIELD_TYPE_BLOB;
        } else {
            return Cursor.FIELD_TYPE_NULL;
        }
    }

}
