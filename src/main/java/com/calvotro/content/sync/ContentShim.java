package com.calvotro.content.sync;

import android.content.ContentValues;

/**
 * Turns a table's rows into the text sent to the server and back, checks them and makes keys for
 * new rows.
 */
public interface ContentShim {

  void validate(ContentValues values);

  String uuid(ContentValues values);

  String serialize(ContentValues values);

  void deserialize(String content, ContentValues values);
}
