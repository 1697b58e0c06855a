/*
 * Models a metered price read from JSON: an id, an amount and an active flag. Each getter asks one
 * shared GenericClient for its value, and the matching CacheKey constant extracts that value from
 * the JSON key of the same name. The object crosses processes through CREATOR and can be built
 * from JSON through JSON_CREATOR.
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
 * A metered price of an app: an amount charged for each event the app logs.
 */
public class AppMetered extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Long getAmount() {
    // The amount constant asks for Long.class, so the value is read as a Long and JSON numbers
    // beyond the int range still fit.
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public Boolean getActive() {
    // The cast matches the active constant, which extracts with Boolean.class.
    return (Boolean) genClient.cacheGet(CacheKey.active);
  }

  public AppMetered() {
  }

  public AppMetered(JSONObject jsonObject) {
    this();
    // The field initializer has already created genClient during this(), so the JSON can be handed
    // over right away.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Both the getters and the CacheKey constants use this single client, so every field is read
   * from the same JSON object.
   */
  private GenericClient<AppMetered> genClient = new GenericClient<AppMetered>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<AppMetered> {
    id {
      public Object extractValue(AppMetered obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    amount {
      public Object extractValue(AppMetered obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    active {
      public Object extractValue(AppMetered obj) {
        return obj.genClient.extractOther("active", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<AppMetered> CREATOR = new Parcelable.Creator<AppMetered>() {
    public AppMetered createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      AppMetered obj = new AppMetered(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader lets Parcelable values inside the first bundle be resolved; the change
      // log bundle is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public AppMetered[] newArray(int size) {
      return new AppMetered[size];
    }
  };

  public static final JSONifiable.Creator<AppMetered> JSON_CREATOR = new JSONifiable.Creator<AppMetered>() {
    public AppMetered create(JSONObject jsonObject) {
      // Builds an AppMetered from a nested JSON object for any record that holds metered prices.
      return new AppMetered(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
