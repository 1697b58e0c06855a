/*
 * Keeps a local copy of the merchant logo in step with the logo URL reported through the Clover
 * connection, and decodes that copy for display. onCreate connects the connector and loads the
 * default shared preferences, both of which onHandleIntent uses. Each intent compares the current
 * URL with the stored one and, on a change, stores it, deletes or downloads the private logo file,
 * and broadcasts LOGO_CHANGED to this package. The static getLogo reads the same file and
 * preference key from any context and caches its decoded bitmap in static fields keyed by the
 * stored URL.
 */
package com.calvotro.common2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.util.CloverAccount;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class LogoSyncService extends IntentService {
  /**
   * Preference key for the last URL accepted for download; fetchImage removes it on failure, and
   * getLogo uses it as the cache key.
   */
  private static final String PREF_LOGO_URL = "logoUrl";
  /**
   * File in the app's private files directory; openFileOutput, deleteFile, getFileStreamPath and
   * getLogoFilename all resolve it there.
   */
  private static final String LOGO_FILENAME = "logo.bin";
  public static final String ACTION_LOGO_CHANGED = "com.calvotro.intent.action.LOGO_CHANGED";

  private CloverConnector cloverConnector = null;
  private SharedPreferences prefs = null;

  public LogoSyncService() {
    super(LogoSyncService.class.getName());
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Connected once per service instance and disconnected in onDestroy.
    cloverConnector = new CloverConnector(this, CloverAccount.getAccount(this), null);
    cloverConnector.connect();

    prefs = PreferenceManager.getDefaultSharedPreferences(this);
  }

  /**
   * Two nulls count as equal, so a null logo URL with no stored URL is treated as unchanged: no
   * file is deleted and nothing is broadcast.
   */
  private static boolean equal(Object x, Object y) {
    return (x == null) ? (y == null) : x.equals(y);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      // Any exception here or below lands in the outer catch, which only prints it, so no
      // broadcast is sent.
      Clover clover = cloverConnector.getClover();
      String logoUrl = clover.getLogoUrl();
      String prefsLogoUrl = prefs.getString(PREF_LOGO_URL, null);
      if (equal(logoUrl, prefsLogoUrl)) {
        Log.i(TAG, "unchanged, logo URL: " + logoUrl);
        return;
      }

      // The URL is stored before fetching. fetchImage catches its own failures and clears the stored
      // URL, so a later intent with the same URL fetches again.
      prefs.edit().putString(PREF_LOGO_URL, logoUrl).apply();

      // With the file gone, getLogo returns null.
      if (logoUrl == null) {
        deleteFile(LogoSyncService.LOGO_FILENAME);
        Log.i(TAG, "null logo URL");
      } else {
        Log.i(TAG, "started fetching logo image from: " + logoUrl + " ...");
        fetchImage(logoUrl);
        Log.i(TAG, "finished fetching logo image from: " + logoUrl);
      }

      // setPackage keeps the broadcast inside this app. It is sent after fetchImage returns,
      // whether or not the download succeeded.
      sendBroadcast(new Intent(LogoSyncService.ACTION_LOGO_CHANGED).setPackage(getPackageName()));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stored URL at the time sCachedBitmap was decoded; a different stored URL makes getLogo decode
   * again.
   */
  private static String sCachedUrl;
  private static Bitmap sCachedBitmap;
  /**
   * Returns null when no logo file exists; otherwise returns the cached or freshly decoded bitmap.
   */
  public static Bitmap getLogo(Context context, int reqWidth, int reqHeight) throws IOException {
    // The image is first decoded scaled down to the size of the screen; that bitmap may then be
    // reused as the target for decoding at the requested size (reqWidth, reqHeight).
    if (!fileExists(context, LOGO_FILENAME)) {
      return null;
    }

    String prefsUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LOGO_URL, null);
    // An empty cached URL always drops the cache, so while preferences hold no URL every call
    // decodes the file again.
    if (TextUtils.isEmpty(sCachedUrl) || !sCachedUrl.equals(prefsUrl)) {
      sCachedBitmap = null;
    }

    if (sCachedBitmap != null) {
      return sCachedBitmap;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    // The bounds-only pass fills outWidth and outHeight without allocating pixels. They are copied
    // out because options is reused for the real decode.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(getLogoFilename(context), options);
    int inputFileOutHeight = options.outHeight;
    int inputFileOutWidth = options.outWidth;

    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    int screenHeight = metrics.heightPixels;
    int screenWidth = metrics.widthPixels;
    // This first decode is sampled against the screen size and made mutable so it can serve as
    // inBitmap below.
    options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);
    options.inJustDecodeBounds = false;
    options.inMutable = true;

    Bitmap screenBitmap = BitmapFactory.decodeFile(getLogoFilename(context), options);
    ALog.i(context, "full screen bitmap size: %d bytes", ImageCache.getBitmapSize(screenBitmap));

    BitmapFactory.Options options2 = new BitmapFactory.Options();
    // calculateInSampleSize reads only outHeight and outWidth, so the bounds from the first pass
    // are copied in by hand.
    options2.outHeight = inputFileOutHeight;
    options2.outWidth = inputFileOutWidth;
    options2.inSampleSize = calculateInSampleSize(options2, reqWidth, reqHeight);
    options2.inMutable = true;
    if (screenBitmap != null && screenBitmap.getConfig() != null) {
      // From API 19 an inBitmap only needs enough allocated bytes. For example, a 400x300 image
      // with sample 2 needs 200*150*4 = 120000 bytes for ARGB_8888. Earlier releases need the same
      // size and inSampleSize 1.
      if (Build.VERSION.SDK_INT >= 19) {
        // Ceiling division matches the decoder's rounding: a width of 401 at sample 2 gives (401 +
        // 1) / 2 = 201.
        int w = (inputFileOutWidth + options2.inSampleSize - 1) / options2.inSampleSize;
        int h = (inputFileOutHeight + options2.inSampleSize - 1) / options2.inSampleSize;
        int sz = w * h * getBytesPerPixel(screenBitmap.getConfig());

        // If the screen bitmap is too small, inBitmap stays unset and the decoder allocates a new
        // bitmap.
        if (sz <= screenBitmap.getAllocationByteCount()) {
          options2.inBitmap = screenBitmap;
        }
      } else {
        if (screenBitmap.getWidth() == options2.outWidth &&
            screenBitmap.getHeight() == options2.outHeight &&
            options2.inSampleSize == 1) {
          options2.inBitmap = screenBitmap;
        }
      }
    }

    sCachedBitmap = BitmapFactory.decodeFile(getLogoFilename(context), options2);
    // Recorded only after the decode, so the next call reuses the bitmap while the stored URL
    // stays the same.
    sCachedUrl = prefsUrl;

    ALog.i(context, "scaled bitmap size: %d bytes", ImageCache.getBitmapSize(sCachedBitmap));
    return sCachedBitmap;
  }

  private static boolean fileExists(Context context, String filename) {
    File file = context.getFileStreamPath(filename);
    return file != null && file.exists();
  }

  /**
   * Example: for a 2000x1500 image and a 400x300 request, the halves are 1000x750. Sample 2 leaves
   * 1000 > 400 and 750 > 300, so the sample doubles again. At sample 4, 250 > 300 fails, so the
   * result is 4, giving 500x375. An image no larger than the request in both dimensions gets 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options myBitmapOptions, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int imageHeight = myBitmapOptions.outHeight;
    final int imageWidth = myBitmapOptions.outWidth;
    int inSampleSize = 1;

    if (imageHeight > reqHeight || imageWidth > reqWidth) {

      final int halfHeight = imageHeight / 2;
      final int halfWidth = imageWidth / 2;
      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while (((halfHeight/inSampleSize) > reqHeight) && ((halfWidth/inSampleSize) > reqWidth)) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  @Override
  public void onDestroy() {
    // The null guard keeps a second onDestroy call from disconnecting twice.
    if (cloverConnector != null) {
      cloverConnector.disconnect();
      cloverConnector = null;
    }
    super.onDestroy();
  }

  private void fetchImage(String url) {
    InputStream input = null;
    OutputStream output = null;
    try {
      // Any failure here, including a content object that is not an InputStream, goes to the catch
      // below.
      input = (InputStream) new URL(url).getContent();
      output = openFileOutput(LOGO_FILENAME, Context.MODE_PRIVATE);

      byte[] b = new byte[16384];
      int c;
      while ((c = input.read(b)) > 0) {
        output.write(b, 0, c);
      }
    } catch (Exception x) {
      Log.w(TAG, x.getMessage());
      prefs.edit().remove(PREF_LOGO_URL).apply();
      deleteFile(LOGO_FILENAME);
    } finally {
      if (input != null) {
        try { input.close(); } catch (IOException x) {}
      }
      if (output != null) {
        try { output.close(); } catch (IOException x) {}
      }
    }
  }

  /**
   * ARGB_8888 gives 4, RGB_565 and ARGB_4444 give 2, and every other config gives 1; the initial 2
   * is always overwritten.
   */
  static int getBytesPerPixel(Bitmap.Config config) {
    int bytesPerPixel = 2;
    if (config == Bitmap.Config.ARGB_8888) {
      bytesPerPixel = 4;
    } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
      bytesPerPixel = 2;
    } else {
      bytesPerPixel = 1;
    }
    return bytesPerPixel;
  }

  private static String getLogoFilename(Context context) {
    // This is the same location that openFileOutput writes to, as an absolute path for
    // BitmapFactory.decodeFile.
    File file = new File(context.getFilesDir(), LOGO_FILENAME);
    return file.getPath();
  }

  private static final String TAG = LogoSyncService.class.getSimpleName();
}
