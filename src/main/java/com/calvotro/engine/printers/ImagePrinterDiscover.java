/*
 * Reports two image printer types and, when Image.isSupported holds for the context, one printer
 * of each, named by its model; otherwise an empty list.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.engine.services.ReceiptPrinterPlugins.image.Image;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The debug image printers (PNG files, 384 and 576 dots wide), while they are enabled.
 */
public final class ImagePrinterDiscover implements PrinterDiscover {

  /**
   * This order sets the order of both the getTypes and the discover results.
   */
  private static final List<LegacyType> TYPES = Arrays.asList(LegacyType.IMAGE_384, LegacyType.IMAGE_576);

  private final Context context;

  public ImagePrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    List<Type> types = new ArrayList<Type>();
    for (LegacyType type : TYPES) {
      types.add(type.toType());
    }
    return types;
  }

  @Override
  public List<Printer> discover() {
    List<Printer> printers = new ArrayList<Printer>();
    // An empty result still stands for both types, so turning the image printers off clears any
    // found earlier.
    if (Image.isSupported(context)) {
      for (LegacyType type : TYPES) {
        printers.add(new Printer.Builder().type(type.toType()).name(type.model).build());
      }
    }
    return printers;
  }
}
