package com.calvotro.common2.printer;

import android.graphics.Bitmap;

/**
* Provides an interface for the Plugin to split up the bitmaps when printing.
*/
public interface PrinterBitmapProvider {
    /**
     * Call hasNext before every next, and clear once the bitmaps are printed.
     */
    boolean hasNext();
    Bitmap next();
    void clear();
}
