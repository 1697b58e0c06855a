/*
 * Cuts a view into bitmap chunks like its parent, but returns the first chunk with one extra
 * bottom row holding a single black pixel at the left edge. Later chunks pass through unchanged.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.calvotro.common2.printer.ViewBitmapProvider;

public class SeikoViewBitmapProvider extends ViewBitmapProvider {

  /**
   * Cleared after the first chunk, so each provider pads only once.
   */
  private boolean pad = true;

  private static final Paint black = new Paint();
  static {
    black.setColor(Color.BLACK);
  }

  public SeikoViewBitmapProvider(View view, int maxChunkHeight) {
    super(view, maxChunkHeight, true);
  }

  public Bitmap next() {
    if (!this.hasNext()) {
      return null;
    }

    Bitmap nxt = super.next();
    if (pad) {
      pad = false;
      return padBitmap(nxt);
    }
    return nxt;
  }

  private Bitmap padBitmap(final Bitmap nxt) {
    // Adds one extra row at the bottom of the bitmap with a single black pixel.
    final Bitmap bmp = Bitmap.createBitmap(nxt.getWidth(), nxt.getHeight() + 1, nxt.getConfig());
    // Fills with white first, so the added row is white apart from the pixel; a 384 by 2048 chunk
    // becomes 384 by 2049.
    bmp.eraseColor(Color.WHITE);
    final Canvas canvas = new Canvas(bmp);
    canvas.drawBitmap(nxt, 0, 0, null);
    canvas.drawPoint(0, nxt.getHeight(), SeikoViewBitmapProvider.black);
    return bmp;
  }
}
