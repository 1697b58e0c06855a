/*
 * Content provider that adds a "get_asset" call on top of the generic provider's "get". It fetches
 * the stored response bytes, parses them into BrandAsset objects and returns the first asset whose
 * type equals the call argument, as a JSON string under "asset". Every other call method goes
 * straight to the base provider.
 */
package com.calvotro.engine.resellers;

import android.os.Bundle;

import com.calvotro.common.util.Utils;
import com.calvotro.engine.simplesync.SimpleSyncProvider;
import com.calvotro.sdk.v3.resellers.BrandAsset;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BrandAssetsSyncProvider extends SimpleSyncProvider {

  public static final String AUTHORITY = "com.calvotro.brand_assets";

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // The arg serves twice: as the key for the base "get" and as the asset type to match.
    if ("get_asset".equals(method)) {
      Bundle bundle = new Bundle();
      Bundle response = super.call("get", arg, extras);
      if (response != null && response.containsKey("data")) {
        BrandAsset brandAsset = parseBrandAsset(response.getByteArray("data"), arg);
        if (brandAsset != null) {
          bundle.putString("asset", brandAsset.getJSONObject().toString());
        }
      }
      // With no data or no matching type the bundle is returned empty rather than null, so callers
      // must check for the "asset" key.
      return bundle;
    } else {
      return super.call(method, arg, extras);
    }
  }

  /**
   * A linear scan that keeps the first match and stops there, so for duplicate types the earlier
   * entry wins; the result is null when nothing matches. type must be non-null because equals is
   * called on it.
   */
  private BrandAsset parseBrandAsset(byte[] data, String type) {
    BrandAsset brandAsset = null;
    List<BrandAsset> brandAssets = parseBrandAssets(data);
    if (brandAssets != null) {
      for (BrandAsset brandAsset1: brandAssets) {
        if (type.equals(brandAsset1.getType())) {
          brandAsset = brandAsset1;
          break;
        }
      }
    }
    return brandAsset;
  }

  /**
   * Null or zero-length data gives an empty list, and so does any exception while parsing, because
   * it is caught and printed here instead of being thrown.
   */
  private List<BrandAsset> parseBrandAssets(byte[] data) {
    List<BrandAsset> results = new ArrayList<BrandAsset>();
    try {
      if (data != null && data.length > 0) {
        // new String(data) decodes with the platform default charset, and each element JSONObject
        // is wrapped in a BrandAsset.
        results = Utils.elementsResponseToList(new String(data), new StdConverter<JSONObject, BrandAsset>() {
          @Override
          public BrandAsset convert(final JSONObject in) {
            return new BrandAsset(in);
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return results;
  }

}
