package com.calvotro.common2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvotro.common.analytics.ALog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Yields one decoded bitmap per file name, in list order. The previous bitmap is offered for reuse
 * on the next decode, so a returned bitmap may be overwritten by the following next() call.
 */
public class FilesBitmapProvider implements PrinterBitmapProvider {
  private int currentIdx;
  private ArrayList<String> fileNames;
  private Context context;
  private int width;
  private Bitmap bitmap;

  /**
   * Initialize this with a list of files to decode as bitmaps.
   *
   * @param files the file names containing images that will be decoded into bitmaps
   * @param context the context that will be used to decode the images
   * @param width the width we want our images decoded to. Height is calculated from aspect ratio.
   */

  public FilesBitmapProvider(ArrayList<String> files, Context context, int width) {
    this.fileNames = files;
    this.context = context;
    this.width = width;
  }

  @Override
  public boolean hasNext() {
    return currentIdx < fileNames.size();
  }

  @Override
  public Bitmap next() {
    String fileName = fileNames.get(currentIdx);
    // The field is overwritten even with null, so after a failed decode the next file is decoded
    // without a bitmap to reuse.
    bitmap = decodeSampledBitmapFromFile(context, fileName, width, bitmap);

    if (bitmap == null) {
      ALog.e(this, "Unable to get Image for path %s", fileName);
    }

    // The index advances even when decoding failed, so iteration still ends and the caller
    // receives null for that file.
    currentIdx++;
    return bitmap;
  }

  @Override
  public void clear() {
    bitmap = null;
    for (String f : fileNames) {
      BitmapUtils.deleteBitmap(context, f);
    }
  }

  /**
   * Decode a Bitmap from the file, sampling it down to try to preserve memory. It should
   * not be called from the UI thread.
   */
  private static Bitmap decodeSampledBitmapFromFile(final Context context, final String fileName,
      final int reqWidth, Bitmap inBitmap) {
    FileInputStream in = BitmapUtils.getBitmapInputStream(context, fileName);

    if (in == null) {
      return null;
    }

    try {
      // Decode the image bounds to find the scaled dimensions of the image
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      options.inScaled = false;
      BitmapFactory.decodeStream(in, null, options);
      // Find the correct scale value. It should be the power of 2.
      options.inSampleSize = calculateInSampleSize(options, reqWidth);
      options.inJustDecodeBounds = false;
      // a bitmap to reuse, and the printers' canvases, need a mutable bitmap
      options.inMutable = true;
      options.inBitmap = inBitmap;

      Bitmap result = null;
      try {
        try {
          // The bounds pass consumed the stream, so it is rewound through its channel before the
          // full decode.
          in.getChannel().position(0);
        } catch (IOException ioe) {
          ALog.w(FilesBitmapProvider.class, "%s", ioe);
          return null;
        }
        result = BitmapFactory.decodeStream(in, null, options);
      } catch (Exception e) {
        // Only give up here if there was no reused bitmap; otherwise retry below without it
        if (inBitmap == null) {
          ALog.w(FilesBitmapProvider.class, e, "Image decoding failed");
          return null;
        }
        result = null;
      }

      // Retry the decoding without reusing the previous bitmap
      if (result == null) {
        // A reused bitmap that does not fit the new image can make the decode fail or return null;
        // dropping it lets the decoder allocate a fresh one.
        options.inBitmap = null;
        try {
          in.getChannel().position(0);
        } catch (IOException ioe) {
          ALog.w(FilesBitmapProvider.class, ioe, "Image decoding failed");
          return null;
        }
        result = BitmapFactory.decodeStream(in, null, options);
      }
      return result;
    } finally {
      try {
        in.close();
      } catch (IOException ioe) {
        ALog.w(FilesBitmapProvider.class, ioe, "Image closing failed");
      }
    }
  }

  /**
   * Power-of-two factor that keeps the decoded width at or above the requested width. Example: raw
   * 2000, width 400 gives halfWidth 1000; 1000 > 400 makes it 2, 500 > 400 makes it 4, 250 stops,
   * so the result is 4 and the decoded width is 500. Returns 1 when the raw width is not larger
   * than the requested width.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int width) {
    int inSampleSize = 1;
    int rawWidth = options.outWidth;

    if (rawWidth > width) {
      int halfWidth = rawWidth / 2;
      while (halfWidth / inSampleSize > width) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }
}
