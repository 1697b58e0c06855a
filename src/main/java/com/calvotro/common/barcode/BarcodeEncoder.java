package com.calvotro.common.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode (CODE_128, QR_CODE, ...) as a black-on-white bitmap of the given size, for receipts.
 */
public class BarcodeEncoder {

  public BarcodeEncoder(Context context) {
  }

  /** @throws IllegalArgumentException when the contents cannot be put in a barcode of this format */
  public Bitmap encode(String contents, BarcodeFormat format, int width, int height) {
    BitMatrix matrix;
    try {
      matrix = new MultiFormatWriter().encode(contents, format, width, height);
    } catch (WriterException e) {
      throw new IllegalArgumentException("cannot encode " + format + ": " + contents, e);
    }
    int w = matrix.getWidth();
    int h = matrix.getHeight();
    int[] pixels = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    return bitmap;
  }
}
