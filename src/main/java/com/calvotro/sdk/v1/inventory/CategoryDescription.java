/*
 * Holds a category record as JSON inside a GenericClient. Each getter asks genClient for a
 * CacheKey constant, and that constant's extractValue names the JSON field and its Java type. A
 * category is built from a JSONObject, from its four field values, or from a parcel through
 * CREATOR. JSON_CREATOR lets a list of categories be built from JSON, which Item's categories
 * extractor does.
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

import java.util.List;
import org.json.JSONObject;

/**
 * An inventory category (v1) with the ids of its items in layout order.
 */
public class CategoryDescription extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The one store for every field. The getters and CREATOR go through it, and the CacheKey
   * extractors reach it through owner.genClient.
   */
  private final GenericClient<CategoryDescription> genClient = new GenericClient<CategoryDescription>(this);

  public CategoryDescription() {
  }

  public CategoryDescription(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * Every value, null or not, goes to a setter before resetChangeLog, which runs last. items goes
   * through setArrayOther because it is a list.
   */
  public CategoryDescription(String id, String name, Integer sortOrder, List<String> items) {
    this();
    genClient.setOther(id, CacheKey.id);
    genClient.setOther(name, CacheKey.name);
    genClient.setOther(sortOrder, CacheKey.sortOrder);
    genClient.setArrayOther(items, CacheKey.items);
    genClient.resetChangeLog();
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

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Integer getSortOrder() {
    return (Integer) genClient.cacheGet(CacheKey.sortOrder);
  }

  /**
   * The list holds item ids as plain strings read by extractListOther, not Item records.
   */
  public List<String> getItems() {
    return (List<String>) genClient.cacheGet(CacheKey.items);
  }

  @Override
  public void validate() {
    // Only name is checked; id, sortOrder and items may be null.
    genClient.validateNull(getName(), "name");
  }

  private enum CacheKey implements ValueExtractorEnum<CategoryDescription> {
    id {
      public Object extractValue(CategoryDescription owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(CategoryDescription owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    sortOrder {
      public Object extractValue(CategoryDescription owner) {
        return owner.genClient.extractOther("sortOrder", Integer.class);
      }
    },
    items {
      public Object extractValue(CategoryDescription owner) {
        return owner.genClient.extractListOther("items", String.class);
      }
    };
  }

  public static final Parcelable.Creator<CategoryDescription> CREATOR = new Parcelable.Creator<CategoryDescription>() {
    @Override
    public CategoryDescription createFromParcel(Parcel in) {
      // The wrapped JSON must come first, then the bundle, then the change log. A Parcel is read
      // in sequence, so another order would read the wrong values.
      CategoryDescription obj = new CategoryDescription(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public CategoryDescription[] newArray(int size) {
      return new CategoryDescription[size];
    }
  };

  public static final JSONifiable.Creator<CategoryDescription> JSON_CREATOR = new JSONifiable.Creator<CategoryDescription>() {
    @Override
    public CategoryDescription create(JSONObject jsonObject) {
      return new CategoryDescription(jsonObject);
    }
  };
}
