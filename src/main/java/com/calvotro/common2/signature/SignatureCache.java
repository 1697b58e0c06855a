package com.calvotro.common2.signature;

import android.content.Context;

import com.calvotro.common2.ParcelableCache;
import com.calvotro.common2.Signature2;

import java.io.File;

/**
 * The signatures taken on this device, by payment id, kept in the app's cache directory ("signatures").
 */
public class SignatureCache extends ParcelableCache<Signature2> {
  private static SignatureCache sInstance;

  private SignatureCache(CacheParams params) {
    super(params, Signature2.CREATOR);
  }

  public static synchronized SignatureCache getInstance(Context context) {
    if (sInstance == null) {
      CacheParams params = new CacheParams();
      params.diskCacheDir = new File(context.getApplicationContext().getCacheDir(), "signatures");
      sInstance = new SignatureCache(params);
    }
    return sInstance;
  }
}
