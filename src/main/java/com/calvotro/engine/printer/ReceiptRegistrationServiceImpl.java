/*
 * Stores, lists and deletes receipt registrations, each a package name paired with a URI, as rows
 * of a content provider table for one account. Every method builds the same account-specific table
 * URI through the contract's UriBuilder and calls the context's ContentResolver. Rows written by
 * add are the ones get returns and the ones remove matches, and nothing is cached between calls.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.sdk.v1.printer.ReceiptRegistration;
import com.calvotro.sdk.v1.printer.ReceiptRegistrationContract;

import java.util.ArrayList;
import java.util.List;

public class ReceiptRegistrationServiceImpl {

  private final Context context;
  private final Account account;

  public ReceiptRegistrationServiceImpl(Context context, Account account) {
    this(context, account, true);
  }

  public ReceiptRegistrationServiceImpl(Context context, Account account, boolean destroy) {
    this.context = context;
    this.account = account;
  }

  public void add(String pkg, Uri uri) {
    ContentValues values = new ContentValues();
    values.put("package", pkg);
    // The URI is stored as its string form so remove can match the row on the same string; a null
    // uri throws here before any insert is attempted.
    values.put("uri", uri.toString());

    Uri dbUri = new ReceiptRegistrationContract.Registration.UriBuilder().account(account).build();

    context.getContentResolver().insert(dbUri, values);
  }

  public List<ReceiptRegistration> get() {
    List<ReceiptRegistration> registrations = new ArrayList<ReceiptRegistration>();
    Cursor cursor = null;

    try {
      Uri uri = new ReceiptRegistrationContract.Registration.UriBuilder().account(account).build();
      cursor = context.getContentResolver().query(uri, null, null, null, null);
      // A null cursor or one with no rows leaves the list empty, so callers get an empty list
      // rather than null.
      if (cursor != null && cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          String pkg = cursor.getString(cursor.getColumnIndex("package"));
          String receiptUri = cursor.getString(cursor.getColumnIndex("uri"));
          ReceiptRegistration registration =
              new ReceiptRegistration.Builder().pkg(pkg).uri(receiptUri).build();
          registrations.add(registration);
          cursor.moveToNext();
        }
      }
    } finally {
      // Closing in finally releases the cursor even when reading a column or building a
      // registration throws partway through the rows.
      if (cursor != null) {
        cursor.close();
      }
    }

    return registrations;
  }

  public void remove(String pkg, Uri uri) {
    // The selection matches on both the package and the URI string, so only the exact pair stored
    // by add is deleted; the values are passed as selection arguments alongside the selection
    // string.
    QueryBuilder qb =
        new QueryBuilder().column("package").equal(pkg).and()
            .column("uri").equal(uri.toString());
    String selection = qb.getSelection();
    String[] selectionArgs = qb.getSelectionArgs();

    Uri dbUri = new ReceiptRegistrationContract.Registration.UriBuilder().account(account).build();
    context.getContentResolver().delete(dbUri, selection, selectionArgs);
  }

}
