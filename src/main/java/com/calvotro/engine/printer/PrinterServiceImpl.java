/*
 * Reads and writes printer records for one account through content providers. Reads come from the
 * device-category view, the plain devices table or the discovery provider; each matching row
 * becomes a Printer through Printer.Builder, and every cursor is closed in a finally block. Writes
 * go through a single applyBatch on the com.calvotro.printers authority (set) or a delete
 * (remove). QueryBuilder supplies the selection strings and their arguments for filtered queries.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.calvotro.provider.PrintersDiscoverContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.PrinterContract;
import com.calvotro.sdk.v1.printer.TypeDetails;
import com.calvotro.sdk.v1.printer.UnknownTypeException;

import java.util.ArrayList;
import java.util.List;

public class PrinterServiceImpl {
  private final Context context;
  private final Account account;
  /**
   * Passed to the devices URI builder only when set writes a device row; the two-argument
   * constructor sets it to true.
   */
  private final boolean sync;

  public PrinterServiceImpl(Context context, Account account) {
    this(context, account, true);
  }

  public PrinterServiceImpl(Context context, Account account, boolean sync) {
    this.context = context;
    this.account = account;
    this.sync = sync;
  }

  /**
   * Returns every row of the device-category view for the account, in cursor order; a null or
   * empty cursor gives an empty list.
   */
  public List<Printer> get() {
    List<Printer> printers = new ArrayList<Printer>();

    Cursor cursor = null;

    try{
      Uri url = new PrinterContract.DeviceCategories.UriBuilder()
      .account(account)
      .build();
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(url, null, null, null, null);
      // moveToFirst is false on an empty cursor, so the loop is skipped.
      if (cursor != null && cursor.moveToFirst()) {
        while(!cursor.isAfterLast()) {
          Printer printer = new Printer.Builder().cursor(cursor).build();
          printers.add(printer);
          cursor.moveToNext();
        }
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return printers;
  }

  /**
   * Same row-to-Printer reading as get(), but from the devices table, which also holds devices
   * without a category.
   */
  public List<Printer> getDevices() {
    List<Printer> printers = new ArrayList<Printer>();

    Cursor cursor = null;

    try{
      Uri url = new PrinterContract.Devices.UriBuilder()
      .account(account)
      .build();
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(url, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        while(!cursor.isAfterLast()) {
          Printer printer = new Printer.Builder().cursor(cursor).build();
          printers.add(printer);
          cursor.moveToNext();
        }
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return printers;
  }

  /**
   * A null category returns an empty list without querying. Otherwise the selection is "
   * category=?" with category.toString() as its only argument.
   */
  public List<Printer> get(Category category) {
    List<Printer> printers = new ArrayList<Printer>();
    if (category == null) {
      return printers;
    }

    QueryBuilder builder = new QueryBuilder()
      .column("category").equal(category.toString());

    Cursor cursor = null;
    try {
      String where = builder.getSelection();
      String args[] = builder.getSelectionArgs();
      Uri uri = new PrinterContract.DeviceCategories.UriBuilder()
        .account(account)
        .build();
      ContentResolver resolver = context.getContentResolver();
  
      cursor = resolver.query(uri, null, where, args, null);
      if (cursor != null && cursor.moveToFirst()) {
  
        while(!cursor.isAfterLast()) {
          Printer printer = new Printer.Builder().cursor(cursor).build();
          printers.add(printer);
          cursor.moveToNext();
        }
  
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return printers;
  }

  /**
   * True when at least one printer row exists for the category.
   */
  public boolean isSet(Category category) {
    return !get(category).isEmpty();
  }

  /**
   * Looks up the device-category view first and, when nothing matches, the devices table; only the
   * first row of a match is read, and null means the uuid is in neither.
   */
  public Printer getByUuid(String id) {
    Printer printer = null;

    Cursor cursor = null;
    try{
        Uri uri = new PrinterContract.DeviceCategories.UriBuilder()
        .account(account)
        .build();
      ContentResolver resolver = context.getContentResolver();
      String where = "uuid=?";
      String args[] = { id };
      cursor = resolver.query(uri, null, where, args, null);

      if (cursor != null && cursor.moveToFirst()) {

          printer = new Printer.Builder().cursor(cursor).build();
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // Reached only when the first query found no row, so a categorised match always wins.
    if (printer == null) {

      // try again but for devices that have no category

      cursor = null;
      try{


        Uri uri = new PrinterContract.Devices.UriBuilder()
          .account(account)
          .build();
        ContentResolver resolver = context.getContentResolver();
        String where = "uuid=?";
        String args[] = { id };
        cursor = resolver.query(uri, null, where, args, null);

        if (cursor != null && cursor.moveToFirst()) {

            printer = new Printer.Builder().cursor(cursor).build();
        }
      }
      finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return printer;
  }

  public Printer set(Printer printer) {
    // Existing rows are matched on uuid, mac and type together, skipping any of them that is null;
    // a null type is passed as null rather than a name.
    Printer oldPrinter = get(printer.uuid, printer.mac, printer.type == null ? null : printer.type.name());
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    Printer newPrinter;

    if (oldPrinter == null) {
        // No match means a new device, so a fresh base32 id replaces whatever uuid the caller
        // gave.
        newPrinter = new Printer.Builder().printer(printer).uuid(Ids.nextBase32Id()).build();
        ContentValues values = toDeviceContentValues(newPrinter);
        ops.add(ContentProviderOperation.newInsert(
          new PrinterContract.Devices.UriBuilder()
            .account(account)
            .sync(sync)
            .build())
            .withValues(values)
            .build()
        );
    } else {
        // Keeps the stored uuid so the update hits the existing row and category rows that
        // reference that uuid still match.
        newPrinter = new Printer.Builder().printer(printer).uuid(oldPrinter.uuid).build();
        ContentValues values = toDeviceContentValues(newPrinter);
        QueryBuilder builder = new QueryBuilder()
          .column("uuid").equal(newPrinter.uuid);
        String where = builder.getSelection();
        String args[] = builder.getSelectionArgs();
        ops.add(ContentProviderOperation.newUpdate(
          new PrinterContract.Devices.UriBuilder()
            .account(account)
            .sync(sync)
            .build())
            .withValues(values)
            .withSelection(where,args)
            .build()
        );

    }

    // A category row is added only when the printer has a category, and it goes into the same
    // batch as the device write.
    if (newPrinter.category != null) {
      ContentValues values = toCategoryContentValues(newPrinter);

      ops.add(ContentProviderOperation.newInsert(
        new PrinterContract.Categories.UriBuilder()
          .account(account)
          .build())
          .withValues(values)
          .build()
      );
    }

    try {
      // Failures of the batch are only printed, so the caller still gets newPrinter as if it had
      // been stored.
      context.getContentResolver().applyBatch("com.calvotro.printers", ops);
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (OperationApplicationException e) {
      e.printStackTrace();
    }

    return newPrinter;
  }

  /**
   * With a category, only the link between the device uuid and that category is deleted and the
   * device row stays; without one, the device row itself is deleted by uuid.
   */
  public void remove(Printer printer) {
    QueryBuilder builder;
    Uri uri;

    if (printer.category != null) {
      builder = new QueryBuilder()
        .column("device_uuid").equal(printer.uuid).and()
        .column("category").equal(printer.category.toString());
      uri = new PrinterContract.Categories.UriBuilder()
        .account(account)
        .build();
    } else {
      builder = new QueryBuilder()
        .column("uuid").equal(printer.uuid);
      uri = new PrinterContract.Devices.UriBuilder()
        .account(account)
        .build();
    }
    String where = builder.getSelection();
    String args[] = builder.getSelectionArgs();
    context.getContentResolver().delete(uri,where, args);
  }

  /**
   * Maps the printer's type through LegacyType; an unmapped type ends in UnknownTypeException.
   */
  public TypeDetails getPrinterTypeDetails(Printer printer)throws UnknownTypeException {
    LegacyType lt = LegacyType.fromType(printer.getType());
    return lt.toTypeDetails();
  }

  public Printer get(String uuid, String mac) {
    return get(uuid, mac, null);
  }

  /**
   * Returns the first matching row of the devices table, or null. Example: uuid null, mac "m" and
   * type "T" build " mac=? AND type=?" with args ["m","T"], because and() adds nothing while the
   * selection is still empty.
   */
  public Printer get(String uuid, String mac, String type) {
    Printer printer = null;

    QueryBuilder builder = new QueryBuilder();

    if (uuid != null) {
      builder.column("uuid").equal(uuid);
    }

    if (mac != null) {
      builder.and().column("mac").equal(mac);
    }

    if (type != null) {
      builder.and().column("type").equal(type);
    }

    String where = builder.getSelection();
    String args[] = builder.getSelectionArgs();

    Cursor cursor = null;

    try {
      Uri uri = new PrinterContract.Devices.UriBuilder()
        .account(account)
        .build();

      cursor = context.getContentResolver().query(
        uri,
        null,
        where,
        args,
        null
      );

      if (cursor != null && cursor.moveToFirst()) {
        printer = new Printer.Builder().cursor(cursor).build();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return printer;
  }

  public Printer get(String uuid, Category category) {
    Printer printer = null;

    // Both uuid and category are required; if either is null no query runs and null is returned.
    if (uuid != null && category != null) {
      QueryBuilder builder = new QueryBuilder()
        .column("uuid").equal(uuid).and()
        .column("category").equal(category.toString());
      String where = builder.getSelection();
      String args[] = builder.getSelectionArgs();

      Cursor cursor = null;

      try {
        Uri uri = new PrinterContract.DeviceCategories.UriBuilder()
          .account(account)
          .build();
        cursor = context.getContentResolver().query(
          uri,
          null,
          where, args, null);

        if (cursor != null && cursor.moveToFirst()) {
          printer = new Printer.Builder().cursor(cursor).build();
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return printer;
  }

  /**
   * Lists every row of the discovery provider; this query does not use the account.
   */
  public List<Printer> discover() {
    List<Printer> printers = new ArrayList<Printer>();
    Cursor cursor = null;

    try {
      Uri uri = PrintersDiscoverContract.PrintersDiscover.CONTENT_URI;
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(
        uri,
        null,
        null,
        null,
        null
      );

      if (cursor != null && cursor.moveToFirst()) {
        while(!cursor.isAfterLast()) {
          Printer printer = new Printer.Builder().cursor(cursor).build();
          printers.add(printer);
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return printers;
  }

  /**
   * Type is omitted when null; uuid, name, mac and ip are put as they are, null included.
   */
  public ContentValues toDeviceContentValues(Printer printer) {
    ContentValues values = new ContentValues();

    values.put("uuid", printer.getUuid());
    if (printer.getType() != null) {
      values.put("type", printer.getType().name());
    }
    values.put("name", printer.getName());
    values.put("mac", printer.getMac());
    values.put("ip", printer.getIp());

    return values;
  }

  public ContentValues toCategoryContentValues(Printer printer) {
    ContentValues values = new ContentValues();

    values.put("device_uuid", printer.getUuid());
    // Requires a non-null category; set calls this only after checking that.
    values.put("category", printer.getCategory().toString());

    return values;
  }
}
