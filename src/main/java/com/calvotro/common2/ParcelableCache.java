/*
 * Caches parcelable values by key. The inherited put keeps the value in memory and writes its
 * marshalled parcel to the key's disk file. When memory misses, get reads that file, unmarshalls
 * it with the given creator and puts the result back in memory. Memory use is counted in kilobytes
 * of marshalled bytes.
 */
package com.calvotro.common2;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common.analytics.ALog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cache of parcelable values, kept on disk as their marshalled parcels and read back from there when
 * they are no longer in memory. Sizes count in kilobytes.
 */
public class ParcelableCache<T extends Parcelable> extends Cache<T> {
  private final Parcelable.Creator<T> mCreator;

  public ParcelableCache(CacheParams cacheParams, Parcelable.Creator<T> creator) {
    super(cacheParams);
    mCreator = creator;
  }

  @Override
  public T get(String key) {
    T value = super.get(key);
    File file = getDiskFile(key);
    // The disk is read only on a memory miss, with a disk directory set and an existing file.
    if (value == null && file != null && file.exists()) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        value = unmarshall(readBytes(in), mCreator);
        // Cache.put puts the value back in memory and also rewrites the same file with its
        // marshalled bytes.
        super.put(key, value);
      } catch (IOException e) {
        ALog.w(this, e, "could not read %s", file);
      } finally {
        if (in != null) {
          try { in.close(); } catch (IOException ignored) {}
        }
      }
    }
    return value;
  }

  @Override
  protected void write(OutputStream out, T value) throws IOException {
    out.write(marshall(value));
  }

  @Override
  protected int sizeOf(T value) {
    // Integer division rounds down, so a 3,000-byte parcel counts 2. A parcel under 1,024 bytes
    // still counts 1, so every entry adds to the size.
    return Math.max(marshall(value).length / 1024, 1);
  }

  public static byte[] marshall(Parcelable value) {
    Parcel parcel = Parcel.obtain();
    try {
      value.writeToParcel(parcel, 0);
      return parcel.marshall();
    } finally {
      parcel.recycle();
    }
  }

  public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.unmarshall(bytes, 0, bytes.length);
      // unmarshall leaves the read position at the end of the data, so it is reset here to let the
      // creator read from the start.
      parcel.setDataPosition(0);
      return creator.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
  }

  public static byte[] readBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
