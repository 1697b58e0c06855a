/*
 * Converts between parcelable model objects and database rows by way of JSON. Writing turns an
 * object into JSON, internalizes it and flattens it into content values. Reading copies a cursor
 * row into content values, rebuilds JSON, externalizes it and parses the object. The id column
 * defaults to uuid.
 */
package com.calvotro.engine.inventory.v1;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcelable;

import com.calvotro.content.JsonContent;
import com.calvotro.sdk.v1.Validator;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class
    GenericAdapter<T extends Parcelable & Validator> extends V1InventoryShim<T> implements V1InventoryHelper.ContentValuesAdapter<T>,
    V1InventoryHelper.CursorObjectAdapter<T> {

  private final String mIdColumn;

  public GenericAdapter(Parcelable.Creator<T> creator) {
    this(creator, "uuid");
  }

  public GenericAdapter(Parcelable.Creator<T> creator, String idColumn) {
    super(creator);
    mIdColumn = idColumn;
  }

  public void getContentValuesFromObject(T item, ContentValues values) {
    JSONObject itemJ = JsonContent.toJSONObject(getJsonFromObject(item));
    internalize(itemJ);
    JsonContent.toValues(itemJ, values);
  }

  public T getObjectFromContentValues(ContentValues values) {
    JSONObject itemJ = JsonContent.toJSON(values);
    externalize(itemJ);
    return getObjectFromJson(itemJ.toString());
  }

  @Override
  public ContentValues getContentValuesFromObject(String id, T item) {
    ContentValues values = new ContentValues();
    getContentValuesFromObject(item, values);
    // Put after the object's own values, so the given id overwrites any value the object had in
    // this column.
    values.put(mIdColumn, id);
    return values;
  }

  @Override
  public T getObjectFromCursor(Cursor cursor) {
    ContentValues values = new ContentValues();
    DatabaseUtils.cursorRowToContentValues(cursor, values);

    return getObjectFromContentValues(values);
  }

  @Override
  public String[] getProjection() {
    // A null projection asks the query for every column, and the cursor conversion copies them
    // all.
    return null; // all columns
  }
}
