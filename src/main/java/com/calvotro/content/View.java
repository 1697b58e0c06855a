package com.calvotro.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Map;

/**
 * A named view of a schema: its URI path and mime types, its column projection, the relations
 * reachable from it, and the SQL operations on a database.
 */
public interface View {

  String getAuthority();

  String getViewName();

  String getContentDir();

  String getDirType();

  String getItemType();

  Relation getWrapper();

  Uri getContentUri();

  String getProjection(String key);

  Map<String, String> getProjectionMap();

  View getRelation(String path);

  Map<String, View> getRelations();

  Cursor query(SQLiteDatabase db, Long id, String[] columns, String selection,
               String[] selectionArgs, String sortOrder, String limit);

  Long insert(SQLiteDatabase db, Long id, ContentValues values);

  int update(SQLiteDatabase db, Long id, ContentValues values, String selection, String[] selectionArgs);

  int delete(SQLiteDatabase db, Long id, String selection, String[] selectionArgs);

  Long fault(SQLiteDatabase db, Long id);
}
