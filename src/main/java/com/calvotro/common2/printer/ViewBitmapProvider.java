package com.calvotro.common2.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Implementation of BitmapProvider which will generate Bitmaps for displayed View hierarchy.
 */
public class ViewBitmapProvider implements PrinterBitmapProvider {
  private View view;
  private boolean reverse = true;
  private int top;
  private int bottom;
  private int maxBitmapHeight;
  private Bitmap bitmap = null;

  /**
   * Create a ViewBitmapProvider which can build a set of bitmaps for a View
   *
   * @param view the view that will be rendered into a list of bitmaps
   * @param maxBitmapHeight maximum height for each bitmap image
   * @param reverse if reverse is true, then bottom of the view is used for chunking (printer)
   */
  public ViewBitmapProvider(final View view, final int maxBitmapHeight, final boolean reverse) {
    this.view = view;
    this.maxBitmapHeight = maxBitmapHeight;
    this.reverse = reverse;
    // Chunks run from the bottom up, so the cursor starts at the view's current height. A view
    // with height 0 yields no chunks.
    if (reverse) {
      bottom = view.getHeight();
    }
  }

  @Override
  public boolean hasNext() {
    if (reverse) {
      return bottom > 0;
    }
    return top < view.getHeight();
  }

  @Override
  public Bitmap next() {
    int height;
    if (reverse) {
      top = Math.max(0, bottom - maxBitmapHeight);
      height = bottom - top;
      draw(top, height);
      // Subtracting the full chunk height can drive bottom below zero on the last chunk, which
      // ends iteration. Example: height 250 with max 100 gives chunks 150–250, 50–150 and 0–50.
      bottom -= maxBitmapHeight;
    } else {
      height = Math.min(view.getHeight() - top, maxBitmapHeight);
      draw(top, height);
      top += maxBitmapHeight;
    }
    return bitmap;
  }

  private void draw(int top, int height) {
    // The bitmap is shared across chunks, so each call redraws the one returned before. A shorter
    // final chunk gets a new bitmap of its exact height.
    if (bitmap == null || height < maxBitmapHeight) {
      bitmap =
          Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.RGB_565);
    }
    final Canvas canvas = new Canvas(bitmap);
    // Shifting by -top places the chunk's first row at y=0 of the bitmap.
    canvas.translate(0.0f, -top);
    view.draw(canvas);
  }

  @Override
  public void clear() {
    if (bitmap != null) {
      bitmap.recycle();
    }
    bitmap = null;
    view = null;
  }
}
