package com.calvotro.engine.inventory.v3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.calvotro.common.contentprovider.ContentValuesAdapter;
import com.calvotro.common.contentprovider.CursorObjectAdapter;
import com.calvotro.content.JsonContent;
import com.calvotro.engine.sync.InventoryShim;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * An adapter for general purpose InventoryShim derivatives
 * that converts between the Web API format and the database format.
 */
public class GenericAdapter<T extends JSONifiable & Validator> extends InventoryShim<T> implements ContentValuesAdapter<T>, CursorObjectAdapter<T> {
  /**
   * Column that receives the uuid passed to getContentValuesFromObject(String, T). It is set once
   * per adapter.
   */
  final private String mIdColumn;

  public GenericAdapter(JSONifiable.Creator<T> creator) {
    this(creator, "uuid");
  }

  /**
   * @param creator the creator for the object
   * @param idColumn the uuid column for the table
   */
  public GenericAdapter(JSONifiable.Creator<T> creator, String idColumn) {
    super(creator);
    mIdColumn = idColumn;
  }

  /**
   *
   * @return the default projection to use when querying the database
   */
  @Override
  public String[] getProjection() {
    // A null projection asks the provider for every column.
    return null;
  }

  /**
   * internalize runs before toValues, so the stored values use the database format rather than the
   * Web API format.
   */
  public void getContentValuesFromObject(T object, ContentValues values) {
    JSONObject out = getJsonFromObject(object);
    internalize(out);
    JsonContent.toValues(out, values);
  }

  /**
   * Create a content values from an object using the given uuid
   *
   * @param uuid the uuid of this object
   * @param object the object to create the content values for
   * @return the inflated content values
   */
  @Override
  public ContentValues getContentValuesFromObject(String uuid, T object) {
    ContentValues values = new ContentValues();
    getContentValuesFromObject(object, values);
    // This is put last, so it overwrites any value the JSON conversion wrote to the same column.
    values.put(mIdColumn, uuid);
    return values;
  }

  @Override
  public T getObjectFromCursor(Cursor cursor) {
    ContentValues values = new ContentValues();
    // The cursor must already be positioned on a row. Only that row is copied, and the cursor does
    // not move.
    DatabaseUtils.cursorRowToContentValues(cursor, values);
    return getObjectFromContentValues(values);
  }
}
