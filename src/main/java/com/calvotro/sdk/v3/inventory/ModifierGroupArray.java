/*
 * Wraps a list of ModifierGroup records under a single "modifierGroups" JSON key held by a
 * GenericClient, so the whole list travels as one object, can be parcelled, or can be rebuilt from
 * JSON. The setter stores the list with setArrayRecord, and CacheKey.modifierGroups reads it back
 * element by element through ModifierGroup.JSON_CREATOR.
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

import java.util.List;

import org.json.JSONObject;

/**
 * The modifier groups whose sort orders are sent to the server together.
 */
public class ModifierGroupArray extends GenericParcelable implements JSONifiable, Validator {

  public ModifierGroupArray setModifierGroups(List<ModifierGroup> modifierGroups) {
    // The whole list replaces the value under "modifierGroups" as nested records, and each element
    // keeps its own fields, such as sortOrder.
    return genClient.setArrayRecord(modifierGroups, CacheKey.modifierGroups);
  }

  public ModifierGroupArray() {
  }

  public ModifierGroupArray(JSONObject jsonObject) {
    this();
    // The JSON object is expected to carry the groups under "modifierGroups", the key CacheKey
    // reads.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The only state of the class; it is created before any constructor body runs, so the JSON
   * constructor can use it.
   */
  private GenericClient<ModifierGroupArray> genClient = new GenericClient<ModifierGroupArray>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<ModifierGroupArray> {
    modifierGroups {
      public Object extractValue(ModifierGroupArray obj) {
        // Each JSON element becomes a ModifierGroup through its JSON_CREATOR, so two elements
        // yield a list of two groups.
        return obj.genClient.extractListRecord("modifierGroups", ModifierGroup.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<ModifierGroupArray> CREATOR = new Parcelable.Creator<ModifierGroupArray>() {
    public ModifierGroupArray createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      ModifierGroupArray obj = new ModifierGroupArray(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator, so nested groups in the bundle are unparcelled with
      // the class loader of this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is read without a class loader and is null if a null bundle was written.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public ModifierGroupArray[] newArray(int size) {
      return new ModifierGroupArray[size];
    }
  };

  public static final JSONifiable.Creator<ModifierGroupArray> JSON_CREATOR = new JSONifiable.Creator<ModifierGroupArray>() {
    public ModifierGroupArray create(JSONObject jsonObject) {
      // Lets code that holds only a Creator build a ModifierGroupArray from a JSON object.
      return new ModifierGroupArray(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
