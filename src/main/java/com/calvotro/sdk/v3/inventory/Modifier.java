/*
 * Holds a modifier's id, name, alternate name, price and a reference to its modifier group in a
 * JSON object owned by a GenericClient, and moves it between processes as a Parcelable or rebuilds
 * it from JSON. Getters pass a CacheKey constant to the client, whose extractValue reads the JSON
 * key of the same name with the stated type, or builds a Reference for modifierGroup.
 * ModifierGroup builds its list of modifiers through Modifier.JSON_CREATOR, and
 * ModifierFdParcelable writes and reads a Modifier through writeToParcel and CREATOR.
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

import org.json.JSONObject;

/**
 * A modifier of a modifier group (such as "extra cheese"), with its price.
 */
public class Modifier extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Modifier setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Modifier setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getAlternateName() {
    // The alternate name is its own JSON key, "alternateName", held beside name, so setting one
    // leaves the other unchanged.
    return (String) genClient.cacheGet(CacheKey.alternateName);
  }

  public Modifier setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, CacheKey.alternateName);
  }

  public Long getPrice() {
    // The Long cast must agree with the Long.class that CacheKey.price extracts with; a price
    // stored as a whole number such as 150 comes back as a Long, not a Double.
    return (Long) genClient.cacheGet(CacheKey.price);
  }

  public Modifier setPrice(Long price) {
    return genClient.setOther(price, CacheKey.price);
  }

  public Modifier setModifierGroup(Reference modifierGroup) {
    // The group is stored as a nested Reference record with setRecord, the kind
    // CacheKey.modifierGroup reads back with extractRecord.
    return genClient.setRecord(modifierGroup, CacheKey.modifierGroup);
  }

  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  public Modifier() {
  }

  public Modifier(JSONObject jsonObject) {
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
  private GenericClient<Modifier> genClient = new GenericClient<Modifier>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Modifier> {
    id {
      public Object extractValue(Modifier obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Modifier obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    alternateName {
      public Object extractValue(Modifier obj) {
        return obj.genClient.extractOther("alternateName", String.class);
      }
    },
    price {
      public Object extractValue(Modifier obj) {
        return obj.genClient.extractOther("price", Long.class);
      }
    },
    modifierGroup {
      public Object extractValue(Modifier obj) {
        // Builds a Reference from the nested "modifierGroup" object, the record that
        // setModifierGroup stores.
        return obj.genClient.extractRecord("modifierGroup", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Modifier> CREATOR = new Parcelable.Creator<Modifier>() {
    public Modifier createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Modifier obj = new Modifier(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator, so the bundle is unparcelled with the class loader of
      // this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is read without a class loader, after the bundle, and is null if a null
      // bundle was written.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Modifier[] newArray(int size) {
      return new Modifier[size];
    }
  };

  public static final JSONifiable.Creator<Modifier> JSON_CREATOR = new JSONifiable.Creator<Modifier>() {
    public Modifier create(JSONObject jsonObject) {
      // ModifierGroup passes this creator to extractListRecord to turn each element of its
      // "modifiers" array into a Modifier.
      return new Modifier(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
