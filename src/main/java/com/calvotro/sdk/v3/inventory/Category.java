/*
 * Wraps a category's id, name, sort order and list of item references in a GenericClient and
 * converts it to and from JSON and Android parcels. Getters read through CacheKey constants, whose
 * extractValue pulls the typed value out of the JSON object. Setters store values under the same
 * constants. The items array is parsed element by element with Reference.JSON_CREATOR.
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

import java.util.List;

import org.json.JSONObject;

/**
 * A category of the inventory with the items it lists, in layout order.
 */
public class Category extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Category setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Category setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  /**
   * Returns a boxed Integer, so unboxing a null result into an int throws NullPointerException.
   */
  public Integer getSortOrder() {
    return (Integer) genClient.cacheGet(CacheKey.sortOrder);
  }

  public Category setSortOrder(Integer sortOrder) {
    return genClient.setOther(sortOrder, CacheKey.sortOrder);
  }

  /**
   * Unchecked cast of the cached list; its elements are the References that extractListRecord
   * built from the items array.
   */
  public List<Reference> getItems() {
    return (List<Reference>) genClient.cacheGet(CacheKey.items);
  }

  /**
   * setArrayRecord is the writing counterpart of the extractListRecord used to read the items key.
   */
  public Category setItems(List<Reference> items) {
    return genClient.setArrayRecord(items, CacheKey.items);
  }

  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  public Category() {
  }

  /**
   * The no-arg constructor runs first, so the field-initialized genClient is ready for
   * setJsonObject.
   */
  public Category(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Holds all of this category's state; CacheKey constants reach it through obj.genClient.
   */
  private GenericClient<Category> genClient = new GenericClient<Category>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Category> {
    id {
      public Object extractValue(Category obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Category obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    sortOrder {
      public Object extractValue(Category obj) {
        return obj.genClient.extractOther("sortOrder", Integer.class);
      }
    },
    /**
     * The only list-valued key: extractListRecord applies Reference.JSON_CREATOR to each element
     * of the items array.
     */
    items {
      public Object extractValue(Category obj) {
        return obj.genClient.extractListRecord("items", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
    public Category createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Category obj = new Category(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader is passed only for this first bundle, so parcelled values inside it can
      // be resolved.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Category[] newArray(int size) {
      return new Category[size];
    }
  };

  public static final JSONifiable.Creator<Category> JSON_CREATOR = new JSONifiable.Creator<Category>() {
    public Category create(JSONObject jsonObject) {
      return new Category(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
