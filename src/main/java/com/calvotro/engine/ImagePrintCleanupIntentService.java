/*
 * Deletes files in the image-print directory whose last modification is more than 24 hours old.
 * Each deletion and each failure is logged.
 */
package com.calvotro.engine;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ImagePrintCleanupIntentService extends IntentService {

  private static final File IMAGE_PRINT_PATH = new File("/sdcard/clover/image-print");
  private static final long HOURS_24 = TimeUnit.HOURS.toMillis(24);

  public ImagePrintCleanupIntentService() {
    super(ImagePrintCleanupIntentService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    long now = System.currentTimeMillis();
    File[] files = IMAGE_PRINT_PATH.listFiles();
    // listFiles returns null when the directory is missing or cannot be read, so there is nothing
    // to clean.
    if (files == null) {
      return;
    }
    for (File file : files) {
      // A file modified at time t is deleted only once now > t + 86,400,000 ms. A file exactly 24
      // hours old is kept.
      if (now > file.lastModified() + HOURS_24) {
        if (file.delete()) {
          ALog.i(this, "Deleted stale image print file: %s", file);
        } else {
          ALog.e(this, "Failed to deleted stale image print file: %s", file);
        }
      }
    }
  }
}
