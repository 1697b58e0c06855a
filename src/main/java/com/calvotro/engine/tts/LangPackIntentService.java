/*
 * Copies a text-to-speech language pack into an svox folder on external storage. The pack is a zip
 * raw resource inside another installed package. install(Context) queues the work, and
 * onHandleIntent runs it on the IntentService worker thread, only on the C100 platform. A
 * default-shared-preferences flag records success so later runs return early; a failed unzip
 * leaves the flag unset, so the next start tries again.
 */
package com.calvotro.engine.tts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LangPackIntentService extends IntentService {

  private static final String LANG_PACK_RES_NAME = "com.svox.langpack.installer:raw/svoxlangpack";
  /**
   * Built once at class load from the external storage root; every entry is written beneath it.
   */
  private static final String PICO_PATH = Environment.getExternalStorageDirectory() + "/svox/";

  public LangPackIntentService() {
    super(LangPackIntentService.class.getSimpleName());
  }

  public static void install(Context context) {
    Intent intent = new Intent(context, LangPackIntentService.class);
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  if (Platform.get() == Platform.C100) {
      install();
    }
  }

  private void install() {
    // check if the lang pack have already been installed
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

    if (sp.getBoolean("langPackInstalled", false))
      // already installed
      return;

    // unzip the pico lang pack
    try {
      final String PKG_NAME = "com.svox.langpack.installer";
      // Throws NameNotFoundException when the installer package is not installed. The catch below
      // logs it and the flag stays unset.
      Resources res = getPackageManager().getResourcesForApplication(PKG_NAME);
      int resourceId = res.getIdentifier(PKG_NAME + ":" + "raw/svoxlangpack", null, null);

      // getIdentifier returns 0 when the resource does not exist; then nothing is unpacked and
      // nothing is logged.
      if (resourceId != 0) {
        AssetFileDescriptor afd = res.openRawResourceFd(resourceId);
        InputStream in = afd.createInputStream();
        boolean success = unzipLangPack(in);
        if (success) {
          // set the flag to shared preference
          sp.edit().putBoolean("langPackInstalled", true).commit();
          ALog.d(this, "langPackInstalled");
        } else {
          ALog.w(this, "langPackInstalled failed");
        }
        in.close();
      }
    } catch (Exception e) {
      ALog.e(this, "Unable to open langpack resource.");
      e.printStackTrace();
    }
  }

  // Unzip
  private boolean unzipLangPack(InputStream in) {
    // 16 KiB copy buffer, reused for every entry.
    final int BUFFER_SIZE = 16384;
    byte[] buf = new byte[BUFFER_SIZE];

    try {
      ZipInputStream zis = new ZipInputStream(in);
      ZipEntry ze;
      // The trailing separator makes the prefix test below reject sibling paths such as a folder
      // named svoxother.
      String baseDir = new File(PICO_PATH).getCanonicalPath() + File.separator;

      while ((ze = zis.getNextEntry()) != null) {
        if (!ze.isDirectory()) {
          String ze_name = ze.getName();
          // Canonicalizing resolves .. segments, so an entry named ../x resolves outside baseDir
          // and fails the prefix test.
          String filename = new File(PICO_PATH + ze_name).getCanonicalPath();
          // skip entries that would land outside the target directory
          if (!filename.startsWith(baseDir)) {
            continue;
          }
          // Splits the canonical path at its last '/': for example, .../svox/lang/en.bin gives the
          // directory .../svox/lang and the name en.bin. The directory chain and the file are then
          // created.
          String filewoext = filename.substring(filename.lastIndexOf("/") + 1);
          String dir = filename.substring(0, filename.lastIndexOf("/"));
          File fmd = new File(dir);
          fmd.mkdirs();
          File fdel = new File(dir, filewoext);
          fdel.createNewFile();

          FileOutputStream fout = new FileOutputStream(fdel);

          int size;
          // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
          // exactly one entry.
          while ((size = zis.read(buf)) > 0)
            fout.write(buf, 0, size);

          fout.close();
        } else {
          // mkdir creates only the last path level; missing parents for nested files are made
          // later by mkdirs.
          File fmd = new File(PICO_PATH + ze.getName());
          fmd.mkdir();
        }
      }
      zis.close();
    } catch (IOException e) {
      e.printStackTrace();
      // Any I/O failure aborts the whole pack and returns false, so install() leaves the flag
      // unset; files already written stay in place.
      return false;
    }

    return true;
  }
}
