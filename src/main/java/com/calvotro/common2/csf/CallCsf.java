/*
 * Shared base for the device-specific variants that forward requests to a system service through a
 * content-provider call client. Each public operation first asks isImplemented, which looks up the
 * subclass's method-to-minimum-version table and compares it with the service's API version.
 * Supported operations become a call with a method name and optional extras. Unsupported ones only
 * log the name and version. The API version and the Android ID are fetched lazily and cached per
 * instance.
 */
package com.calvotro.common2.csf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.sdk.internal.util.UnstableCallClient;
import com.calvotro.common.analytics.ALog;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class CallCsf extends Csf {
  private static final String TAG = CallCsf.class.getSimpleName();

  protected static final Uri CONTENT_URI = Uri.parse("content://com.calvotro.service.provider");

  private static final ExecutorService exec = Executors.newSingleThreadExecutor();

  protected final UnstableCallClient callClient;

  private Integer apiVersion = null;
  private String androidId = null;

  protected CallCsf(final Context context) {
    super(context);
    // Every remote call goes through this client, bound to the provider authority in CONTENT_URI.
    callClient = new UnstableCallClient(context.getContentResolver(), CONTENT_URI);
  }

  /**
   * A name absent from the subclass table is treated as unsupported at any version. Otherwise it
   * is supported when the service version is at least the table value: a table value of 5 with
   * service version 6 gives true, and with version 4 gives false. Because every table value is at
   * least 1, a version of -1 makes every lookup false.
   */
  protected boolean isImplemented(final String method) {
    final int curVersion = getApiVersion();
    final Integer minVersion = getImplementedVersions().get(method);
    if (minVersion == null) return false;
    return curVersion >= minVersion;
  }

  /* -- Various methods accessed via Clover UnstableCallClient API -- */

  abstract protected Map<String, Integer> getImplementedVersions();

  public int getApiVersion() {
    // The result is cached after the first call, including the -1 fallback, so a service that did
    // not answer then is not asked again by this instance.
    if (apiVersion == null) {
      final Bundle result = callClient.call("getApiVersion", null, null, new Bundle());
      if (result == null) {
        apiVersion = -1;
      } else {
        // A reply with no "version" key also yields -1.
        apiVersion = result.getInt("version", -1);
      }
    }
    return apiVersion;
  }

  @Override
  public void sendDebug() {
    if (isImplemented("sendDebug")) {
      callClient.call("sendDebug", null, null, null);
    } else {
      ALog.i(this, "method not supported: %s, API version: %d", "sendDebug", getApiVersion());
    }
  }

  @Override
  public void writeBarcodeReaderUsbIds(final byte[] ids) {
    // The table key and remote method name spell "Barcodereader" with a lowercase r, unlike the
    // Java method name. The lookup only succeeds if both spellings match exactly.
    if (isImplemented("writeBarcodereaderUsbIds")) {
      Bundle data = new Bundle();
      data.putByteArray("usbIds", ids);
      callClient.call("writeBarcodereaderUsbIds", null, data, null);
    } else {
      ALog.i(this, "method not supported: %s, API version: %d", "writeBarcodereaderUsbIds", getApiVersion());
    }
  }

  @Override
  public void writeCrashConfigs(final byte[] configs) {
    if (isImplemented("writeCrashConfigs")) {
      Bundle data = new Bundle();
      data.putByteArray("crashConfigs", configs);
      callClient.call("writeCrashConfigs", null, data, null);
    } else {
      ALog.i(this, "method not supported: %s, API version: %d", "writeCrashConfigs", getApiVersion());
    }
  }

  @Override
  public void setPlatformLogging(final boolean enabled) {
    if (isImplemented("setPlatformLogging")) {
      Bundle data = new Bundle();
      data.putBoolean("enabled", enabled);
      callClient.call("setPlatformLogging", null, data, null);
    } else {
      ALog.i(this, "method not supported: %s, API version: %d", "setPlatformLogging", getApiVersion());
    }
  }

  @Override
  public void setRebootTime(final String time) {
    if (isImplemented("setRebootTime")) {
      // The reboot time travels as the call's string argument rather than in an extras bundle.
      callClient.call("setRebootTime", time, null, null);
    } else {
      ALog.i(this, "method not supported: %s, API version: %d", "setRebootTime", getApiVersion());
    }
  }

  @Override
  public String getAndroidId() {
    // Only a non-null value stays cached. If the call returns null, or the fallback gives null,
    // the next call repeats the lookup.
    if (androidId == null) {
      // Of the tables shown, only Sda660Csf lists getAndroidId, so every other variant reads the
      // secure setting through the base implementation.
      if (isImplemented("getAndroidId")) {
        final Bundle result = callClient.call("getAndroidId", null, null, new Bundle());
        if (result == null) {
          androidId = null;
        } else {
          androidId = result.getString("androidId");
        }
      } else {
        androidId = super.getAndroidId();
      }
    }
    return androidId;
  }
}
