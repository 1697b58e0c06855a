/*
 * Carries what one provider request needs: the provider, the request URI, the schema, the resolved
 * account and the open helper for that schema and account. Provider.getSQLContext builds one per
 * call and hands it to the routed Relation.
 */
package com.calvotro.content;

import android.accounts.Account;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SQLContext {

  private final Provider mProvider;
  private final Uri mUri;
  private final Schema mSchema;
  private final Account mAccount;
  private final SQLiteOpenHelper mOpenHelper;

  public SQLContext(Provider provider, Uri uri, Schema schema, Account account,
                    SQLiteOpenHelper openHelper) {
    mProvider = provider;
    mUri = uri;
    mSchema = schema;
    mAccount = account;
    mOpenHelper = openHelper;
  }

  public Provider getProvider() {
    return mProvider;
  }

  public Context getContext() {
    return getProvider().getContext();
  }

  public Uri getUri() {
    return mUri;
  }

  public Schema getSchema() {
    return mSchema;
  }

  public Account getAccount() {
    return mAccount;
  }

  public SQLiteDatabase getReadableDatabase() {
    // Each call goes to the helper, which opens the database on first use and returns the already
    // open one after that.
    return mOpenHelper.getReadableDatabase();
  }

  public SQLiteDatabase getWritableDatabase() {
    return mOpenHelper.getWritableDatabase();
  }
}
