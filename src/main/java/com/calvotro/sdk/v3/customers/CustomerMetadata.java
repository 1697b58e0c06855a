/*
 * Keeps further facts about a customer as a record backed by JSON. Each CacheKey constant's
 * extractValue reads the JSON key of the same name: businessName and note as String, and the birth
 * date's year, month and day as three separate Long values. Only clear methods are declared, and
 * each one hands its key to genClient.clear. Customer reads one instance from its metadata key
 * through JSON_CREATOR, and CREATOR rebuilds one from a Parcel.
 */
package com.calvotro.sdk.v3.customers;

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
 * Further facts about a customer: business name, note and birth date.
 */
public class CustomerMetadata extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Clears businessName without touching the note or the birth date keys.
   */
  public void clearBusinessName() {
    genClient.clear(CacheKey.businessName);
  }

  public void clearNote() {
    genClient.clear(CacheKey.note);
  }

  /**
   * The birth date is split across three keys, so each part is cleared on its own. Clearing the
   * year leaves dobMonth and dobDay as they are.
   */
  public void clearDobYear() {
    genClient.clear(CacheKey.dobYear);
  }

  public void clearDobMonth() {
    genClient.clear(CacheKey.dobMonth);
  }

  public void clearDobDay() {
    genClient.clear(CacheKey.dobDay);
  }

  public CustomerMetadata() {
  }

  public CustomerMetadata(JSONObject jsonObject) {
    this();
    // genClient has been created by this() before it takes the JSON.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<CustomerMetadata> genClient = new GenericClient<CustomerMetadata>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<CustomerMetadata> {
    businessName {
      public Object extractValue(CustomerMetadata obj) {
        return obj.genClient.extractOther("businessName", String.class);
      }
    },
    note {
      public Object extractValue(CustomerMetadata obj) {
        return obj.genClient.extractOther("note", String.class);
      }
    },
    /**
     * Reads the year as a Long, separate from the month and the day, so one part can be absent
     * while the others are set.
     */
    dobYear {
      public Object extractValue(CustomerMetadata obj) {
        return obj.genClient.extractOther("dobYear", Long.class);
      }
    },
    dobMonth {
      public Object extractValue(CustomerMetadata obj) {
        return obj.genClient.extractOther("dobMonth", Long.class);
      }
    },
    dobDay {
      public Object extractValue(CustomerMetadata obj) {
        return obj.genClient.extractOther("dobDay", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<CustomerMetadata> CREATOR = new Parcelable.Creator<CustomerMetadata>() {
    public CustomerMetadata createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      CustomerMetadata obj = new CustomerMetadata(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses this SDK's class loader so Parcelable values inside the bundle can be rebuilt. The
      // change log is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public CustomerMetadata[] newArray(int size) {
      return new CustomerMetadata[size];
    }
  };

  public static final JSONifiable.Creator<CustomerMetadata> JSON_CREATOR = new JSONifiable.Creator<CustomerMetadata>() {
    // Customer passes this to extractRecord for its metadata key.
    public CustomerMetadata create(JSONObject jsonObject) {
      return new CustomerMetadata(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
