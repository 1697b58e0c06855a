/*
 * A record whose fields live in a GenericClient, which caches values extracted from a backing JSON
 * object. Each getter asks the cache for a CacheKey. Each setter stores its value through the
 * client and returns the OrderType the client hands back, so calls can be chained. The CacheKey
 * constants give, for each field, the JSON key to read and the Java type to extract it as.
 * Instances come from the no-argument constructor, from a JSONObject, or from a parcel through
 * CREATOR, which restores the JSON object, the bundle and the change log in that order.
 */
package com.calvotro.sdk.v3.order;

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
 * The type of an order (dine in, to go, ...), copied onto the order from the merchant's order
 * types.
 */
public class OrderType extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * isNotNull asks about the cached value and has asks about the key, through two different client
   * checks.
   */
  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public OrderType setId(String id) {
    // Scalars such as this id are stored with setOther; records and lists use other client
    // setters.
    return genClient.setOther(id, CacheKey.id);
  }

  public String getLabelKey() {
    return (String) genClient.cacheGet(CacheKey.labelKey);
  }

  public boolean isNotNullLabelKey() {
    return genClient.cacheValueIsNotNull(CacheKey.labelKey);
  }

  public OrderType setLabelKey(String labelKey) {
    return genClient.setOther(labelKey, CacheKey.labelKey);
  }

  public String getLabel() {
    return (String) genClient.cacheGet(CacheKey.label);
  }

  public OrderType setLabel(String label) {
    return genClient.setOther(label, CacheKey.label);
  }

  public Boolean getTaxable() {
    return (Boolean) genClient.cacheGet(CacheKey.taxable);
  }

  public boolean isNotNullTaxable() {
    // Use this check before unboxing getTaxable, since the getter returns a Boolean rather than a
    // boolean.
    return genClient.cacheValueIsNotNull(CacheKey.taxable);
  }

  public OrderType setTaxable(Boolean taxable) {
    return genClient.setOther(taxable, CacheKey.taxable);
  }

  public Boolean getIsDefault() {
    return (Boolean) genClient.cacheGet(CacheKey.isDefault);
  }

  public boolean isNotNullIsDefault() {
    return genClient.cacheValueIsNotNull(CacheKey.isDefault);
  }

  public OrderType setIsDefault(Boolean isDefault) {
    return genClient.setOther(isDefault, CacheKey.isDefault);
  }

  public Boolean getIsDeleted() {
    return (Boolean) genClient.cacheGet(CacheKey.isDeleted);
  }

  public OrderType setIsDeleted(Boolean isDeleted) {
    return genClient.setOther(isDeleted, CacheKey.isDeleted);
  }

  public OrderType() {
  }

  public OrderType(JSONObject jsonObject) {
    this();
    // Hands the JSON object to the client; from then on the getters read fields out of it through
    // the CacheKey extractors.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run before any constructor body, so genClient is ready when the JSON
   * constructor calls setJsonObject.
   */
  private GenericClient<OrderType> genClient = new GenericClient<OrderType>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<OrderType> {
    id {
      public Object extractValue(OrderType obj) {
        // The key string here decides which JSON field getId reads; it must match the field name
        // exactly.
        return obj.genClient.extractOther("id", String.class);
      }
    },
    labelKey {
      public Object extractValue(OrderType obj) {
        return obj.genClient.extractOther("labelKey", String.class);
      }
    },
    label {
      public Object extractValue(OrderType obj) {
        return obj.genClient.extractOther("label", String.class);
      }
    },
    taxable {
      public Object extractValue(OrderType obj) {
        // Extracted as Boolean to match the getter's type; isDefault and isDeleted work the same
        // way.
        return obj.genClient.extractOther("taxable", Boolean.class);
      }
    },
    isDefault {
      public Object extractValue(OrderType obj) {
        return obj.genClient.extractOther("isDefault", Boolean.class);
      }
    },
    isDeleted {
      public Object extractValue(OrderType obj) {
        return obj.genClient.extractOther("isDeleted", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // Gives the client's JSON object, the same form the JSON constructor and JSON_CREATOR accept.
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<OrderType> CREATOR = new Parcelable.Creator<OrderType>() {
    public OrderType createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      OrderType obj = new OrderType(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with the Creator class's loader so Parcelables kept in it can be
      // rebuilt; the change log bundle is read with the default loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public OrderType[] newArray(int size) {
      return new OrderType[size];
    }
  };

  public static final JSONifiable.Creator<OrderType> JSON_CREATOR = new JSONifiable.Creator<OrderType>() {
    public OrderType create(JSONObject jsonObject) {
      // Other records use this creator when they extract an OrderType nested in their JSON.
      return new OrderType(jsonObject);
    }
  };

  /**
   * Empty, so every OrderType passes validation whatever its fields hold, unlike PaymentRequest,
   * which requires an amount and a tender.
   */
  @Override
  public void validate() {
  }
}
