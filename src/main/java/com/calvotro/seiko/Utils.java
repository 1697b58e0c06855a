/*
 * Helpers for turning bitmaps into printer data: thresholding or desaturating images, and packing
 * pixels into a row-major bit raster where each set bit is a dark dot. Also formats byte arrays as
 * binary text and measures elapsed time.
 */
package com.calvotro.seiko;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Utils class provides some useful functions for several classes.
 *
 */
public class Utils {

    /**
     * Renders each byte as an eight-digit unsigned binary group, e.g. {5} gives "[ 00000101]";
     * null and empty arrays give "null" and "[]".
     */
    public static String arrayToBinaryString(byte[] array) {
        String result = null;
        do {
            if (array == null) {
                result = "null";
                break;
            }

            if (array.length == 0) {
                result = "[]";
                break;
            }

            StringBuilder sb = new StringBuilder(array.length * 6);
            sb.append('[');
            for (byte val : array) {
                sb.append(" ");
                // Masking with 0xFF keeps negative bytes to eight digits, and the padding spaces
                // from %8s become leading zeros.
                sb.append(
                        String.format("%8s", Integer.toBinaryString(val & 0xFF))
                                .replace(' ', '0')
                );
            }
            sb.append(']');
            result = sb.toString();
        } while(false);
        return result;
    }

    /**
     * Converts the given bitmap into a black and white monochrome image.
     * <p>
     * A mutable bitmap is changed in place; an immutable one is first copied into a mutable RGB_565 bitmap.
     * </p>
     *
     * @param bitmap input source image
     * @return the monochrome conversion of bitmap
     */
    public static Bitmap getMonoChromeImage(Bitmap bitmap) {
        Bitmap result = null;
        do {
            if (bitmap == null) {
                result = null;
                break;
            }

            if (! bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // YY walks columns and XX rows, so pixels[XX*width+YY] is the row-major index of each
            // pixel.
            for (int YY=0; YY < width; YY++)
            {
                for (int XX=0; XX < height; XX++)
                {
                    int bitmapColor = pixels[XX*width+YY];
                    int rr = Color.red(bitmapColor);
                    int gg = Color.green(bitmapColor);
                    int bb = Color.blue(bitmapColor);
                    // A pixel becomes pure black when its channel average is below 128, else pure
                    // white; e.g. (120,130,110) averages 120 and turns black.
                    int newCC = Color.rgb((rr + gg + bb)/3 < 128 ? 0x00 : 0xff, (rr + gg + bb)/3 < 128 ? 0x00 : 0xff, (rr + gg + bb)/3 < 128 ? 0x00 : 0xff);

                    pixels[XX*width+YY] = newCC;
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            result = bitmap;
        } while(false);
        return result;
    }

    /**
     * Creates a new image of the same size as the given bitmap and draws it desaturated into grayscale.
     *
     * @param bitmap input source image
     * @return the grayscale conversion of bitmap
     */
    public static Bitmap getMonochromeImage3(Bitmap bitmap) {
        Bitmap mono = null;
        do {
            if (bitmap == null) {
                mono = null;
                break;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            mono = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mono);

            ColorMatrix ma = new ColorMatrix();
            // Unlike getMonoChromeImage, gray levels are kept rather than forced to black or
            // white.
            ma.setSaturation(0.f);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(ma));
            canvas.drawBitmap(bitmap, 0.f, 0.f, paint);
        } while(false);
        return mono;
    }

    /**
     * Creates a bit image from the given bitmap by thresholding pixel values.
     *
     * @param bitmap input bitmap
     * @return a bit image representing the input image
     */
    public static byte[] getRasterBitImage(Bitmap bitmap) {
        byte[] res = null;
        do {
            if (bitmap == null) {
                res = null;
                break;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            int pageOffset = 0;
            // Each row is rounded up to whole bytes: width 10 gives 2 bytes per row, so height 3
            // yields 6 bytes.
            int rowLen = (width / 8) + (((width % 8) > 0) ? 1 : 0);
            res = new byte[rowLen * height];
            // Rows are packed one after another, each filling exactly rowLen bytes starting at
            // pageOffset.
            for (int row = 0; row < height; row++) {
                byte[] rowData = createRowBitData(pixels, width, row);
                System.arraycopy(rowData, 0, res, pageOffset, rowData.length);
                pageOffset += rowData.length;
            }
        } while(false);
        return res;
    }

    /**
     * Packs one row of the pixel array into bytes, most significant bit first, with a set bit for
     * each dark pixel.
     */
    private static byte[] createRowBitData(int[] data, int width, int row) {
        int rowLen = (width / 8) + (((width % 8) > 0) ? 1 : 0);
        byte[] res = new byte[rowLen];

        int rowOffset = 0;
        // dataLen is the index just past this row, capped at the array length.
        int dataLen = (data.length >= (width * (row + 1))) ? width * (row + 1) : data.length;
        // Stopping seven short of the row end lets the loop take only complete groups of eight
        // pixels.
        int byteLen = dataLen - 7;
        int pixelRem = (width % 8);
        int bitSize = (pixelRem > 0) ? 8 - pixelRem : 0;
        int pixelCount = width * row;
        while (pixelCount < byteLen) {
            byte byteVal = 0;
            if (isColorBit(data[pixelCount])) {
                // Adding -128 sets the top bit of the signed byte, which stands for the group's
                // first pixel.
                byteVal = (byte) (byteVal + -128);
            }
            if (isColorBit(data[pixelCount + 1])) {
                byteVal = (byte) (byteVal + 64);
            }
            if (isColorBit(data[pixelCount + 2])) {
                byteVal = (byte) (byteVal + 32);
            }
            if (isColorBit(data[pixelCount + 3])) {
                byteVal = (byte) (byteVal + 16);
            }
            if (isColorBit(data[pixelCount + 4])) {
                byteVal = (byte) (byteVal + 8);
            }
            if (isColorBit(data[pixelCount + 5])) {
                byteVal = (byte) (byteVal + 4);
            }
            if (isColorBit(data[pixelCount + 6])) {
                byteVal = (byte) (byteVal + 2);
            }
            if (isColorBit(data[pixelCount + 7])) {
                byteVal = (byte) (byteVal + 1);
            }

            res[rowOffset] = byteVal;
            pixelCount += 8;
            rowOffset += 1;
        }

        // Pack the remaining pixels of a row whose width is not a multiple of 8 into the last byte
        if (bitSize > 0) {
            // byteLen returns to the row's end index. Only the lowest pixelRem bits of color
            // matter: they hold the row's last pixels, and shifting by bitSize moves them to the
            // byte's high bits with zero padding below, while the 0xFF mask drops the rest.
            // Example: width 10 puts the last 2 pixels in bits 7 and 6.
            byteLen += 7;
            int color = 0;
            for (int ii = 0; ii < byteLen; ii++) {
                if (isColorBit(data[ii])) {
                    color = (int) ((color << 1) + 1);
                } else {
                    color = (int) (color << 1);
                }
            }
            res[rowOffset] = (byte) ((color << (byte) bitSize) & 0xFF);
        }

        return res;
    }

    /**
     * Dark means the channel average is under 128, the same threshold getMonoChromeImage uses.
     */
    private static boolean isColorBit(int color) {
        int rr = Color.red(color);
        int gg = Color.green(color);
        int bb = Color.blue(color);
        return (rr + gg + bb)/3 < 128;
    }

    /**
     * Returns milliseconds elapsed since startTimeMS, measured on the wall clock.
     */
    public static long stopTime(long startTimeMS) {
        return System.currentTimeMillis() - startTimeMS;
    }
}
