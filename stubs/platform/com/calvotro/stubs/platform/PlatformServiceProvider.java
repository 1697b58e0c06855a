package com.calvotro.stubs.platform;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.DropBoxManager;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.stubs.devices.Yj1Msr;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device platform's service provider (authority AUTHORITY), for the tests and the
 * start run only (stubs/; not part of the app); register it with registerBeforeApplication(), or
 * once the application exists with Robolectric.setupContentProvider(PlatformServiceProvider.class,
 * AUTHORITY). It answers the calls
 * the engine makes on it: the API version, the Android id, the files under a directory of the
 * device (root: where its file system lies here; served through openFile), a DropBox entry's text,
 * the locale (set for the process) and customer mode (its sticky broadcast). What the platform would do to the device itself (lock the screen, set the
 * currency, reboot, write crash configs, load an MSR key...) it keeps in calls(), in order, and the
 * MSR key load succeeds; the crash configs written last it holds in crashConfigs, the barcode readers' USB ids
 * in barcodereaderUsbIds.
 */
public class PlatformServiceProvider extends CallProvider {

  public static final String AUTHORITY = "com.calvotro.service.provider";
  /** The highest API version the engine's platform calls ask for, so each of them reaches this stand-in. */
  public static final int API_VERSION = 13;

  private final List<String> calls = new CopyOnWriteArrayList<>();
  /** The crash configs (JSON) the platform holds, as written last; null before any. */
  public volatile String crashConfigs;
  /** The barcode readers' USB ids the platform holds, as written last; null before any. */
  public volatile byte[] barcodereaderUsbIds;
  /** Where the device's file system lies on this machine (the platform's paths are under it). */
  public volatile File root = new File("/");
  /** The station's stripe reader (stubs/devices), which yj1LoadKey writes to. */
  public final Yj1Msr msr = new Yj1Msr();

  /**
   * Registers a new one in Robolectric before the application is created (a test with
   * {@code @LazyApplication(LazyLoad.ON)}), so the application's onCreate reaches it; once the
   * application exists, attachInfo(application, null) gives it its context.
   */
  public static PlatformServiceProvider registerBeforeApplication() {
    PlatformServiceProvider provider = new PlatformServiceProvider();
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    provider.attachInfo(null, info);
    ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
    return provider;
  }

  /** Every call in order, as "method arg extras". */
  public List<String> calls() {
    return calls;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    calls.add(method + " " + arg + " " + extras);
    Bundle result = new Bundle();
    switch (method) {
      case "getApiVersion":
        result.putInt("version", API_VERSION);
        return result;
      case "getAndroidId":
        result.putString("androidId", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        return result;
      case "listFiles":
        return listFiles(arg);
      case "getDropBoxContent":
        return dropBoxContent(extras.getString("getDropBoxContentTag"), extras.getLong("getDropBoxContentMsec"));
      case "setLocale":
        Locale.setDefault(new Locale(extras.getString("setLocale_language"), extras.getString("setLocale_country")));
        return result;
      case "setCustomerMode":
        getContext().sendStickyBroadcast(new Intent(CustomerMode.ACTION_CUSTOMER_MODE)
            .putExtra(CustomerMode.EXTRA_CUSTOMER_MODE, extras.getString(CustomerMode.EXTRA_CUSTOMER_MODE)));
        return result;
      case "writeCrashConfigs":
        crashConfigs = new String(extras.getByteArray("crashConfigs"), StandardCharsets.UTF_8);
        return result;
      case "writeBarcodereaderUsbIds":
        barcodereaderUsbIds = extras.getByteArray("usbIds");
        return result;
      case "yj1LoadKey":
        result.putBoolean("result", msr.write(extras.getString("cmd")));
        return result;
      case "lockNow":
      case "setCurrency":
      case "forceStop":
      case "reboot":
      case "masterClear":
      case "sendDebug":
      case "setPlatformLogging":
      case "setRebootTime":
        return result;
      default:
        throw new UnsupportedOperationException(method);
    }
  }

  /** The files under directory, as paths and the URIs they are read through; empty when there are none. */
  private Bundle listFiles(String directory) {
    Bundle result = new Bundle();
    File[] files = directory == null ? null : new File(root, directory).listFiles(File::isFile);
    if (files == null || files.length == 0) {
      return result;
    }
    Arrays.sort(files);
    String[] paths = new String[files.length];
    ArrayList<Uri> uris = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      paths[i] = "/" + root.toPath().relativize(files[i].toPath());
      uris.add(new Uri.Builder().scheme("content").authority(AUTHORITY).path("files" + paths[i]).build());
    }
    result.putStringArray("filePaths", paths);
    result.putParcelableArrayList("fileUris", uris);
    return result;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = uri.getPath();
    if (!path.startsWith("/files/")) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(new File(root, path.substring("/files".length())), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** The text of the DropBox entry of tag made at msec, through a descriptor; null when there is none. */
  private Bundle dropBoxContent(String tag, long msec) {
    DropBoxManager.Entry entry = getContext().getSystemService(DropBoxManager.class).getNextEntry(tag, msec - 1);
    if (entry == null || entry.getTimeMillis() != msec) {
      return null;
    }
    try {
      File file = File.createTempFile("dropbox", ".txt", getContext().getCacheDir());
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(entry.getText(Integer.MAX_VALUE).getBytes(StandardCharsets.UTF_8));
      }
      Bundle result = new Bundle();
      result.putParcelable("getDropBoxFd", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
      return result;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } finally {
      entry.close();
    }
  }
}
