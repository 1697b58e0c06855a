/*
 * Holds the identity document shown for a cash advance: its ID type, a serial number and a masked
 * form of it, the expiry, the issuing country and state, and a postal address. Each getter casts
 * genClient.cacheGet for its CacheKey, whose extractValue reads the JSON key of the same name. The
 * idType field comes through extractEnum as an IdType, and all other fields are strings. Only
 * expirationDate has a setter, so the other values arrive through the JSONObject constructor,
 * JSON_CREATOR (which CashAdvanceExtra uses for its nested record), or CREATOR from a Parcel.
 */
package com.calvotro.sdk.v3.payments;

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
 * The identity document a cash advance customer showed.
 */
public class CashAdvanceCustomerIdentification extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The IdType cast relies on the idType constant extracting with IdType.class.
   */
  public IdType getIdType() {
    return (IdType) genClient.cacheGet(CacheKey.idType);
  }

  /**
   * The serialNumber and maskedSerialNumber fields are separate JSON keys, and nothing in this
   * class derives one from the other.
   */
  public String getSerialNumber() {
    return (String) genClient.cacheGet(CacheKey.serialNumber);
  }

  public String getMaskedSerialNumber() {
    return (String) genClient.cacheGet(CacheKey.maskedSerialNumber);
  }

  /**
   * The expiry is kept as a string, with no date parsing or format check in this class.
   */
  public String getExpirationDate() {
    return (String) genClient.cacheGet(CacheKey.expirationDate);
  }

  /**
   * This is the only setter in the class, and it stores through setOther like other plain values.
   */
  public CashAdvanceCustomerIdentification setExpirationDate(String expirationDate) {
    return genClient.setOther(expirationDate, CacheKey.expirationDate);
  }

  public String getIssuingCountry() {
    return (String) genClient.cacheGet(CacheKey.issuingCountry);
  }

  public String getIssuingState() {
    return (String) genClient.cacheGet(CacheKey.issuingState);
  }

  /**
   * The address parts are independent string keys, and the getters never combine them into one
   * line.
   */
  public String getAddressStreet1() {
    return (String) genClient.cacheGet(CacheKey.addressStreet1);
  }

  public String getAddressStreet2() {
    return (String) genClient.cacheGet(CacheKey.addressStreet2);
  }

  public String getAddressCity() {
    return (String) genClient.cacheGet(CacheKey.addressCity);
  }

  public String getAddressState() {
    return (String) genClient.cacheGet(CacheKey.addressState);
  }

  public String getAddressZipCode() {
    return (String) genClient.cacheGet(CacheKey.addressZipCode);
  }

  public CashAdvanceCustomerIdentification() {
  }

  /**
   * The field initializer has already created genClient when this() returns, so the JSON can be
   * handed over at once.
   */
  public CashAdvanceCustomerIdentification(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Each instance has one client, tied to it by the constructor argument; accessors and creators
   * share it.
   */
  private GenericClient<CashAdvanceCustomerIdentification> genClient = new GenericClient<CashAdvanceCustomerIdentification>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<CashAdvanceCustomerIdentification> {
    /**
     * This is the only enum key here; the other ten constants all read strings with extractOther.
     */
    idType {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractEnum("idType", IdType.class);
      }
    },
    serialNumber {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("serialNumber", String.class);
      }
    },
    maskedSerialNumber {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("maskedSerialNumber", String.class);
      }
    },
    expirationDate {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("expirationDate", String.class);
      }
    },
    issuingCountry {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("issuingCountry", String.class);
      }
    },
    issuingState {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("issuingState", String.class);
      }
    },
    addressStreet1 {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("addressStreet1", String.class);
      }
    },
    addressStreet2 {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("addressStreet2", String.class);
      }
    },
    addressCity {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("addressCity", String.class);
      }
    },
    addressState {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("addressState", String.class);
      }
    },
    addressZipCode {
      public Object extractValue(CashAdvanceCustomerIdentification obj) {
        return obj.genClient.extractOther("addressZipCode", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<CashAdvanceCustomerIdentification> CREATOR = new Parcelable.Creator<CashAdvanceCustomerIdentification>() {
    public CashAdvanceCustomerIdentification createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      CashAdvanceCustomerIdentification obj = new CashAdvanceCustomerIdentification(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with the creator's class loader, and the change log must come after it,
      // read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public CashAdvanceCustomerIdentification[] newArray(int size) {
      return new CashAdvanceCustomerIdentification[size];
    }
  };

  /**
   * CashAdvanceExtra's cashAdvanceCustomerIdentification constant passes this creator to
   * extractRecord to build the nested record.
   */
  public static final JSONifiable.Creator<CashAdvanceCustomerIdentification> JSON_CREATOR = new JSONifiable.Creator<CashAdvanceCustomerIdentification>() {
    public CashAdvanceCustomerIdentification create(JSONObject jsonObject) {
      return new CashAdvanceCustomerIdentification(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
