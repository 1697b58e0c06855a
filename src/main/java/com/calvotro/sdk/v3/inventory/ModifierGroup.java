/*
 * Holds a modifier group's id, name, selection limits, display flag, sort order and modifiers in a
 * JSON object owned by a GenericClient, and moves it between processes as a Parcelable or rebuilds
 * it from JSON. Getters pass a CacheKey constant to the client, whose extractValue reads the JSON
 * key of the same name with the stated type. The "modifiers" key holds a list of nested records,
 * each built through Modifier.JSON_CREATOR, and ModifierGroupArray holds a list of these groups
 * the same way.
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
 * A group of modifiers with how many of them must or may be chosen.
 */
public class ModifierGroup extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public ModifierGroup setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public ModifierGroup setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public Integer getMinRequired() {
    // minRequired and maxAllowed are separate Integer keys that the setters store as given;
    // nothing in this class compares them, so a minimum of 3 beside a maximum of 2 is kept
    // unchanged.
    return (Integer) genClient.cacheGet(CacheKey.minRequired);
  }

  public ModifierGroup setMinRequired(Integer minRequired) {
    return genClient.setOther(minRequired, CacheKey.minRequired);
  }

  public Integer getMaxAllowed() {
    // The Integer cast must agree with the Integer.class that CacheKey.maxAllowed extracts with.
    return (Integer) genClient.cacheGet(CacheKey.maxAllowed);
  }

  public ModifierGroup setMaxAllowed(Integer maxAllowed) {
    return genClient.setOther(maxAllowed, CacheKey.maxAllowed);
  }

  public Boolean getShowByDefault() {
    // The Boolean cast matches CacheKey.showByDefault, which reads "showByDefault" as
    // Boolean.class.
    return (Boolean) genClient.cacheGet(CacheKey.showByDefault);
  }

  public ModifierGroup setShowByDefault(Boolean showByDefault) {
    return genClient.setOther(showByDefault, CacheKey.showByDefault);
  }

  public Integer getSortOrder() {
    // A boxed Integer, like the other numeric keys here, read through CacheKey.sortOrder as
    // Integer.class.
    return (Integer) genClient.cacheGet(CacheKey.sortOrder);
  }

  public ModifierGroup setSortOrder(Integer sortOrder) {
    return genClient.setOther(sortOrder, CacheKey.sortOrder);
  }

  public ModifierGroup setModifiers(List<Modifier> modifiers) {
    // setArrayRecord stores the whole list as nested records under "modifiers", which
    // CacheKey.modifiers reads back element by element.
    return genClient.setArrayRecord(modifiers, CacheKey.modifiers);
  }

  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  public ModifierGroup() {
  }

  public ModifierGroup(JSONObject jsonObject) {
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
  private GenericClient<ModifierGroup> genClient = new GenericClient<ModifierGroup>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<ModifierGroup> {
    id {
      public Object extractValue(ModifierGroup obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(ModifierGroup obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    minRequired {
      public Object extractValue(ModifierGroup obj) {
        return obj.genClient.extractOther("minRequired", Integer.class);
      }
    },
    maxAllowed {
      public Object extractValue(ModifierGroup obj) {
        return obj.genClient.extractOther("maxAllowed", Integer.class);
      }
    },
    showByDefault {
      public Object extractValue(ModifierGroup obj) {
        return obj.genClient.extractOther("showByDefault", Boolean.class);
      }
    },
    sortOrder {
      public Object extractValue(ModifierGroup obj) {
        return obj.genClient.extractOther("sortOrder", Integer.class);
      }
    },
    modifiers {
      public Object extractValue(ModifierGroup obj) {
        // extractListRecord turns each element of the "modifiers" array into a Modifier with
        // Modifier.JSON_CREATOR, so a JSON array of three objects yields a list of three
        // Modifiers.
        return obj.genClient.extractListRecord("modifiers", Modifier.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<ModifierGroup> CREATOR = new Parcelable.Creator<ModifierGroup>() {
    public ModifierGroup createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      ModifierGroup obj = new ModifierGroup(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator, so the bundle is unparcelled with the class loader of
      // this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is read without a class loader and is null if a null bundle was written.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public ModifierGroup[] newArray(int size) {
      return new ModifierGroup[size];
    }
  };

  public static final JSONifiable.Creator<ModifierGroup> JSON_CREATOR = new JSONifiable.Creator<ModifierGroup>() {
    public ModifierGroup create(JSONObject jsonObject) {
      // ModifierGroupArray passes this creator to extractListRecord to build each element of its
      // "modifierGroups" list.
      return new ModifierGroup(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
