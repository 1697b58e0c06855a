/*
 * Converts Android bitmaps into one-bit raster bytes and also offers helpers for timing, merchant
 * properties read from a content provider, and running-service checks. The raster path packs each
 * row eight pixels per byte, with the leftmost pixel in the high bit, and marks a pixel when its
 * RGB average is below 128. Property lookup builds an OR query for the requested names and
 * deserializes each row's value into the class named in its type column.
 */
package com.calvotro.seiko.lib;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.util.CloverAccount;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains several utility functions
 */
public class Utils {

  public static byte[] getRasterBitImage(Bitmap bmp) {
    if (bmp == null) {
      return null;
    }

    int width = bmp.getWidth();
    int height = bmp.getHeight();
    int pixels[] = new int[width * height];

    bmp.getPixels(pixels, 0, width, 0, 0, width, height);

    // Each row takes ceil(width/8) bytes, so a 50x10 bitmap gives 7 bytes per row and 70 bytes in
    // all.
    int rasterImageSize = width % 8 == 0 ? height * (width / 8) : height * ((width / 8) + 1);
    byte[] raster = new byte[rasterImageSize];
    byte[] rowData;
    int index = 0;

    for (int r = 0; r < height; r++) {
      // round up (e.g. for 50px wide we want to send 56 pixels)
      rowData = createRowBitData(pixels, width, r);

      System.arraycopy(rowData, 0, raster, index, rowData.length);
      index += rowData.length;
    }

    return raster;
  }

  private static byte[] createRowBitData(int pixels[], int w, int r) {
    // create a single line of imageData given line position and pixels in that line.
    byte[] rowData = w % 8 == 0 ? new byte[w / 8] : new byte[(w / 8) + 1];
    int pixel;
    int startX = w * r;
    // The bound stops seven pixels short of the row end so that a byte is packed only when all
    // eight of its pixels exist. For width 50 and row 0 the bound is 43, so x runs 0, 8, ..., 40
    // and packs six bytes covering 48 pixels.
    int stopX = ((pixels.length >= w * (r + 1)) ? (w * (r + 1)) : pixels.length) - 7;
    int byteIndex = 0;
    // For width 50 the remainder is 2 pixels, so the shift is 6 and those two pixels land in bits
    // 7 and 6 of the last byte.
    int rightShift = w % 8 == 0 ? 0 : 8 - (w % 8);
    int limit;
    int result;

    for (int x = startX; x < stopX; x += 8) {
      result = 0;

      if (isColorBit(pixels[x])) {
        // Casting 2^7 to byte gives -128, but its low eight bits are still 0x80, so the final byte
        // cast yields the right pattern.
        result += (byte) Math.pow(2, 7);
      }

      if (isColorBit(pixels[x + 1])) {
        result += (byte) Math.pow(2, 6);
      }

      if (isColorBit(pixels[x + 2])) {
        result += (byte) Math.pow(2, 5);
      }

      if (isColorBit(pixels[x + 3])) {
        result += (byte) Math.pow(2, 4);
      }

      if (isColorBit(pixels[x + 4])) {
        result += (byte) Math.pow(2, 3);
      }

      if (isColorBit(pixels[x + 5])) {
        result += (byte) Math.pow(2, 2);
      }

      if (isColorBit(pixels[x + 6])) {
        result += (byte) Math.pow(2, 1);
      }

      if (isColorBit(pixels[x + 7])) {
        result += (byte) Math.pow(2, 0);
      }

      rowData[byteIndex++] = (byte) result;
    }

    if (rightShift > 0) {
      result = 0;
      limit = stopX + 7;

      // only the lowest bits, i.e. the trailing pixels of the row, survive the final shift and mask
      for (int x = 0; x < limit; x++) {
        pixel = pixels[x];

        if (isColorBit(pixel)) {
          result = (result << 1) + 1;
        } else {
          result <<= 1;
        }
      }

      rowData[byteIndex] = (byte) ((result << rightShift) & 0xFF);
    }

    return rowData;
  }

  private static boolean isColorBit(int pixel) {
    // 0 is black, 255 is white
    int avg = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
    // Alpha is ignored: a grey of 100,100,100 averages 100 and prints, while an average of 128 or
    // more stays blank.
    return avg < 128;
  }

  public static long stopTime(long start) {
    // Measures wall-clock time, so start must also come from System.currentTimeMillis.
    long diff = System.currentTimeMillis() - start;
    return diff;
  }

  public static Map<String, Object> getLocalMerchantProperty(Context context, String... names) {
    Account account = CloverAccount.getAccount(context);
    if (account == null) {
      return Collections.emptyMap();
    }
    return getMerchantProperty(context, MerchantsContract.LocalProperties.contentUriWithAccount(account),  names);
  }
  private static Map<String, Object> getMerchantProperty(Context context, Uri merchantUri, String... names) {
    StringBuilder where = new StringBuilder();
    where.append("(");
    for (int index = 0; index < names.length; index++) {
      where.append("(").append("name").append("=?").append(")");
      if (index < (names.length - 1)) {
        where.append(" OR ");
      }
    }
    where.append(")");
    Map<String, Object> properties = new HashMap<String, Object>();
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
              merchantUri,
              null,
              where.toString(),
              names,
              null
      );
      if ( (cursor != null) && (cursor.moveToFirst()) ) {
        while (!cursor.isAfterLast()) {
          String name = cursor.getString(cursor.getColumnIndex("name"));
          String valueJson = cursor.getString(cursor.getColumnIndex("value"));
          String typeStr = cursor.getString(cursor.getColumnIndex("type"));
          try {
            Object value = Json.mapper.readValue(valueJson, Class.forName(typeStr));
            // A name that appears on several rows keeps the value from the last row read.
            properties.put(name,value);
          } catch (Exception e) {
            // properties that cannot be parsed are skipped
          }
          cursor.moveToNext();
        }
      }
    } finally {
      // The cursor is closed even when the query or a read throws.
      if (cursor != null) {
        cursor.close();
      }
    }
    return properties;
  }

  public static boolean isServiceRunning(Context context, Class<?> cls) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      // The package must also match, so a same-named service class from another app does not
      // count.
      if (cls.getName().equals(service.service.getClassName()) && context.getPackageName().equals(service.service.getPackageName())) {
        return true;
      }
    }
    return false;
  }

}
