/*
 * Keeps a tag's id, name and item list as JSON in a GenericClient, read through CacheKey
 * extractors. Items are Reference records built by Reference.JSON_CREATOR from the items array. id
 * and name have setters, while items is read-only here and comes from JSON or a parcel.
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
import com.calvotro.sdk.v1.base.Reference;

import java.util.List;
import org.json.JSONObject;

/**
 * A tag (label) that links items to order printers (v1).
 */
public class Tag extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Tag> genClient = new GenericClient<Tag>(this);

  public Tag() {
  }

  public Tag(JSONObject jsonObject) {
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

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * setOther's result is typed as Tag, and setId and setName pass it back.
   */
  public Tag setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Tag setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  /**
   * Elements are Reference records, not Item objects; extractListRecord builds each one with
   * Reference.JSON_CREATOR.
   */
  public List<Reference> getItems() {
    return (List<Reference>) genClient.cacheGet(CacheKey.items);
  }

  @Override
  public void validate() {
    // Only name is checked; id and items may be null.
    genClient.validateNull(getName(), "name");
  }

  private enum CacheKey implements ValueExtractorEnum<Tag> {
    id {
      public Object extractValue(Tag owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Tag owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    items {
      public Object extractValue(Tag owner) {
        return owner.genClient.extractListRecord("items", Reference.JSON_CREATOR);
      }
    };
  }

  public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
    @Override
    public Tag createFromParcel(Parcel in) {
      // Same read sequence as the other records: wrapped JSON, field bundle, change log.
      Tag obj = new Tag(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Tag[] newArray(int size) {
      return new Tag[size];
    }
  };

  public static final JSONifiable.Creator<Tag> JSON_CREATOR = new JSONifiable.Creator<Tag>() {
    @Override
    public Tag create(JSONObject jsonObject) {
      return new Tag(jsonObject);
    }
  };
}
