package com.calvotro.common2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.calvotro.content.ContentType;
import com.calvotro.content.JsonContentType;
import com.calvotro.content.Projection;
import com.calvotro.sdk.JSONifiable;

/**
     * <p>A {@link ContentType} for Clover Types with a {@link JSONifiable.Creator} to create types
     * from {@link JSONObject}, and a {@link Projection} to specify how the fields from the {@link JSONObject}
     * will be mapped to column names.
     *
     * <p>Usage example:
     * <p><code>
     * <pre>
     * <code class="prettyprint">
     *  Projection p = new Projection()
     *           .addColumn(Name.ID, Name.TYPE, Name.TEXT, DbOrder.Name.LAST_MODIFIED)
     *           .addColumn(new Projection.HexIntegerColumn(Name.COLOR));
     *
     *   CloverContentType<Order2> CONTENT_TYPE = new CloverContentType(Order2.CREATOR, p);
     *    </code>
     * </pre>
     * </code>
     */
public class CloverContentType<T extends JSONifiable> implements ContentType<T> {
    /**
     * Conversions go through JSON. The JsonContentType maps between columns and JSONObject fields
     * by the projection, and the creator turns that JSONObject into T.
     */
    private JSONifiable.Creator<T> mCreator;
    private JsonContentType mJsonType;
    public CloverContentType(JSONifiable.Creator<T> creator, Projection projection) {
        mCreator = creator;
        mJsonType = new JsonContentType(projection);
    }

    @Override
    public T fromContent(ContentValues contentValues) {
        // Reads run content to JSONObject to T. Writes in toContent and toCursor take the object's
        // JSONObject and hand it to the same JsonContentType.
        return mCreator.create(mJsonType.fromContent(contentValues));
    }

    @Override
    public T fromCursor(Cursor cursor) {
        return mCreator.create(mJsonType.fromCursor(cursor));
    }

    @Override
    public void toContent(T t, ContentValues contentValues) {
        mJsonType.toContent(t.getJSONObject(), contentValues);
    }

    @Override
    public void toCursor(T t, MatrixCursor matrixCursor) {
        mJsonType.toCursor(t.getJSONObject(), matrixCursor);
    }



}
