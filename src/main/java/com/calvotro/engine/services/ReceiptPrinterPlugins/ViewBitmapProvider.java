/*
 * Splits a View's drawing into horizontal strips of at most maxBitmapHeight rows, one per next
 * call: bottom-up when reverse is set, top-down otherwise. One bitmap is reused, so each strip
 * must be used before the next call.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewBitmapProvider implements PrinterBitmapProvider{

	private View view;
	private Bitmap bitmap = null;
    private int top;
    private int bottom;
    private int maxBitmapHeight;
    private boolean reverse = true;

	public ViewBitmapProvider(View view, int maxBitmapHeight, boolean reverse) {
		this.view = view;
        this.maxBitmapHeight = maxBitmapHeight;
        this.reverse = reverse;
        if(reverse){
            bottom = view.getHeight();
        }

	}

	@Override
	public boolean hasNext() {
		return reverse ? bottom > 0 : top < view.getHeight();
	}

	@Override
	public Bitmap next(){
        if(reverse){
            // Example: height 250 and max 100 yield rows 150–250, then 50–150, then 0–50, leaving
            // bottom at -50.
            top = Math.max(0, bottom - maxBitmapHeight);
            int height = bottom - top;
            draw(top, height);
            bottom -= maxBitmapHeight;
        }
        else{
            int height = Math.min(view.getHeight() - top, maxBitmapHeight);
            draw(top, height);
            top += maxBitmapHeight;
        }

        return bitmap;
	}

	@Override
	public void clear(){
		if(bitmap != null){
			bitmap.recycle();
		}
		bitmap = null;
		view = null;
	}

    private void draw(int top, int height){
        // Full-height strips redraw into the previous bitmap; a new one is made the first time or
        // for a shorter final strip.
        if(bitmap == null || height < maxBitmapHeight){
            bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.RGB_565);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, -top);
        view.draw(canvas);
    }
}
