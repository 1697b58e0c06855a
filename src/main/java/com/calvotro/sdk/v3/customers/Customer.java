/*
 * Keeps a customer as a record backed by JSON that nests other records. Scalar getters ask
 * genClient.cacheGet for a CacheKey constant, whose extractValue reads the JSON key of that name
 * with the stated type. The addresses, emailAddresses, phoneNumbers and cards keys are read as
 * lists through extractListRecord, which is given each child class's JSON_CREATOR. The metadata
 * key is read as a single record through extractRecord. The clear methods hand their key to
 * genClient.clear.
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

import java.util.List;

import org.json.JSONObject;

/**
 * A customer of the merchant with their addresses, phone numbers, email addresses, cards and metadata.
 */
public class Customer extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * Lets a caller check for an id before using getId.
   */
  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public String getFirstName() {
    return (String) genClient.cacheGet(CacheKey.firstName);
  }

  public String getLastName() {
    return (String) genClient.cacheGet(CacheKey.lastName);
  }

  public void clearMarketingAllowed() {
    genClient.clear(CacheKey.marketingAllowed);
  }

  /**
   * Uses an unchecked cast. The elements come from Address.JSON_CREATOR, the factory given to
   * extractListRecord for the addresses key.
   */
  public List<Address> getAddresses() {
    return (List<Address>) genClient.cacheGet(CacheKey.addresses);
  }

  public void clearAddresses() {
    genClient.clear(CacheKey.addresses);
  }

  /**
   * Uses an unchecked cast. The elements come from EmailAddress.JSON_CREATOR under the
   * emailAddresses key.
   */
  public List<EmailAddress> getEmailAddresses() {
    return (List<EmailAddress>) genClient.cacheGet(CacheKey.emailAddresses);
  }

  public void clearEmailAddresses() {
    genClient.clear(CacheKey.emailAddresses);
  }

  /**
   * Uses an unchecked cast. The elements come from PhoneNumber.JSON_CREATOR under the phoneNumbers
   * key.
   */
  public List<PhoneNumber> getPhoneNumbers() {
    return (List<PhoneNumber>) genClient.cacheGet(CacheKey.phoneNumbers);
  }

  public void clearPhoneNumbers() {
    genClient.clear(CacheKey.phoneNumbers);
  }

  public void clearCards() {
    genClient.clear(CacheKey.cards);
  }

  /**
   * Returns one nested record, not a list. It is built by CustomerMetadata.JSON_CREATOR through
   * extractRecord.
   */
  public CustomerMetadata getMetadata() {
    return (CustomerMetadata) genClient.cacheGet(CacheKey.metadata);
  }

  public Customer() {
  }

  /**
   * this() runs the genClient field initializer before setJsonObject is called.
   */
  public Customer(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Customer> genClient = new GenericClient<Customer>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Customer> {
    id {
      public Object extractValue(Customer obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    firstName {
      public Object extractValue(Customer obj) {
        return obj.genClient.extractOther("firstName", String.class);
      }
    },
    lastName {
      public Object extractValue(Customer obj) {
        return obj.genClient.extractOther("lastName", String.class);
      }
    },
    marketingAllowed {
      public Object extractValue(Customer obj) {
        // Reads marketingAllowed as a Boolean. clearMarketingAllowed is the only declared member
        // that uses this key.
        return obj.genClient.extractOther("marketingAllowed", Boolean.class);
      }
    },
    addresses {
      public Object extractValue(Customer obj) {
        return obj.genClient.extractListRecord("addresses", Address.JSON_CREATOR);
      }
    },
    emailAddresses {
      public Object extractValue(Customer obj) {
        return obj.genClient.extractListRecord("emailAddresses", EmailAddress.JSON_CREATOR);
      }
    },
    phoneNumbers {
      public Object extractValue(Customer obj) {
        return obj.genClient.extractListRecord("phoneNumbers", PhoneNumber.JSON_CREATOR);
      }
    },
    cards {
      public Object extractValue(Customer obj) {
        // Each Card under this key is built by Card.JSON_CREATOR.
        return obj.genClient.extractListRecord("cards", Card.JSON_CREATOR);
      }
    },
    metadata {
      public Object extractValue(Customer obj) {
        return obj.genClient.extractRecord("metadata", CustomerMetadata.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
    public Customer createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Customer obj = new Customer(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses this SDK's class loader so Parcelable values in the bundle can be rebuilt. The change
      // log that follows is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Customer[] newArray(int size) {
      return new Customer[size];
    }
  };

  public static final JSONifiable.Creator<Customer> JSON_CREATOR = new JSONifiable.Creator<Customer>() {
    // Builds a Customer from a bare JSONObject, as the JSON constructor does.
    public Customer create(JSONObject jsonObject) {
      return new Customer(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
