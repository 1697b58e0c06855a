package com.calvotro.engine.printer;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.engine.EngineRule;
import com.calvotro.engine.services.ReceiptPrinterPlugins.bayleaf.Bayleaf;
import com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak.Goldenoak;
import com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoMini;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.stubs.printers.PrinterAppProvider;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the printing tests share: the printer service as another app binds it, print jobs as another app parcels them, the pages printed. */
public final class Printing {

  private Printing() {
  }

  /**
   * Activates merchant M1 with its owner E1 and plays what the activation started (the merchant's
   * first syncs); returns its account.
   */
  public static Account activate(EngineRule engine) {
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\",\"defaultCurrency\":\"USD\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olivia Owner\",\"isOwner\":true,"
        + "\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}],\"email\":\"o@shop\"}");
    engine.server.addActivationCode("1234", "M1");
    engine.activate("1234");
    engine.android.play();
    return CloverAccount.getAccount(engine.app);
  }

  /**
   * Installs a printer app (its provider stand-in) on the device. The drivers keep whether an app
   * is there for the life of the process, so a test starts their lookups afresh, as a new process.
   */
  public static PrinterAppProvider installPrinterApp(EngineRule engine, String authority) {
    for (Class<?> driver : new Class<?>[] {Bayleaf.class, Goldenoak.class, SeikoMini.class}) {
      ReflectionHelpers.setStaticField(driver, "supported", null);
    }
    return PrinterAppProvider.install(engine.app, authority);
  }

  /** Attaches a USB device (vendor, product) with one interface of a bulk IN and a bulk OUT endpoint, its permission granted. */
  public static UsbDevice attachUsb(Context context, String name, int vendorId, int productId) {
    UsbInterface bulk = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    bulk.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 100);
    configuration.setInterfaces(new Parcelable[] {bulk});
    UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", name, "1.0",
        new UsbConfiguration[] {configuration}, name + "-1", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "SN" + productId;
          }
        });
    shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    return device;
  }

  public static IPrinterService printerService(EngineRule engine, Account account) {
    Intent bind = new Intent("com.calvotro.sdk.printer.intent.action.PRINTER_SERVICE").setPackage(engine.app.getPackageName());
    bind.putExtra("clover.intent.extra.ACCOUNT", account);
    return IPrinterService.Stub.asInterface(engine.android.bind(bind));
  }

  public static Printer printer(LegacyType type, Category category) {
    return new Printer.Builder().type(type.toType()).name(type.model).category(category).build();
  }

  public static List<String> rows(Cursor cursor, String... columns) {
    List<String> rows = new ArrayList<>();
    try {
      while (cursor.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (String column : columns) {
          row.append(row.length() == 0 ? "" : " ").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        rows.add(row.toString());
      }
    } finally {
      cursor.close();
    }
    return rows;
  }

  /** The pages the image drivers (or print_to_file) wrote, in order. */
  public static List<Bitmap> pages() {
    File[] files = Environment.getExternalStoragePublicDirectory("receipts").listFiles();
    List<Bitmap> pages = new ArrayList<>();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        try (FileInputStream in = new FileInputStream(file)) {
          pages.add(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return pages;
  }

  public static boolean hasInk(Bitmap page) {
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        if (page.getPixel(x, y) == Color.BLACK) {
          return true;
        }
      }
    }
    return false;
  }

  public static Bundle lines(String... lines) {
    Bundle b = new Bundle();
    b.putStringArrayList("lines", new ArrayList<>(Arrays.asList(lines)));
    return b;
  }

  /**
   * A print job as another app's sdk hands it over: PrintJob's own bundle (print to any, flags), then
   * one bundle for each class below it.
   */
  public static <T extends PrintJob> T job(Parcelable.Creator<T> creator, Bundle... levels) {
    Parcel parcel = Parcel.obtain();
    Bundle base = new Bundle();
    base.putBoolean("a", false);
    base.putInt("f", 0);
    parcel.writeBundle(base);
    for (Bundle level : levels) {
      parcel.writeBundle(level);
    }
    parcel.setDataPosition(0);
    T job = creator.createFromParcel(parcel);
    parcel.recycle();
    return job;
  }

  /** A bundle of the keys and values given in turn (strings, booleans, parcelables, string lists). */
  @SuppressWarnings("unchecked")
  public static Bundle bundle(Object... keysAndValues) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof Parcelable) {
        bundle.putParcelable(key, (Parcelable) value);
      } else if (value instanceof ArrayList) {
        bundle.putStringArrayList(key, (ArrayList<String>) value);
      } else {
        bundle.putString(key, (String) value);
      }
    }
    return bundle;
  }
}
