/*
 * Links a tag to an item by holding full Tag and Item records, not References, under the "tag" and
 * "item" keys of a JSON object owned by a GenericClient. It moves between processes as a
 * Parcelable or is rebuilt from JSON. Getters pass a CacheKey constant to the client, whose
 * extractValue builds each nested object with Tag.JSON_CREATOR or Item.JSON_CREATOR, and setters
 * store them with setRecord.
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
 * Links a tag to an item.
 */
public class TagItem extends GenericParcelable implements JSONifiable, Validator {

  public Tag getTag() {
    // Returns a whole Tag, with its own id, name and items, because CacheKey.tag builds the nested
    // JSON with Tag.JSON_CREATOR.
    return (Tag) genClient.cacheGet(CacheKey.tag);
  }

  public TagItem setTag(Tag tag) {
    return genClient.setRecord(tag, CacheKey.tag);
  }

  public Item getItem() {
    // Returns a whole Item built by Item.JSON_CREATOR, unlike OptionItem, which holds only a
    // Reference to its item.
    return (Item) genClient.cacheGet(CacheKey.item);
  }

  public TagItem setItem(Item item) {
    return genClient.setRecord(item, CacheKey.item);
  }

  public TagItem() {
  }

  public TagItem(JSONObject jsonObject) {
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
  private GenericClient<TagItem> genClient = new GenericClient<TagItem>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TagItem> {
    tag {
      public Object extractValue(TagItem obj) {
        return obj.genClient.extractRecord("tag", Tag.JSON_CREATOR);
      }
    },
    item {
      public Object extractValue(TagItem obj) {
        return obj.genClient.extractRecord("item", Item.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<TagItem> CREATOR = new Parcelable.Creator<TagItem>() {
    public TagItem createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TagItem obj = new TagItem(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator, so the nested Tag and Item in the bundle are
      // unparcelled with the class loader of this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is read without a class loader and is null if a null bundle was written.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public TagItem[] newArray(int size) {
      return new TagItem[size];
    }
  };

  public static final JSONifiable.Creator<TagItem> JSON_CREATOR = new JSONifiable.Creator<TagItem>() {
    public TagItem create(JSONObject jsonObject) {
      // Lets code that holds only a Creator build a TagItem from a JSON object.
      return new TagItem(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
