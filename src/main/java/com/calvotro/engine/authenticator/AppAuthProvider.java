/*
 * A content provider used only through call: the method auth returns an app auth token bundle for
 * the device account, while query, insert, update, delete and getType each throw
 * UnsupportedOperationException.
 */
package com.calvotro.engine.authenticator;

import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.sdk.util.CloverAccount;

public class AppAuthProvider extends ContentProvider {

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle call(String method, String optionalArg, Bundle extras) {
    if ("auth".equals(method)) {
      return auth(extras);
    } else {
      throw new IllegalArgumentException("Unhandled method: " + method);
    }
  }

  private Bundle auth(Bundle bundle) {
    // The package name is filled in from getCallerPackageName, replacing any value the caller put
    // in extras under that key, before the token of type com.calvotro.account.token.app is
    // requested for the device account.
    bundle.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, AccountAuthenticator.getCallerPackageName(getContext()));
    Bundle result = new AccountAuthenticator(getContext())
        .getAppAuthToken(CloverAccount.getAccount(getContext()), "com.calvotro.account.token.app", bundle);
    return result;
  }


  @Override
  public boolean onCreate() {
    // No setup is needed; returning true reports the provider as loaded.
    return true;
  }
}
