package com.calvotro.stubs.printers;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.calvotro.common.argentina.printer.fiscal.response.FiscalPrinterResponse;
import com.calvotro.common.argentina.printer.fiscal.response.FiscalPrinterStatusResponse;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.Printer;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the printer apps' providers that the engine's drivers call (tests only; not part
 * of the app): Bayleaf, Golden Oak, the Seiko mini and Figleaf printer apps, the Seiko remote app
 * and the Hasar fiscal printer app, each under its own authority (install). It plays that app's
 * printer: it reads each page the engine hands it through a pipe (a PNG) and keeps it, answers
 * status in the form the app's driver reads (from status, a printer status name; the fiscal
 * printer's hardware and logic statuses from fiscalStatus), discovery with the printer it serves,
 * opens its cash drawer, prints the fiscal test page, and keeps every call by method name.
 */
public class PrinterAppProvider extends ContentProvider {

  public static final String BAYLEAF = "com.calvotro.android.seiko_bayleaf";
  public static final String GOLDENOAK = "com.calvotro.android.seiko_goldenoak";
  public static final String SEIKO_MINI = "com.calvotro.seiko_lpt02_245";
  public static final String FIGLEAF = "com.calvotro.figleaf";
  public static final String SEIKO_REMOTE = "com.calvotro.seiko.remote";
  public static final String FISCAL = "com.calvotro.fiscal_printer_ar.app";

  /** The pages printed (PNG), in order. */
  public final List<byte[]> pages = new CopyOnWriteArrayList<>();
  /** Every call's method, in order. */
  public final List<String> calls = new CopyOnWriteArrayList<>();
  /** The printer's status: names of sdk PrinterStatus values, comma separated (Golden Oak: of its board's statuses). */
  public volatile String status = "OK";
  /** The fiscal printer's hardware and logic status, by ordinal. */
  public volatile int[] fiscalStatus = {0, 2};
  /** The printer the app serves, which discovery finds (Figleaf, Seiko remote). */
  public volatile Printer printer;

  private String authority;

  /** Installs the app (its package and provider) on the device and returns its provider. */
  public static PrinterAppProvider install(Context context, String authority) {
    PrinterAppProvider provider = new PrinterAppProvider();
    PackageInfo app = new PackageInfo();
    app.packageName = authority;
    shadowOf(context.getPackageManager()).installPackage(app);
    ProviderInfo info = new ProviderInfo();
    info.authority = authority;
    info.packageName = authority;
    info.name = PrinterAppProvider.class.getName();
    shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    provider.attachInfo(context, info);
    provider.authority = authority;
    if (GOLDENOAK.equals(authority)) {
      provider.status = "DOOR_CLOSED";
    }
    ShadowContentResolver.registerProviderInternal(authority, provider);
    return provider;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    calls.add(method);
    Bundle result = new Bundle();
    switch (method) {
      case "print":
        result.putBoolean("result_print", keep(extras.<ParcelFileDescriptor>getParcelable("bitmapFd")));
        return result;
      case "printAll":
        boolean printed = true;
        for (Parcelable fd : extras.getParcelableArrayList("bitmapFds")) {
          printed &= keep((ParcelFileDescriptor) fd);
        }
        result.putBoolean("result_print", printed);
        return result;
      case "status":
        if (GOLDENOAK.equals(authority)) {
          result.putString("device_status", "STATUS_DEVICE_CONNECTED");
          result.putStringArrayList("printer_statuses", new ArrayList<>(Arrays.asList(status.split(","))));
        } else if (FIGLEAF.equals(authority) || SEIKO_REMOTE.equals(authority)) {
          ArrayList<PrinterStatus> statuses = new ArrayList<>();
          for (String name : status.split(",")) {
            statuses.add(PrinterStatus.valueOf(name));
          }
          result.putParcelableArrayList("result_status", statuses);
        } else {
          result.putString("result_status", status);
        }
        return result;
      case "discover":
        result.putParcelableArrayList("result_discover", printer == null ? new ArrayList<Printer>()
            : new ArrayList<>(Arrays.asList(printer)));
        return result;
      case "openCashDrawer":
        result.putBoolean("result_open_cash_drawer", true);
        return result;
      case "STATUS":
      case "AUTODISCOVER":
        result.putParcelable("EXTRA_FISCAL_PRINTER_RESPONSE", fiscalStatus());
        return result;
      case "PRINT_TEST":
        result.putParcelable("EXTRA_FISCAL_PRINTER_RESPONSE", new FiscalPrinterResponse());
        return result;
      default:
        return null;
    }
  }

  /** The fiscal app's status reply, parcelled as the app sends it. */
  private FiscalPrinterStatusResponse fiscalStatus() {
    Parcel parcel = Parcel.obtain();
    new FiscalPrinterResponse().writeToParcel(parcel, 0);
    Bundle statuses = new Bundle();
    statuses.putInt("status_hard", fiscalStatus[0]);
    statuses.putInt("status_logic", fiscalStatus[1]);
    parcel.writeBundle(statuses);
    parcel.setDataPosition(0);
    FiscalPrinterStatusResponse response = FiscalPrinterStatusResponse.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return response;
  }

  /**
   * Reads one PNG from the pipe, up to its IEND chunk (Robolectric's pipe is a file, which shows
   * its end before the engine's writer has finished, so the read waits for the whole image).
   */
  private boolean keep(ParcelFileDescriptor fd) {
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    long end = System.currentTimeMillis() + 10_000;
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
      byte[] buffer = new byte[8192];
      while (!complete(page.toByteArray())) {
        int n = in.read(buffer);
        if (n > 0) {
          page.write(buffer, 0, n);
        } else if (System.currentTimeMillis() > end) {
          return false;
        } else {
          Thread.sleep(5);
        }
      }
    } catch (IOException | InterruptedException e) {
      return false;
    }
    pages.add(page.toByteArray());
    return true;
  }

  private static boolean complete(byte[] png) {
    byte[] iend = {'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82};
    return png.length >= iend.length
        && Arrays.equals(iend, Arrays.copyOfRange(png, png.length - iend.length, png.length));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
