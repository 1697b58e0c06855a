/*
 * Holds an option's id, name and a reference to its attribute in a JSON object owned by a
 * GenericClient, and moves it between processes as a Parcelable or rebuilds it from JSON. Getters
 * pass a CacheKey constant to the client, whose extractValue reads the JSON key of the same name,
 * as a String for id and name or as a nested Reference built by Reference.JSON_CREATOR for
 * attribute. The parcel CREATOR rebuilds the option from its JSON, then restores the bundle and
 * change log.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONObject;

/**
 * An option (a value of an attribute, such as "large").
 */
public class Option extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    // The String cast matches the String.class that CacheKey.id extracts with.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Option setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Option setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public Reference getAttribute() {
    // The attribute comes back as a Reference object because CacheKey.attribute builds it from the
    // nested "attribute" JSON with Reference.JSON_CREATOR.
    return (Reference) genClient.cacheGet(CacheKey.attribute);
  }

  public Option setAttribute(Reference attribute) {
    // setRecord stores the reference as a nested record, the kind extractRecord reads back.
    return genClient.setRecord(attribute, CacheKey.attribute);
  }

  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  public Option() {
  }

  public Option(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Every getter, setter, JSON and parcel path in the class goes through this per-instance client,
   * which is set before any constructor body runs.
   */
  private GenericClient<Option> genClient = new GenericClient<Option>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Option> {
    id {
      public Object extractValue(Option obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Option obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    attribute {
      public Object extractValue(Option obj) {
        // Only a nested "attribute" object is turned into a Reference; id and name are read as
        // plain strings.
        return obj.genClient.extractRecord("attribute", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
    public Option createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Option obj = new Option(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator, so the bundle is unparcelled with the class loader of
      // this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is read without a class loader and is null if a null bundle was written.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Option[] newArray(int size) {
      return new Option[size];
    }
  };

  public static final JSONifiable.Creator<Option> JSON_CREATOR = new JSONifiable.Creator<Option>() {
    public Option create(JSONObject jsonObject) {
      // Lets code that holds only a Creator build an Option from a JSON object.
      return new Option(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
