package com.calvotro.common2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.Merchant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Bitmap helpers of the printer drivers: the image files of a print job (a path, or a content URI), turning
 * and thresholding bitmaps for the print head, and the test page.
 */
public final class BitmapUtils {

  private BitmapUtils() {
  }

  /** Opens a print job's image, a content URI or a file path; null when it cannot be opened. */
  public static FileInputStream getBitmapInputStream(Context context, String bitmapPath) {
    try {
      if (bitmapPath.startsWith("content")) {
        return (FileInputStream) context.getContentResolver().openInputStream(Uri.parse(bitmapPath));
      }
      return new FileInputStream(bitmapPath);
    } catch (IOException | ClassCastException e) {
      ALog.w(BitmapUtils.class, "unable to open bitmap %s: %s", bitmapPath, e);
      return null;
    }
  }

  /** Deletes a print job's image once printed, through its provider or as a file. */
  public static void deleteBitmap(Context context, String bitmapPath) {
    try {
      if (bitmapPath.startsWith("content")) {
        context.getContentResolver().delete(Uri.parse(bitmapPath), null, null);
      } else if (!new File(bitmapPath).delete()) {
        ALog.w(BitmapUtils.class, "unable to delete bitmap %s", bitmapPath);
      }
    } catch (RuntimeException e) {
      ALog.w(BitmapUtils.class, "unable to delete bitmap %s: %s", bitmapPath, e);
    }
  }

  public static Bitmap rotate(Bitmap bitmap, float degrees) {
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /** Black where a pixel is darker than mid grey (or its alpha is), white elsewhere, as a print head prints it. */
  public static Bitmap convertToBW(Bitmap src) {
    int width = src.getWidth();
    int height = src.getHeight();
    int[] pixels = new int[width * height];
    src.getPixels(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
      // transparent pixels are paper
      int ink = (255 - luminance) * Color.alpha(p) / 255;
      pixels[i] = ink >= 128 ? Color.BLACK : Color.WHITE;
    }
    Bitmap bw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bw.setPixels(pixels, 0, width, 0, 0, width, height);
    return bw;
  }

  /** The test page: the merchant's name and the test print line, in black on a white page of the given width. */
  public static Bitmap testBitmap(Context context, Merchant merchant, int width) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(width / 16f);
    float lineHeight = paint.getFontSpacing();
    String name = merchant.getName() != null ? merchant.getName() : "";
    String[] lines = {name, "", context.getString(R.string.test_print)};
    Bitmap bitmap = Bitmap.createBitmap(width, (int) (lineHeight * (lines.length + 1)), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    for (int i = 0; i < lines.length; i++) {
      canvas.drawText(lines[i], 0, lineHeight * (i + 1), paint);
    }
    return bitmap;
  }
}
