package com.calvotro.common2;

import android.util.LruCache;

import com.calvotro.common.analytics.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps values by key in memory (up to memCacheSize, counted with sizeOf, least recently used first out)
 * and, with a disk cache directory, also writes each value there as a file named by its key.
 */
public abstract class Cache<T> {

  public static class CacheParams {
    /** In the unit sizeOf counts in. */
    public int memCacheSize = 1024;
    /** Null keeps values in memory only. */
    public File diskCacheDir;
  }

  protected final CacheParams mCacheParams;
  private final LruCache<String, T> mMemoryCache;

  protected Cache(CacheParams cacheParams) {
    mCacheParams = cacheParams != null ? cacheParams : new CacheParams();
    mMemoryCache = new LruCache<String, T>(mCacheParams.memCacheSize) {
      @Override
      protected int sizeOf(String key, T value) {
        return Cache.this.sizeOf(value);
      }
    };
  }

  public void put(String key, T value) {
    mMemoryCache.put(key, value);
    File file = getDiskFile(key);
    if (file != null) {
      file.getParentFile().mkdirs();
      OutputStream out = null;
      try {
        out = new FileOutputStream(file);
        write(out, value);
      } catch (IOException e) {
        ALog.w(this, e, "could not write %s", file);
      } finally {
        if (out != null) {
          try { out.close(); } catch (IOException ignored) {}
        }
      }
    }
  }

  /** The value held in memory, or null. */
  public T get(String key) {
    return mMemoryCache.get(key);
  }

  /** Where the value of the key is kept on disk; null without a disk cache. */
  protected File getDiskFile(String key) {
    return mCacheParams.diskCacheDir == null ? null : new File(mCacheParams.diskCacheDir, key);
  }

  protected abstract void write(OutputStream out, T value) throws IOException;

  protected abstract int sizeOf(T value);
}
