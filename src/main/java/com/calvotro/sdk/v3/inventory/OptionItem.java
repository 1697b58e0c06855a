/*
 * Links an option to an item by holding two Reference records, "option" and "item", in a JSON
 * object owned by a GenericClient. It moves between processes as a Parcelable or is rebuilt from
 * JSON. Each getter passes a CacheKey constant to the client, whose extractValue builds the nested
 * object into a Reference with Reference.JSON_CREATOR, and each setter stores a Reference with
 * setRecord.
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
 * Links an option to an item.
 */
public class OptionItem extends GenericParcelable implements JSONifiable, Validator {

  public Reference getOption() {
    // Returns a Reference rather than an Option, since CacheKey.option builds the nested JSON with
    // Reference.JSON_CREATOR.
    return (Reference) genClient.cacheGet(CacheKey.option);
  }

  public OptionItem setOption(Reference option) {
    // setRecord stores the reference as a nested record, the kind CacheKey.option reads back with
    // extractRecord.
    return genClient.setRecord(option, CacheKey.option);
  }

  public Reference getItem() {
    // As with option, the item comes back as a Reference built from the nested "item" JSON.
    return (Reference) genClient.cacheGet(CacheKey.item);
  }

  public OptionItem setItem(Reference item) {
    return genClient.setRecord(item, CacheKey.item);
  }

  public OptionItem() {
  }

  public OptionItem(JSONObject jsonObject) {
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
  private GenericClient<OptionItem> genClient = new GenericClient<OptionItem>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<OptionItem> {
    option {
      public Object extractValue(OptionItem obj) {
        return obj.genClient.extractRecord("option", Reference.JSON_CREATOR);
      }
    },
    item {
      public Object extractValue(OptionItem obj) {
        return obj.genClient.extractRecord("item", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<OptionItem> CREATOR = new Parcelable.Creator<OptionItem>() {
    public OptionItem createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      OptionItem obj = new OptionItem(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator, so both nested references in the bundle are
      // unparcelled with the class loader of this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is read without a class loader and is null if a null bundle was written.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public OptionItem[] newArray(int size) {
      return new OptionItem[size];
    }
  };

  public static final JSONifiable.Creator<OptionItem> JSON_CREATOR = new JSONifiable.Creator<OptionItem>() {
    public OptionItem create(JSONObject jsonObject) {
      // Lets code that holds only a Creator build an OptionItem from a JSON object.
      return new OptionItem(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
