/*
 * Wraps one tip-suggestion record as a JSON object inside a GenericClient, and only its id is read
 * here. The record is built from a JSONObject or a Parcel and written out by getJSONObject.
 * Jackson also serializes it through toJsonMap.
 */
package com.calvotro.sdk.v3.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import org.json.JSONObject;

/**
 * A tip suggestion (a named tip percentage) offered when paying.
 */
public class TipSuggestion extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public TipSuggestion() {
  }

  /**
   * genClient is set by its field initializer before this body runs, so setJsonObject can be
   * called here.
   */
  public TipSuggestion(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** Jackson writes this model as its JSON object. */
  @JsonValue
  private Map<String, Object> toJsonMap() {
    // The map is built from getJSONObject, so Jackson output follows the stored JSON rather than
    // the getters, and any key the JSON holds beyond id goes out too.
    return JsonHelper.toMap(getJSONObject());
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<TipSuggestion> genClient = new GenericClient<TipSuggestion>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TipSuggestion> {
    id {
      public Object extractValue(TipSuggestion obj) {
        // The key string is what is read from the JSON, and String.class must agree with the cast
        // in getId.
        return obj.genClient.extractOther("id", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<TipSuggestion> CREATOR = new Parcelable.Creator<TipSuggestion>() {
    public TipSuggestion createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TipSuggestion obj = new TipSuggestion(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Inside the anonymous Creator, getClass() gives its class loader, which is the one that
      // loaded this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public TipSuggestion[] newArray(int size) {
      return new TipSuggestion[size];
    }
  };

  /**
   * Lets readers of nested records, such as extractRecord, build a TipSuggestion from a JSON
   * object.
   */
  public static final JSONifiable.Creator<TipSuggestion> JSON_CREATOR = new JSONifiable.Creator<TipSuggestion>() {
    public TipSuggestion create(JSONObject jsonObject) {
      return new TipSuggestion(jsonObject);
    }
  };

  /**
   * Nothing is checked, so any state passes.
   */
  @Override
  public void validate() {
  }
}
