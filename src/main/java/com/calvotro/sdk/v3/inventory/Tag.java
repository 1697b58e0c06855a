/*
 * Holds a tag's id, name, reporting flag and the items it is attached to in a JSON object owned by
 * a GenericClient, and moves it between processes as a Parcelable or rebuilds it from JSON.
 * Getters pass a CacheKey constant to the client, whose extractValue reads the JSON key of the
 * same name; "items" is a JSON array whose elements each become a Reference through
 * Reference.JSON_CREATOR. The class has setters for id, name and the reporting flag, but items is
 * only read.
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
 * A tag (label) of items and printers.
 */
public class Tag extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    // The String cast matches the String.class that CacheKey.id extracts with.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Tag setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Tag setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public Boolean getShowInReporting() {
    // The Boolean cast must agree with the Boolean.class that CacheKey.showInReporting extracts
    // with.
    return (Boolean) genClient.cacheGet(CacheKey.showInReporting);
  }

  public Tag setShowInReporting(Boolean showInReporting) {
    return genClient.setOther(showInReporting, CacheKey.showInReporting);
  }

  public List<Reference> getItems() {
    // The unchecked cast to List<Reference> rests on CacheKey.items building each element with
    // Reference.JSON_CREATOR; because of type erasure the element type is not checked at runtime.
    return (List<Reference>) genClient.cacheGet(CacheKey.items);
  }

  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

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

  /**
   * Every getter, setter, JSON and parcel path in the class goes through this per-instance client,
   * which is set before any constructor body runs.
   */
  private GenericClient<Tag> genClient = new GenericClient<Tag>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Tag> {
    id {
      public Object extractValue(Tag obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Tag obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    showInReporting {
      public Object extractValue(Tag obj) {
        return obj.genClient.extractOther("showInReporting", Boolean.class);
      }
    },
    items {
      public Object extractValue(Tag obj) {
        // extractListRecord turns each element of the "items" array into a Reference, so an array
        // of two objects yields a list of two references.
        return obj.genClient.extractListRecord("items", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
    public Tag createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Tag obj = new Tag(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator, so the bundle is unparcelled with the class loader of
      // this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is read without a class loader and is null if a null bundle was written.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Tag[] newArray(int size) {
      return new Tag[size];
    }
  };

  public static final JSONifiable.Creator<Tag> JSON_CREATOR = new JSONifiable.Creator<Tag>() {
    public Tag create(JSONObject jsonObject) {
      // TagItem passes this creator to extractRecord to build its nested "tag" record.
      return new Tag(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
