/*
 * Holds an item group's id and name in a JSON object owned by a GenericClient, and lets the group
 * cross Android process boundaries as a Parcelable or be rebuilt from JSON. Each getter passes a
 * CacheKey constant to the client, and that constant's extractValue reads the JSON key of the same
 * name with the expected type. Setters hand the value and its constant to the client. The parcel
 * CREATOR and JSON_CREATOR both go through the JSONObject constructor, and the parcel path then
 * restores the bundle and change log.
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

import org.json.JSONObject;

/**
 * A group of items that differ only by their options (attributes).
 */
public class ItemGroup extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    // The String cast matches CacheKey.id, which extracts "id" as String.class, so a type change
    // must be made in both places.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public ItemGroup setId(String id) {
    // The result is typed ItemGroup through GenericClient<ItemGroup>, and CacheKey.id tells the
    // client which JSON key the value belongs to.
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public ItemGroup setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  public ItemGroup() {
  }

  public ItemGroup(JSONObject jsonObject) {
    this();
    // genClient is already set here, because field initializers run before the body of any
    // constructor of this class.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Each instance gets its own client with itself as owner, and every getter, setter, JSON and
   * parcel path in the class goes through it.
   */
  private GenericClient<ItemGroup> genClient = new GenericClient<ItemGroup>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<ItemGroup> {
    id {
      public Object extractValue(ItemGroup obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(ItemGroup obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<ItemGroup> CREATOR = new Parcelable.Creator<ItemGroup>() {
    public ItemGroup createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      ItemGroup obj = new ItemGroup(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous Creator, so the bundle's values are unparcelled with the
      // class loader that loaded this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public ItemGroup[] newArray(int size) {
      return new ItemGroup[size];
    }
  };

  public static final JSONifiable.Creator<ItemGroup> JSON_CREATOR = new JSONifiable.Creator<ItemGroup>() {
    public ItemGroup create(JSONObject jsonObject) {
      // Lets code that holds only a Creator, such as the extractRecord and extractListRecord calls
      // in other model classes, build an ItemGroup from a JSON object.
      return new ItemGroup(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
