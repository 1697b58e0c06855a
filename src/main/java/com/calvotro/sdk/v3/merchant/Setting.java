/*
 * Holds one setting as an editable JSON-backed record. Its fields are an id, a name, a String
 * value, a SettingCategoryType category, a read-only flag, three Long times, and two Reference
 * records for the merchant and the device. Getters cast what genClient.cacheGet returns for each
 * CacheKey. Setters use setOther for plain values and setRecord for the two references, and four
 * fields also have clear methods. copyChanges builds a second Setting from the changes that
 * genClient has logged.
 */
package com.calvotro.sdk.v3.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A setting or feature flag: a named value, global or for the merchant (merchantRef) or one device (device).
 */
public class Setting extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Setting setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Setting setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getValue() {
    return (String) genClient.cacheGet(CacheKey.value);
  }

  public Setting setValue(String value) {
    return genClient.setOther(value, CacheKey.value);
  }

  /**
   * Read by extractEnum as a SettingCategoryType rather than as a String, as CacheKey.category
   * shows.
   */
  public SettingCategoryType getCategory() {
    return (SettingCategoryType) genClient.cacheGet(CacheKey.category);
  }

  public Setting setCategory(SettingCategoryType category) {
    return genClient.setOther(category, CacheKey.category);
  }

  public Boolean getReadOnly() {
    return (Boolean) genClient.cacheGet(CacheKey.readOnly);
  }

  public Setting setReadOnly(Boolean readOnly) {
    return genClient.setOther(readOnly, CacheKey.readOnly);
  }

  /**
   * Goes through genClient.clear, whereas setReadOnly(null) goes through setOther; only readOnly
   * and the three time fields have a clear method.
   */
  public void clearReadOnly() {
    genClient.clear(CacheKey.readOnly);
  }

  /**
   * All three times are Long, both in the getters and in their CacheKey constants; this class
   * fixes no unit or epoch for them.
   */
  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public Setting setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  public void clearCreatedTime() {
    genClient.clear(CacheKey.createdTime);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public Setting setModifiedTime(Long modifiedTime) {
    return genClient.setOther(modifiedTime, CacheKey.modifiedTime);
  }

  public void clearModifiedTime() {
    genClient.clear(CacheKey.modifiedTime);
  }

  public Long getDeletedTime() {
    return (Long) genClient.cacheGet(CacheKey.deletedTime);
  }

  public Setting setDeletedTime(Long deletedTime) {
    return genClient.setOther(deletedTime, CacheKey.deletedTime);
  }

  public void clearDeletedTime() {
    genClient.clear(CacheKey.deletedTime);
  }

  public Reference getMerchantRef() {
    return (Reference) genClient.cacheGet(CacheKey.merchantRef);
  }

  /**
   * Tests the value with cacheValueIsNotNull; merchantRef and device have this check, and no field
   * in this class has a cacheHasKey method.
   */
  public boolean isNotNullMerchantRef() {
    return genClient.cacheValueIsNotNull(CacheKey.merchantRef);
  }

  public Setting setMerchantRef(Reference merchantRef) {
    // Stored with setRecord, as device is; CacheKey.merchantRef reads it back with
    // Reference.JSON_CREATOR.
    return genClient.setRecord(merchantRef, CacheKey.merchantRef);
  }

  public Reference getDevice() {
    return (Reference) genClient.cacheGet(CacheKey.device);
  }

  public boolean isNotNullDevice() {
    return genClient.cacheValueIsNotNull(CacheKey.device);
  }

  public Setting setDevice(Reference device) {
    return genClient.setRecord(device, CacheKey.device);
  }

  /** A new Setting that holds only the fields this one has changed since its change log was reset. */
  public Setting copyChanges() {
    // Built fresh so that it holds nothing before mergeChanges copies in the changes this record
    // has logged.
    Setting changes = new Setting();
    changes.genClient.mergeChanges(genClient);
    return changes;
  }

  public Setting() {
  }

  public Setting(JSONObject jsonObject) {
    // Calling this() first makes sure that genClient, set up by its field initializer, exists when
    // setJsonObject runs.
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public Setting(String json) {
    this();
    try {
      // A JSONException is rethrown as an IllegalArgumentException with the parse error as its
      // cause.
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The only instance state of the record; copyChanges reads this client's log through
   * mergeChanges on the client of another Setting.
   */
  private GenericClient<Setting> genClient = new GenericClient<Setting>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Setting> {
    id {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    value {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractOther("value", String.class);
      }
    },
    category {
      public Object extractValue(Setting obj) {
        // extractEnum, not extractOther, so the category arrives typed as a SettingCategoryType.
        return obj.genClient.extractEnum("category", SettingCategoryType.class);
      }
    },
    readOnly {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractOther("readOnly", Boolean.class);
      }
    },
    createdTime {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    modifiedTime {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    deletedTime {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractOther("deletedTime", Long.class);
      }
    },
    merchantRef {
      public Object extractValue(Setting obj) {
        // Reference.JSON_CREATOR rebuilds the nested merchantRef object into a Reference, and
        // device uses the same creator.
        return obj.genClient.extractRecord("merchantRef", Reference.JSON_CREATOR);
      }
    },
    device {
      public Object extractValue(Setting obj) {
        return obj.genClient.extractRecord("device", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
    public Setting createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Setting obj = new Setting(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Restores the bundle with the class loader of the Creator and then restores the change log,
      // so copyChanges on an unparceled Setting sees the changes logged before it was parceled.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Setting[] newArray(int size) {
      return new Setting[size];
    }
  };

  public static final JSONifiable.Creator<Setting> JSON_CREATOR = new JSONifiable.Creator<Setting>() {
    // Lets records that hold a nested Setting build it through extractRecord.
    public Setting create(JSONObject jsonObject) {
      return new Setting(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
