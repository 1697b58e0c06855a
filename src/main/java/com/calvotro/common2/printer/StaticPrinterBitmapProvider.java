package com.calvotro.common2.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * <p>This helper class implements a PrinterBitmapProvider that accepts ArrayList&lt;Bitmap&gt;
 * as argument, and returns one bitmap per each index.</p>
 */
public class StaticPrinterBitmapProvider implements PrinterBitmapProvider {

  /**
   * Holds the bitmaps and the read position; after clear() the list is null.
   */
  private ArrayList<Bitmap> bitmaps;
  private int currentIdx = 0;

  public StaticPrinterBitmapProvider(ArrayList<Bitmap> bitmaps) {
    this.bitmaps = bitmaps;
  }

  @Override
  public boolean hasNext() {
    return bitmaps.size() > 0 && (currentIdx < bitmaps.size());
  }

  @Override
  public Bitmap next() {
    // Callers must check hasNext() first, because reading past the end throws.
    Bitmap retBitmap = bitmaps.get(currentIdx);
    currentIdx++;
    return retBitmap;
  }

  @Override
  public void clear() {
    // Recycles every bitmap, including ones already returned by next().
    for (Bitmap bmp : bitmaps) {
      bmp.recycle();
    }
    bitmaps = null;
    currentIdx = 0;
  }
}
