package com.calvotro.common2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.OutputStream;

/**
 * An {@link Cache} that holds {@link Bitmap} entries.
 */
public class ImageCache extends Cache<Bitmap> {
    
    protected ImageCache() {
        // write() casts mCacheParams to ImageCacheParams, so any params used with this cache must
        // be of that type.
        super(null);
    }

    public static class ImageCacheParams extends Cache.CacheParams {
        public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
        /**
         * Bitmap.compress takes quality on a 0–100 scale, and PNG ignores it.
         */
        public int compressQuality = 70;
    }

    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    @Override
    protected void write(OutputStream out, Bitmap value) {
        value.compress(((ImageCacheParams) mCacheParams).compressFormat, ((ImageCacheParams) mCacheParams).compressQuality, out);
    }

    @Override
    protected int sizeOf(Bitmap value) {
        // The cache size will be measured in kilobytes rather than number of items.
        int bitmapSize = getBitmapSize(value) / 1024;
        // Sizes are in whole kilobytes with a floor of 1, so a 800-byte bitmap counts as 1 KB
        // rather than 0. A 4,000,000-byte bitmap counts as 3906.
        return bitmapSize == 0 ? 1 : bitmapSize;
    }

    /**
     * @return the memory used by the {@link Bitmap}
     */
    @SuppressLint("NewApi")
    public static int getBitmapSize(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // From KitKat, getAllocationByteCount() includes any larger reused buffer. Earlier
        // releases only have getByteCount().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        return bitmap.getByteCount();
    }

}
