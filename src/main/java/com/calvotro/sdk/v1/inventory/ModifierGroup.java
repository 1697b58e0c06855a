/*
 * Holds a modifier group's fields as JSON in a GenericClient, read through CacheKey constants. The
 * modifiers list is built by extractListRecord with Modifier.JSON_CREATOR, so each element is a
 * Modifier. minRequired and maxAllowed are Integers with their own setters, outside the
 * constructor. Groups come from JSON, from four values, or from a parcel, and Item builds its
 * group list through JSON_CREATOR.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A modifier group (v1) with its modifiers and selection limits.
 */
public class ModifierGroup extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<ModifierGroup> genClient = new GenericClient<ModifierGroup>(this);

  public ModifierGroup() {
  }

  public ModifierGroup(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * minRequired and maxAllowed are left out here and must be set afterwards. resetChangeLog runs
   * after the four setters.
   */
  public ModifierGroup(String id, String name, Boolean showByDefault, List<Modifier> modifiers) {
    this();
    genClient.setOther(id, CacheKey.id);
    genClient.setOther(name, CacheKey.name);
    genClient.setOther(showByDefault, CacheKey.showByDefault);
    genClient.setArrayOther(modifiers, CacheKey.modifiers);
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

  public Boolean getShowByDefault() {
    return (Boolean) genClient.cacheGet(CacheKey.showByDefault);
  }

  /**
   * Declares JSONException, so callers must catch or declare it, unlike the other getters here.
   */
  public List<Modifier> getModifiers() throws JSONException {
    return (List<Modifier>) genClient.cacheGet(CacheKey.modifiers);
  }

  /**
   * Neither setter compares minRequired with maxAllowed or with the number of modifiers, so any
   * pair, such as 2 and 1, is stored as given; either may also be null.
   */
  public Integer getMinRequired() {
    return (Integer) genClient.cacheGet(CacheKey.minRequired);
  }

  public ModifierGroup setMinRequired(Integer minRequired) {
    return genClient.setOther(minRequired, CacheKey.minRequired);
  }

  public Integer getMaxAllowed() {
    return (Integer) genClient.cacheGet(CacheKey.maxAllowed);
  }

  public ModifierGroup setMaxAllowed(Integer maxAllowed) {
    return genClient.setOther(maxAllowed, CacheKey.maxAllowed);
  }

  @Override
  public void validate() {
    // Only name is checked; the selection limits are not.
    genClient.validateNull(getName(), "name");
  }

  private enum CacheKey implements ValueExtractorEnum<ModifierGroup> {
    id {
      public Object extractValue(ModifierGroup owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(ModifierGroup owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    showByDefault {
      public Object extractValue(ModifierGroup owner) {
        return owner.genClient.extractOther("showByDefault", Boolean.class);
      }
    },
    modifiers {
      public Object extractValue(ModifierGroup owner) {
        return owner.genClient.extractListRecord("modifiers", Modifier.JSON_CREATOR);
      }
    },
    minRequired {
      public Object extractValue(ModifierGroup owner) {
        return owner.genClient.extractOther("minRequired", Integer.class);
      }
    },
    maxAllowed {
      public Object extractValue(ModifierGroup owner) {
        return owner.genClient.extractOther("maxAllowed", Integer.class);
      }
    };
  }

  public static final Parcelable.Creator<ModifierGroup> CREATOR = new Parcelable.Creator<ModifierGroup>() {
    @Override
    public ModifierGroup createFromParcel(Parcel in) {
      // The parcel holds wrapped JSON, a field bundle and a change log bundle in that sequence,
      // and they must be read in that sequence.
      ModifierGroup obj = new ModifierGroup(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public ModifierGroup[] newArray(int size) {
      return new ModifierGroup[size];
    }
  };

  public static final JSONifiable.Creator<ModifierGroup> JSON_CREATOR = new JSONifiable.Creator<ModifierGroup>() {
    @Override
    public ModifierGroup create(JSONObject jsonObject) {
      return new ModifierGroup(jsonObject);
    }
  };
}
