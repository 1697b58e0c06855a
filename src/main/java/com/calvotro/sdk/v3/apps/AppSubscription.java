/*
 * Models a subscription plan read from JSON with an id and an amount. Each getter gets its value
 * from one GenericClient through the matching CacheKey constant, and that constant reads the JSON
 * key of the same name. CREATOR rebuilds an instance from a parcel, and JSON_CREATOR builds one
 * straight from a JSON object.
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
 * A subscription plan of an app with its amount.
 */
public class AppSubscription extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Long getAmount() {
    // Read as a Long because the amount constant extracts with Long.class; changing one without
    // the other breaks this cast at run time.
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public AppSubscription() {
  }

  public AppSubscription(JSONObject jsonObject) {
    this();
    // genClient was created by its field initializer during this(), so it is not null here.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Shared by the getters, the CacheKey constants and CREATOR, which sets its bundle and change
   * log after construction.
   */
  private GenericClient<AppSubscription> genClient = new GenericClient<AppSubscription>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<AppSubscription> {
    id {
      public Object extractValue(AppSubscription obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    amount {
      public Object extractValue(AppSubscription obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<AppSubscription> CREATOR = new Parcelable.Creator<AppSubscription>() {
    public AppSubscription createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      AppSubscription obj = new AppSubscription(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader lets Parcelable values in the bundle be resolved; the change log bundle
      // that follows is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public AppSubscription[] newArray(int size) {
      return new AppSubscription[size];
    }
  };

  public static final JSONifiable.Creator<AppSubscription> JSON_CREATOR = new JSONifiable.Creator<AppSubscription>() {
    public AppSubscription create(JSONObject jsonObject) {
      // Builds an AppSubscription from a nested JSON object.
      return new AppSubscription(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
