/*
 * Reads from JSON a USB device entry tied to an app: a package name, vendor and product ids, and a
 * flag named openAppMarketIfNotInstalled. Each getter fetches its value from one shared
 * GenericClient through a CacheKey constant, and that constant reads the JSON key of the same name
 * with a fixed type. CREATOR rebuilds an instance from a parcel, and JSON_CREATOR builds one from
 * JSON.
 */
package com.calvotro.sdk.v3.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A usb device (vendor and product id) an app handles.
 */
public class AppUsbDevice extends GenericParcelable implements JSONifiable, Validator {

  public String getPackageName() {
    return (String) genClient.cacheGet(CacheKey.packageName);
  }

  public Integer getVendorId() {
    // Read as an Integer because the vendorId constant extracts with Integer.class; the cast and
    // the extraction type must change together.
    return (Integer) genClient.cacheGet(CacheKey.vendorId);
  }

  public Integer getProductId() {
    // Like vendorId, this is an Integer taken from the productId key.
    return (Integer) genClient.cacheGet(CacheKey.productId);
  }

  public Boolean getOpenAppMarketIfNotInstalled() {
    // The cast matches the Boolean.class that the openAppMarketIfNotInstalled constant asks
    // extractOther for.
    return (Boolean) genClient.cacheGet(CacheKey.openAppMarketIfNotInstalled);
  }

  public AppUsbDevice() {
  }

  public AppUsbDevice(JSONObject jsonObject) {
    this();
    // The field initializer runs during this(), so genClient already exists when it is given the
    // JSON.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Every getter and CacheKey constant goes through this one client, so all fields come from the
   * same JSON object.
   */
  private GenericClient<AppUsbDevice> genClient = new GenericClient<AppUsbDevice>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<AppUsbDevice> {
    packageName {
      public Object extractValue(AppUsbDevice obj) {
        return obj.genClient.extractOther("packageName", String.class);
      }
    },
    vendorId {
      public Object extractValue(AppUsbDevice obj) {
        return obj.genClient.extractOther("vendorId", Integer.class);
      }
    },
    productId {
      public Object extractValue(AppUsbDevice obj) {
        return obj.genClient.extractOther("productId", Integer.class);
      }
    },
    openAppMarketIfNotInstalled {
      public Object extractValue(AppUsbDevice obj) {
        // The constant name, the JSON key string and the getter name all match, so a renamed key
        // has to be changed in both the constant and its string.
        return obj.genClient.extractOther("openAppMarketIfNotInstalled", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<AppUsbDevice> CREATOR = new Parcelable.Creator<AppUsbDevice>() {
    public AppUsbDevice createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      AppUsbDevice obj = new AppUsbDevice(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader lets Parcelable values inside the bundle be resolved; the change log
      // bundle after it is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public AppUsbDevice[] newArray(int size) {
      return new AppUsbDevice[size];
    }
  };

  public static final JSONifiable.Creator<AppUsbDevice> JSON_CREATOR = new JSONifiable.Creator<AppUsbDevice>() {
    public AppUsbDevice create(JSONObject jsonObject) {
      // Builds an AppUsbDevice from a nested JSON object.
      return new AppUsbDevice(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
