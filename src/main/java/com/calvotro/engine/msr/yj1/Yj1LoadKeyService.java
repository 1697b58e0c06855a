/*
 * Pushes a merchant's key and key prefix to a card-reader device, either by writing the device
 * node directly or, when this process cannot write it, by asking a content provider to do so.
 * onHandleIntent looks up the merchant from the "merchantId" extra, can re-sync its properties
 * first, checks that key id, key, signature and prefix are all present, and builds two text
 * commands. The key command is sent before the prefix command, both through the path picked by one
 * canWrite check. writeToMsrDevice offers the same choice to other callers for a single command.
 */
package com.calvotro.engine.msr.yj1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.MerchantGateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class Yj1LoadKeyService extends IntentService {

  public Yj1LoadKeyService() {
    super(Yj1LoadKeyService.class.getName());
  }


  private static final File MSR_DEVICE_FILE = new File("/dev/maxq1743");
  private static final Uri CSF_CONTENT_URI = Uri.parse("content://com.calvotro.service.provider");
  private static final String CALL_METHOD_YJ1_LOAD_KEY = "yj1LoadKey";
  private static final String EXTRA_RESULT = "result";
  private static final String EXTRA_KEY_CMD = "cmd";

  /**
   * Runs on the IntentService worker thread; each missing value returns before any command is
   * built or written.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      ALog.d(this, "received null intent");
      return;
    }

    boolean force = false;
    String merchantId = intent.getStringExtra("merchantId");
    if (merchantId == null) {
      ALog.d(this, "received null merchant ID");
      return;
    }

    EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(this, merchantId);
    if (merchant == null) {
      ALog.e(this, "invalid merchantId %s", merchantId);
      return;
    }

    // When the "force" extra is true, merchant properties are synced before the gateway and its
    // key info are read below.
    force = intent.getBooleanExtra("force", false);
    ALog.d(this, "force? %s", force);
    if (force) {
      merchant.syncProperties();
    }

    MerchantGateway mg = merchant.getMerchantGateway();
    if (mg == null) {
      ALog.e(this, "merchant gateway was null");
      return;
    }
    Map<String, String> ki = mg.keyInfo;
    ALog.d(this, "merchant gateway key info: %s", ki);
    if (ki == null) {
      ALog.e(this, "merchant gateway key info was null");
      return;
    }
    String kid = ki.get("id");
    ALog.d(this, "merchant key ID: %s", kid);
    if (kid == null || kid.isEmpty()) {
      ALog.e(this, "merchant key id was null / empty");
      return;
    }

    String single = ki.get("key");
    ALog.d(this, "merchant m+e: %s", single);
    if (single == null || single.isEmpty()) {
      ALog.e(this, "merchant key was null / empty");
      return;
    }

    String signature = ki.get("signature");
    ALog.d(this, "merchant signature: %s", signature);
    if (signature == null || signature.isEmpty()) {
      ALog.e(this, "merchant key signature was null / empty");
      return;
    }

    String prefix = mg.keyPrefix;
    ALog.d(this, "merchant key prefix: %s", prefix);
    if (prefix == null || prefix.isEmpty()) {
      ALog.e(this, "merchant key prefix was null / empty");
      return;
    }

    // Example: id "7", key "AB", signature "CD" gives "<key>^7^AB^CD^</key>", with a caret before
    // each field and a trailing one before the closing tag.
    String keyCmd = String.format(Locale.US, "<key>^%s^%s^%s^</key>", kid, single, signature);
    String prefCmd = String.format(Locale.US, "<prefix>%s</prefix>", prefix);

    // The writability check is made once, so both commands take the same path; the write results
    // are ignored here, and a failed key write does not stop the prefix write.
    if (isMsrDeviceLocallyWritable()) {
      writeToMsrDeviceLocally(keyCmd);
      writeToMsrDeviceLocally(prefCmd);
    } else {
      writeToMsrDeviceUsingCsf(this, keyCmd);
      writeToMsrDeviceUsingCsf(this, prefCmd);
    }
  }

  // See if writable
  private static boolean isMsrDeviceLocallyWritable() {
    // canWrite reflects this process's access to the node; false routes writes through the content
    // provider instead.
    return MSR_DEVICE_FILE.canWrite();
  }

  /**
   * Returns true only when the chosen path reports the command written; a null or empty command
   * returns false on either path.
   */
  public static boolean writeToMsrDevice(final Context context, final String cmd) {
    if (isMsrDeviceLocallyWritable()) {
      return writeToMsrDeviceLocally(cmd);
    } else {
      return writeToMsrDeviceUsingCsf(context, cmd);
    }
  }

  /**
   * Sends cmd under the "cmd" key through ContentResolver.call with method "yj1LoadKey"; success
   * needs a non-null Bundle whose "result" boolean is true, and any thrown exception is logged and
   * becomes false.
   */
  private static boolean writeToMsrDeviceUsingCsf(final Context context, final String cmd) {
    if (TextUtils.isEmpty(cmd)) {
      return false;
    }
    Bundle c = new Bundle();
    c.putString(EXTRA_KEY_CMD, cmd);

    try {
      Bundle result = context.getContentResolver().call(CSF_CONTENT_URI, CALL_METHOD_YJ1_LOAD_KEY, null, c);
      if (result != null && result.getBoolean(EXTRA_RESULT)) {
        ALog.i(Yj1LoadKeyService.class, "Successfully wrote command to device using csf: %s", cmd);
        return true;
      } else {
        ALog.e(Yj1LoadKeyService.class, "Failed to write command to device using csf: %s", cmd);
      }
    } catch (Exception ex) {
      ALog.e(Yj1LoadKeyService.class, ex, "Failed to write command to device using csf: %s", cmd);
    }
    return false;
  }

  private static boolean writeToMsrDeviceLocally(final String cmd) {
    if (TextUtils.isEmpty(cmd)) {
      return false;
    }

    boolean ret = false;
    FileOutputStream fos = null;
    // Locking on the shared static File serialises local writes within this process, so two
    // commands are not interleaved on the device node.
    synchronized (MSR_DEVICE_FILE) {
      try {
        // The stream is opened without append, each command goes out in one write call, and the
        // stream is closed in finally even when the write fails.
        fos = new FileOutputStream(MSR_DEVICE_FILE);
        // Characters that have no ASCII mapping are replaced rather than causing an exception.
        fos.write(cmd.getBytes("ASCII"));
        ret = true;
        ALog.i(Yj1LoadKeyService.class, "Successfully wrote command to device locally: %s", cmd);
      } catch (IOException ioe) {
        ALog.e(Yj1LoadKeyService.class, ioe, "Failed writing command to device locally: %s", cmd);
      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
            // do nothing
          }
        }
      }
    }
    return ret;
  }

}
