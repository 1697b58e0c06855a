/*
 * Keeps a tender as a record backed by JSON. Every getter asks genClient.cacheGet for a CacheKey
 * constant, whose extractValue reads the JSON key of that name with the stated type. Every setter
 * passes the value and the key to genClient.setOther. The isNotNull methods ask
 * genClient.cacheValueIsNotNull whether a field holds a value, so a caller can test a Boolean
 * field before unboxing it. The labelKey string is what TenderConstants compares to tell system
 * tenders apart. An instance comes from a JSONObject, JSON_CREATOR or a Parcel through CREATOR.
 */
package com.calvotro.sdk.v3.base;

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
 * A tender the merchant accepts (cash, check, credit card, ...); labelKey names the system tenders.
 */
public class Tender extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Tender setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  /**
   * Returns a boxed Boolean. Writing if (tender.getEditable()) throws NullPointerException when
   * the result is null, so check isNotNullEditable first.
   */
  public Boolean getEditable() {
    return (Boolean) genClient.cacheGet(CacheKey.editable);
  }

  public boolean isNotNullEditable() {
    return genClient.cacheValueIsNotNull(CacheKey.editable);
  }

  public Tender setEditable(Boolean editable) {
    return genClient.setOther(editable, CacheKey.editable);
  }

  /**
   * Pass this to TenderConstants, for example isSystemCash(tender.getLabelKey()). A null key
   * matches none of its checks, because each one calls equals on a constant with the key as
   * argument.
   */
  public String getLabelKey() {
    return (String) genClient.cacheGet(CacheKey.labelKey);
  }

  public boolean isNotNullLabelKey() {
    return genClient.cacheValueIsNotNull(CacheKey.labelKey);
  }

  public Tender setLabelKey(String labelKey) {
    return genClient.setOther(labelKey, CacheKey.labelKey);
  }

  /**
   * Returns the label shown for the tender. It is a separate key from labelKey, so changing it
   * does not change how TenderConstants classifies the tender.
   */
  public String getLabel() {
    return (String) genClient.cacheGet(CacheKey.label);
  }

  public Tender setLabel(String label) {
    return genClient.setOther(label, CacheKey.label);
  }

  /**
   * Follows the same boxing rule as getEditable: pair it with isNotNullOpensCashDrawer before
   * using it as a plain boolean.
   */
  public Boolean getOpensCashDrawer() {
    return (Boolean) genClient.cacheGet(CacheKey.opensCashDrawer);
  }

  public boolean isNotNullOpensCashDrawer() {
    return genClient.cacheValueIsNotNull(CacheKey.opensCashDrawer);
  }

  public Tender setOpensCashDrawer(Boolean opensCashDrawer) {
    return genClient.setOther(opensCashDrawer, CacheKey.opensCashDrawer);
  }

  /**
   * Follows the same boxing rule. Use isNotNullEnabled to tell an absent value from false.
   */
  public Boolean getEnabled() {
    return (Boolean) genClient.cacheGet(CacheKey.enabled);
  }

  public boolean isNotNullEnabled() {
    return genClient.cacheValueIsNotNull(CacheKey.enabled);
  }

  public Tender setEnabled(Boolean enabled) {
    return genClient.setOther(enabled, CacheKey.enabled);
  }

  /**
   * Follows the same boxing rule. Use isNotNullVisible to tell an absent value from false.
   */
  public Boolean getVisible() {
    return (Boolean) genClient.cacheGet(CacheKey.visible);
  }

  public boolean isNotNullVisible() {
    return genClient.cacheValueIsNotNull(CacheKey.visible);
  }

  public Tender setVisible(Boolean visible) {
    return genClient.setOther(visible, CacheKey.visible);
  }

  public String getInstructions() {
    return (String) genClient.cacheGet(CacheKey.instructions);
  }

  public Tender setInstructions(String instructions) {
    return genClient.setOther(instructions, CacheKey.instructions);
  }

  public Tender() {
  }

  /**
   * this() runs the genClient field initializer before setJsonObject uses the client.
   */
  public Tender(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Tender> genClient = new GenericClient<Tender>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Tender> {
    id {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    editable {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("editable", Boolean.class);
      }
    },
    labelKey {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("labelKey", String.class);
      }
    },
    label {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("label", String.class);
      }
    },
    opensCashDrawer {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("opensCashDrawer", Boolean.class);
      }
    },
    enabled {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("enabled", Boolean.class);
      }
    },
    visible {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("visible", Boolean.class);
      }
    },
    instructions {
      public Object extractValue(Tender obj) {
        return obj.genClient.extractOther("instructions", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Tender> CREATOR = new Parcelable.Creator<Tender>() {
    public Tender createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Tender obj = new Tender(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The first bundle gets this SDK's class loader so Parcelable values inside it can be
      // rebuilt. The change log is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Tender[] newArray(int size) {
      return new Tender[size];
    }
  };

  public static final JSONifiable.Creator<Tender> JSON_CREATOR = new JSONifiable.Creator<Tender>() {
    // Builds a Tender from a bare JSONObject, as the JSON constructor does.
    public Tender create(JSONObject jsonObject) {
      return new Tender(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
