/*
 * Content provider that holds one byte blob per authority and exposes it only through call();
 * query, getType, insert, delete and update all throw. The blob lives in a private file named
 * after the authority and is cached in a field once written. "get" reads the cache or the file,
 * "put" stores downloaded data, "update" stores and then requests an upload sync, and "sync"
 * requests an expedited manual download. The "put" and "update" calls accept only callers from
 * this app's own package.
 */
package com.calvotro.engine.simplesync;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.sdk.util.CloverAccount;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SimpleSyncProvider extends ContentProvider
{
  /**
   * In-memory copy of the last put or update; it is null until then, so the first get after the
   * process starts reads the file.
   */
  private byte[] data = null;

  @Override
  public boolean onCreate() {
    return true;
  }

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
  public Bundle call(String method, String arg, Bundle extras) {
    if( "get".equals(method) ) {
      // Returns null when neither the cache nor the file has data, which the adapter treats as
      // nothing to upload.
      byte [] ret = (data != null) ? data : get();
      if( ret != null ) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", ret);
        return bundle;
      }
      return null;
    }
    else if( "put".equals(method) ) {
      // Only this package may overwrite the stored data
      if( !(getContext().getPackageName().equals(AccountAuthenticator.getCallerPackageName(getContext()))) ) {
         throw new SecurityException("'put' method not allowed");
      }
      byte [] tba = extras.getByteArray("data"); 
      put(tba);
      // The cache is updated even if the file write failed, since put only logs errors.
      data = tba;
      return null;
    }
    else if( "update".equals(method) ) {
      // Only this package may overwrite the stored data
      if( !(getContext().getPackageName().equals(AccountAuthenticator.getCallerPackageName(getContext()))) ) {
         throw new SecurityException("'update' method not allowed");
      }
      byte [] d = extras.getByteArray("data");
      String itemId = extras.getString("itemId");
      // Unlike "put", the "update" and "sync" branches fall through and return an empty Bundle.
      update(d, itemId);
      data = d;
    }
    else if( "sync".equals(method) ) {
      Account account = CloverAccount.getAccount(getContext());
      ALog.d(this, "Syncing account: %s and authority: %s", account, getAuthority());
      Bundle bundle = new Bundle();
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      // Carries no "upload" extra, so the adapter performs a download for this request.
      ContentResolver.requestSync(account, getAuthority(), bundle);
    }
    return new Bundle();
  }

  private byte[] get() {
    byte[] ret = null;
    InputStream in = null;
    try {
      // Same file name that put writes: the authority followed by ".data".
      String file = getAuthority() + ".data";
      try {
        in = getContext().openFileInput(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte [] buf = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until read returns -1; an existing but empty file yields an
        // empty array, not null.
        while( (len = in.read(buf)) != -1 ) {
          baos.write(buf, 0, len);
        }
        ret = baos.toByteArray();
      }
      catch(FileNotFoundException ex) {
        ALog.i(this, "data file: %s not found, either did not sync yet or was unsuccessful", file);
      }
      catch(IOException ex) {
        ALog.w(this, ex, "unable to read data file");
      }
    }
    finally {
      if( in != null ) {
        try {
          in.close();
        }
        catch( IOException ignored ) {}
      }
    }
    return ret;
  }

  private void put(byte [] data) {
    OutputStream os = null;
    try {
      try {
        // MODE_PRIVATE truncates any existing file, so each put replaces the whole blob.
        os = getContext().openFileOutput(getAuthority() + ".data", Context.MODE_PRIVATE);
        os.write(data);
      }
      catch(FileNotFoundException ex) {
        ALog.w(this, "unable to write data file: %s", ex.toString());
      }
      catch(IOException ex) {
        ALog.w(this, ex, "unable to write data file");
      }
    }
    finally {
      if( os != null ) {
        try {
          os.close();
        }
        catch( IOException ignored ) {}
      }
    }
  }

  private void update(byte[] data, String itemId) {
    // The write comes before the sync request so the upload reads the new bytes; an empty itemId
    // makes the adapter upload the whole blob instead of one item.
    put(data);
    Bundle bundle = new Bundle();
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    bundle.putBoolean("upload", true);
    if( !TextUtils.isEmpty(itemId) ) {
      bundle.putString("itemId", itemId);
    }
    Account account = CloverAccount.getAccount(getContext());
    ContentResolver.requestSync(account, getAuthority(), bundle);
  }

  protected abstract String getAuthority();
}
