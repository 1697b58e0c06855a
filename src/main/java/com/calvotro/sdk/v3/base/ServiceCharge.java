/*
 * Keeps a service charge as a record backed by JSON, and reaches its fields only through
 * genClient, a GenericClient bound to this object. Each getter asks genClient.cacheGet for a
 * CacheKey constant. That constant's extractValue reads the JSON key of the same name with the
 * stated Java type. Each setter hands the value and the key to genClient.setOther. An object is
 * built from a JSONObject, through JSON_CREATOR, or from a Parcel through CREATOR, and
 * getJSONObject hands the JSON back.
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
 * The merchant's service charge: a percentage (whole percent) or percentageDecimal (percent times 10^4) of the subtotal.
 */
public class ServiceCharge extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public ServiceCharge setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public ServiceCharge setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public ServiceCharge setEnabled(Boolean enabled) {
    return genClient.setOther(enabled, CacheKey.enabled);
  }

  /**
   * Returns a whole percent as a boxed Long, so a caller that unboxes it to long must handle a
   * null result.
   */
  public Long getPercentage() {
    return (Long) genClient.cacheGet(CacheKey.percentage);
  }

  public ServiceCharge setPercentage(Long percentage) {
    return genClient.setOther(percentage, CacheKey.percentage);
  }

  /**
   * Uses the scale the class comment gives, percent times 10^4, so 12.5 percent would be 125000
   * here. getPercentage can only hold a whole number such as 12.
   */
  public Long getPercentageDecimal() {
    return (Long) genClient.cacheGet(CacheKey.percentageDecimal);
  }

  public ServiceCharge setPercentageDecimal(Long percentageDecimal) {
    return genClient.setOther(percentageDecimal, CacheKey.percentageDecimal);
  }

  public ServiceCharge() {
  }

  /**
   * this() runs first, so the genClient field initializer has already run when setJsonObject is
   * called on it.
   */
  public ServiceCharge(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<ServiceCharge> genClient = new GenericClient<ServiceCharge>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<ServiceCharge> {
    id {
      public Object extractValue(ServiceCharge obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(ServiceCharge obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    enabled {
      public Object extractValue(ServiceCharge obj) {
        return obj.genClient.extractOther("enabled", Boolean.class);
      }
    },
    percentage {
      public Object extractValue(ServiceCharge obj) {
        return obj.genClient.extractOther("percentage", Long.class);
      }
    },
    percentageDecimal {
      public Object extractValue(ServiceCharge obj) {
        return obj.genClient.extractOther("percentageDecimal", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<ServiceCharge> CREATOR = new Parcelable.Creator<ServiceCharge>() {
    public ServiceCharge createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      ServiceCharge obj = new ServiceCharge(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The first bundle is read with this SDK's class loader, so Parcelable values stored in it
      // can be rebuilt. The change log bundle that follows is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public ServiceCharge[] newArray(int size) {
      return new ServiceCharge[size];
    }
  };

  public static final JSONifiable.Creator<ServiceCharge> JSON_CREATOR = new JSONifiable.Creator<ServiceCharge>() {
    // Builds a ServiceCharge from a bare JSONObject in the same way the JSON constructor does, for
    // code that holds only a JSONifiable.Creator.
    public ServiceCharge create(JSONObject jsonObject) {
      return new ServiceCharge(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
