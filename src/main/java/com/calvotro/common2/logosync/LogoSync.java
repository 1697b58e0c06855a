package com.calvotro.common2.logosync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ImageCache;
import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.Merchant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * This is an abstract base class to support syncing of generic logo image from a given URL.
 */
public abstract class LogoSync {
    protected final Context context;
    protected final SharedPreferences prefs;

    protected LogoSync(Context context) {
        this.context = context;
        // All subclasses share the default preferences, so each needs its own key for the stored
        // URL.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a logo image downloaded from the URL specified by
     * the provided {@link Merchant} object, scaled to the provided size.
     *
     * @param merchant the {@link Merchant} instance used as source for retrieving the
     *                 associated URL
     * @param width    the width of bitmap being loaded
     * @param height   the height of bitmap being loaded
     * @return the image bitmap, scaled to the provided width and height, maintaining aspect ratio.
     * @throws IOException
     */
    public Bitmap getLogo(final Merchant merchant, final int width, final int height)
            throws IOException {
        return getLogo(getLogoUrl(merchant), width, height);
    }

    /**
     * Returns a logo image downloaded from the provided URL, scaled to the provided size.
     *
     * @param logoUrl the URL from which the logo image was initially sourced
     * @param width   the width of bitmap being loaded
     * @param height  the height of bitmap being loaded
     * @return the image bitmap, scaled to the provided width and height, maintaining aspect ratio.
     * @throws IOException
     */
    public Bitmap getLogo(final String logoUrl, final int width, final int height) throws IOException {
        // With no downloaded file there is no logo, whatever the memory cache holds.
        if (!fileExists(context, getLogoFilename())) {
            return null;
        } else if (!equal(logoUrl, getLogoUrlPref())) {
            // A URL different from the stored one drops the memory copy so the file is decoded
            // again.
            clearCachedBitmap();
        }

        // A cached bitmap is returned as is, whatever width and height are asked for now.
        if (getCachedBitmap() != null) {
            return getCachedBitmap();
        } else {
            Bitmap logo = loadLogoBitmap(context, getLogoFilename(), width, height);
            setCachedBitmap(logo);
            return logo;
        }
    }

   private static Bitmap loadLogoBitmap(Context context, String filename,
                                        int reqWidth, int reqHeight) throws IOException {
      /* First decode with inJustDecodeBounds=true to check dimensions */
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // This pass fills outWidth and outHeight without allocating pixels. They are saved next
      // because the later decode overwrites them with the sampled size.
      BitmapFactory.decodeFile(getLogoPath(context, filename), options);

      /* Save original outWidth and outHeight for later use */
      final int outHeight = options.outHeight;
      final int outWidth = options.outWidth;

      /* Screen size */
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      display.getMetrics(metrics);
      // The first full decode is sampled to fit the screen. For example, a 4000x3000 file on a
      // 1280x800 screen decodes at sample 2, giving 2000x1500.
      int maxHeight = metrics.heightPixels;
      int maxWidth = metrics.widthPixels;

      /* Calculate inSampleSize */
      options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

      /* Decode bitmap with inSampleSize set */
      options.inJustDecodeBounds = false;
      // A bitmap must be mutable to be reused through inBitmap below.
      options.inMutable = true;

      final Bitmap bitmap = BitmapFactory.decodeFile(getLogoPath(context, filename), options);
      ALog.i(context, "full screen bitmap size: %d bytes", ImageCache.getBitmapSize(bitmap));

      final BitmapFactory.Options options2 = new BitmapFactory.Options();

      /* Restore the value for outWidth and outHeight */
      options2.outHeight = outHeight;
      // calculateInSampleSize reads only these two fields, so the raw size is copied onto the
      // fresh options.
      options2.outWidth = outWidth;

      /* Calculate inSampleSize */
      options2.inSampleSize = calculateInSampleSize(options2, reqWidth, reqHeight);
      options2.inMutable = true;

      /* Reuse the full screen bitmap's memory for the scaled decode where possible */
      if (bitmap != null && bitmap.getConfig() != null) {
         // From KitKat a reused bitmap only needs enough allocated bytes. Earlier releases need
         // the same size and a sample size of 1.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final int newWidth = (outWidth + options2.inSampleSize - 1) / options2.inSampleSize;
            final int newHeight = (outHeight + options2.inSampleSize - 1) / options2.inSampleSize;
            // Estimated from the decoded size. For example, 4000x3000 at sample 4 in ARGB_8888 is
            // 1000*750*4 = 3000000 bytes.
            final int newBitmapSize = newWidth * newHeight *
                             getBytesPerPixel(bitmap.getConfig());

            if (newBitmapSize <= bitmap.getAllocationByteCount()) {
               options2.inBitmap = bitmap;
            }
         } else {
            if (bitmap.getWidth() == options2.outWidth
                && bitmap.getHeight() == options2.outHeight
                && options2.inSampleSize == 1) {
               options2.inBitmap = bitmap;
            }
         }
      }

      /* Decode bitmap with inSampleSize set */
      final Bitmap scaledBitmap = BitmapFactory.decodeFile(getLogoPath(context, filename), options2);
      ALog.i(context, "scaled bitmap size: %d bytes", ImageCache.getBitmapSize(scaledBitmap));
      return scaledBitmap;
   }

    protected abstract String getLogoUrl(Clover clover);

    protected abstract String getLogoUrl(Merchant merchant);

    protected abstract void clearCachedBitmap();

    protected abstract String getLogoFilename();

    protected abstract String getLogoUrlPref();

    protected abstract Bitmap getCachedBitmap();

    protected abstract void setCachedBitmap(Bitmap bitmap);

    protected abstract void setLogoUrlPref(String logoUrl);

    private static boolean fileExists(final Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        return file != null && file.exists();
    }

    /**
     * Returns the largest power of two that keeps the decoded size above the request, or 1 when
     * the image already fits. For example, 4000x3000 asked at 500x500 gives 4, decoding to
     * 1000x750.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
                                            final int reqHeight) {
        /* Raw height and width of image */
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            /* Calculate the largest inSampleSize value that is a power of 2 and keeps both height
               and width larger than the requested height and width. */

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Copies the URL's content into the private file, replacing earlier content. Any failure,
     * including content that is not a stream, is logged and not rethrown, so the caller cannot
     * tell that the download failed.
     */
    void fetchImage(String logoUrl, String filename) {
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(logoUrl);
            in = (InputStream) url.getContent();
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] buf = new byte[16 * 1024];
            int caret;
            // read returns -1 at the end of the stream.
            while ((caret = in.read(buf)) > 0) {
                out.write(buf, 0, caret);
            }
        } catch (Exception e) {
            ALog.w(this, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { /* do nothing */ }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    /**
     * Configurations not listed count as 1 byte.
     */
    static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }

    private static String getLogoPath(Context context, String filename) {
        File dir = context.getFilesDir();
        File file = new File(dir, filename);
        return file.getPath();
    }

    static boolean equal(Object a, Object b) {
        // Null-safe; two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }
}
