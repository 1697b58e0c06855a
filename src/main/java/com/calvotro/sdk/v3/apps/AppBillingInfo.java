/*
 * Holds the billing-info JSON object that IAppsService.getAppBillingInfo returns and moves it
 * between processes as a Parcelable. It has no typed getters, so callers reach its content through
 * getJSONObject. That JSON lives in one GenericClient; CREATOR rebuilds an instance from a parcel
 * and JSON_CREATOR builds one from a JSON object.
 */
package com.calvotro.sdk.v3.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * The billing state of an app for the merchant, as the server gives it.
 */
public class AppBillingInfo extends GenericParcelable implements JSONifiable, Validator {

  public AppBillingInfo() {
  }

  public AppBillingInfo(JSONObject jsonObject) {
    // this() runs first, and the genClient field initializer runs with it, so genClient exists
    // before it is given the JSON.
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<AppBillingInfo> genClient = new GenericClient<AppBillingInfo>(this);

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<AppBillingInfo> CREATOR = new Parcelable.Creator<AppBillingInfo>() {
    public AppBillingInfo createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      AppBillingInfo obj = new AppBillingInfo(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The first bundle is read with this code's class loader so Parcelable values inside it can
      // be resolved; the change log bundle is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public AppBillingInfo[] newArray(int size) {
      return new AppBillingInfo[size];
    }
  };

  public static final JSONifiable.Creator<AppBillingInfo> JSON_CREATOR = new JSONifiable.Creator<AppBillingInfo>() {
    public AppBillingInfo create(JSONObject jsonObject) {
      return new AppBillingInfo(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
