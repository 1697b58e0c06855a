/*
 * Wraps a discount's JSON in a GenericClient and offers only getters, so its values come from the
 * JSON constructor or from a parcel through CREATOR. Each getter asks genClient for a CacheKey,
 * whose extractValue reads the field by name as a String or a Long.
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

import org.json.JSONObject;

/**
 * A discount (v1): an amount in cents or a percentage.
 */
public class Discount extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Discount> genClient = new GenericClient<Discount>(this);

  public Discount() {
  }

  public Discount(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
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

  /**
   * In cents as the class comment gives, so 250 stands for 2.50. It is a boxed Long, so callers
   * should allow for null before unboxing.
   */
  public Long getAmount() {
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  /**
   * Read as a Long by the same extractOther path as amount; nothing here ties either field to the
   * other.
   */
  public Long getPercentage() {
    return (Long) genClient.cacheGet(CacheKey.percentage);
  }

  @Override
  public void validate() {
    // Only name is checked; amount and percentage are neither required nor compared here.
    genClient.validateNull(getName(), "name");
  }

  private enum CacheKey implements ValueExtractorEnum<Discount> {
    id {
      public Object extractValue(Discount owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Discount owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    amount {
      public Object extractValue(Discount owner) {
        return owner.genClient.extractOther("amount", Long.class);
      }
    },
    percentage {
      public Object extractValue(Discount owner) {
        return owner.genClient.extractOther("percentage", Long.class);
      }
    };
  }

  public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {
    @Override
    public Discount createFromParcel(Parcel in) {
      // Read order is fixed: wrapped JSON, then the field bundle, then the change log bundle, as
      // the Parcel yields them in sequence.
      Discount obj = new Discount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Discount[] newArray(int size) {
      return new Discount[size];
    }
  };

  public static final JSONifiable.Creator<Discount> JSON_CREATOR = new JSONifiable.Creator<Discount>() {
    @Override
    public Discount create(JSONObject jsonObject) {
      return new Discount(jsonObject);
    }
  };
}
