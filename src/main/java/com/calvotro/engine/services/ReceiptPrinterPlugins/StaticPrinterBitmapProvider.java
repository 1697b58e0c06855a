/*
 * Serves a fixed list of bitmaps in order, either taken as given or gathered up front by draining
 * another provider.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class StaticPrinterBitmapProvider implements PrinterBitmapProvider{

	private ArrayList<Bitmap> bitmaps;
	private int currentIdx = 0;

	/**
	 * Drains the source fully, so it has nothing left to hand out afterwards.
	 */
	public StaticPrinterBitmapProvider(PrinterBitmapProvider bitmapProvider) {
		bitmaps = new ArrayList<Bitmap>();
		while (bitmapProvider.hasNext()) {
			bitmaps.add(bitmapProvider.next());
		}
	}

	public StaticPrinterBitmapProvider(ArrayList<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}

	@Override
	public boolean hasNext() {
		return bitmaps.size() > 0 && currentIdx < bitmaps.size();
	}

	@Override
	public Bitmap next() {
		Bitmap result = bitmaps.get(currentIdx);
		currentIdx++;
		// note that we still maintain a reference to the bitmap until we call clear
		return result;
	}

	@Override
	public void clear() {
		// Recycles every bitmap, including ones already returned by next, so callers must be done
		// with them first.
		for(Bitmap bm : bitmaps) {
			bm.recycle();
		}

		bitmaps = null;
		currentIdx = 0;
	}
}
