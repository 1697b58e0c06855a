/*
 * Chooses regular and bold receipt typefaces by receipt width. Widths above 384 use the system
 * default faces, and narrower ones use Roboto Condensed loaded from the app's assets. The asset
 * fonts are held in static fields shared by all instances, so each is loaded at most once per
 * process and then reused.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.graphics.Typeface;

import com.calvotro.common.analytics.ALog;

public class FontManager {

  /**
   * Volatile so that the double-checked load in loadRobotoFonts publishes a fully built Typeface
   * to other threads.
   */
  private static volatile Typeface robotoReceiptFont;
  private static volatile Typeface robotoReceiptFontBold;
  private static final Object loadFontsLock = new Object();

  private final Context mContext;
  private final Typeface receiptFont;
  private final Typeface receiptFontBold;

  public FontManager(Context context, int receiptWidth){
    mContext = context;
    // 384 is the cutoff: a width of 384 still takes the condensed font, while 385 takes the
    // defaults.
    if (receiptWidth > 384) {
      // Don't load the Roboto font unless it's necessary, to avoid having them cached
      // un-necessarily
      receiptFont = Typeface.defaultFromStyle(Typeface.NORMAL);
      receiptFontBold = Typeface.defaultFromStyle(Typeface.BOLD);
    } else {
      loadRobotoFonts();
      receiptFont = robotoReceiptFont;
      receiptFontBold = robotoReceiptFontBold;
    }
  }

  public Typeface getReceiptFont(){
    return receiptFont;
  }

  public Typeface getReceiptFontBold(){
    return receiptFontBold;
  }

  private void loadRobotoFonts() {
    // The unlocked null check skips the lock once the font is loaded; the second check inside the
    // lock stops two threads from both loading the asset.
    if (robotoReceiptFont == null) {
      synchronized (loadFontsLock) {
        if (robotoReceiptFont == null)
          robotoReceiptFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
      }
      ALog.d(this, "Loaded RobotoCondensed-Regular.ttf front from assets");
    }
    if (robotoReceiptFontBold == null) {
      synchronized (loadFontsLock) {
        if (robotoReceiptFontBold == null)
          robotoReceiptFontBold = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Bold.ttf");
      }
      ALog.d(this, "Loaded RobotoCondensed-Bold.ttf front from assets");
    }
  }
}
