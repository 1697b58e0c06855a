package com.calvotro.engine.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.calvotro.android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * This content provider allows apps to generate file objects for use with ACTION_SEND Intents.
 * Each insert creates a new temporary file in the "receipts" cache directory and grants the
 * calling packages read and write access to its FileProvider content:// Uri.
 *
 * WARNING - the granted permissions are never revoked by this provider.
 */
public class ReceiptFileFactoryProvider extends ContentProvider {

  private static final int URI_ID_RECEIPTS = 1;

  private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    sUriMatcher.addURI("com.calvotro.receiptfilefactory", "receipts", URI_ID_RECEIPTS);
  }

  @Override
  public String getType(Uri uri) {
    throw getUnsupportedException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (sUriMatcher.match(uri) != URI_ID_RECEIPTS) {
      throw new UnsupportedOperationException("Unknown URI: " + uri);
    }

    String ext = null;

    // if we can instantiate the ext value, use it
    if (values != null) {
      // use the file_ext supplied in the values (for example, "pdf")
      String tmp = values.getAsString("file_ext");
      if (!TextUtils.isEmpty(tmp)) {
        ext = "." + tmp;
      }
    }

    File dir = new File(getContext().getCacheDir(), "receipts");
    if (!dir.exists()) {
      dir.mkdir();
    }

    File file;

    try {
      file = File.createTempFile("cr-", ext, dir);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    Uri u = FileProvider.getUriForFile(getContext(), "com.calvotro.receiptfiles", file);

    for (String pkg : getPackagesFromCaller()) {
      getContext().grantUriPermission(pkg, u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    return u;
  }

  private String[] getPackagesFromCaller() {
    int uid = Binder.getCallingUid();
    return getContext().getPackageManager().getPackagesForUid(uid);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw getUnsupportedException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw getUnsupportedException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw getUnsupportedException();
  }

  private UnsupportedOperationException getUnsupportedException() {
    return new UnsupportedOperationException(getClass().getSimpleName() + " only allows insert()");
  }
}
