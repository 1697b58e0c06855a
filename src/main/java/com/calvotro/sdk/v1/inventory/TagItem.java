/*
 * Pairs one Item with one Tag, each stored as a nested record in a GenericClient. The setters use
 * setRecord, and the CacheKey extractors use extractRecord with Item.JSON_CREATOR and
 * Tag.JSON_CREATOR. Both sides are therefore full records, not ids.
 */
package com.calvotro.sdk.v1.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;

import org.json.JSONObject;

/**
 * The link of an item to a tag (v1).
 */
public class TagItem extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<TagItem> genClient = new GenericClient<TagItem>(this);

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

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public Item getItem() {
    return (Item) genClient.cacheGet(CacheKey.item);
  }

  public TagItem setItem(Item item) {
    // Uses setRecord rather than setOther because the value is a record.
    return genClient.setRecord(item, CacheKey.item);
  }

  public Tag getTag() {
    return (Tag) genClient.cacheGet(CacheKey.tag);
  }

  public TagItem setTag(Tag tag) {
    return genClient.setRecord(tag, CacheKey.tag);
  }

  /**
   * Checks no field, so a TagItem with neither item nor tag still passes.
   */
  @Override
  public void validate() {
  }

  private enum CacheKey implements ValueExtractorEnum<TagItem> {
    item {
      public Object extractValue(TagItem owner) {
        return owner.genClient.extractRecord("item", Item.JSON_CREATOR);
      }
    },
    tag {
      public Object extractValue(TagItem owner) {
        return owner.genClient.extractRecord("tag", Tag.JSON_CREATOR);
      }
    };
  }

  public static final Parcelable.Creator<TagItem> CREATOR = new Parcelable.Creator<TagItem>() {
    @Override
    public TagItem createFromParcel(Parcel in) {
      // Reads the wrapped JSON, then the field bundle, then the change log; the Parcel gives them
      // back only in that sequence.
      TagItem obj = new TagItem(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public TagItem[] newArray(int size) {
      return new TagItem[size];
    }
  };

  public static final JSONifiable.Creator<TagItem> JSON_CREATOR = new JSONifiable.Creator<TagItem>() {
    @Override
    public TagItem create(JSONObject jsonObject) {
      return new TagItem(jsonObject);
    }
  };
}
