/*
 * Wraps a customer record held as a JSON object behind typed getters and Android Parcelable
 * support. Each getter passes a CacheKey constant to the shared GenericClient. Each constant's
 * extractValue names the JSON field and gives either the scalar class (String or Boolean) or the
 * JSON_CREATOR of the record type used to build each element of a list. Instances are rebuilt by
 * two creators: JSON_CREATOR from a JSONObject, and CREATOR from a Parcel that carries the JSON
 * first and then two bundles.
 */
package com.calvotro.sdk.v1.customer;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;
import com.calvotro.sdk.v1.base.Reference;

import java.util.List;
import org.json.JSONObject;

/**
 * A customer (v1), with lists of its addresses, email addresses, phone numbers, cards and orders.
 */
public class Customer extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Holds this object's JSON and parcel state and is bound to this object when it is built. Every
   * getter, both creators and getGenericClient go through this one instance.
   */
  private final GenericClient<Customer> genClient = new GenericClient<Customer>(this);

  public Customer() {
  }

  /**
   * Only stores the JSON in genClient; no field is read here, because each getter extracts its own
   * field through CacheKey.
   */
  public Customer(JSONObject jsonObject) {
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

  public String getFirstName() {
    return (String) genClient.cacheGet(CacheKey.firstName);
  }

  public String getLastName() {
    return (String) genClient.cacheGet(CacheKey.lastName);
  }

  public Boolean getMarketingAllowed() {
    return (Boolean) genClient.cacheGet(CacheKey.marketingAllowed);
  }

  /**
   * Orders are kept as Reference records, while the other lists hold full nested types such as
   * EmailAddress or Card.
   */
  public List<Reference> getOrders() {
    return (List<Reference>) genClient.cacheGet(CacheKey.orders);
  }

  public List<EmailAddress> getEmailAddresses() {
    return (List<EmailAddress>) genClient.cacheGet(CacheKey.emailAddresses);
  }

  public List<PhoneNumber> getPhoneNumbers() {
    return (List<PhoneNumber>) genClient.cacheGet(CacheKey.phoneNumbers);
  }

  public List<Address> getAddresses() {
    return (List<Address>) genClient.cacheGet(CacheKey.addresses);
  }

  public List<Card> getCards() {
    return (List<Card>) genClient.cacheGet(CacheKey.cards);
  }

  @Override
  public void validate() {
  }

  /**
   * Maps each getter to a JSON field of the same name. Scalars are extracted with extractOther and
   * a target class. Lists are extracted with extractListRecord and the element type's
   * JSON_CREATOR, so changing a field's element type means changing both the getter's cast and the
   * creator named here.
   */
  private enum CacheKey implements ValueExtractorEnum<Customer> {
    id {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    firstName {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractOther("firstName", String.class);
      }
    },
    lastName {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractOther("lastName", String.class);
      }
    },
    marketingAllowed {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractOther("marketingAllowed", Boolean.class);
      }
    },
    orders {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractListRecord("orders", Reference.JSON_CREATOR);
      }
    },
    emailAddresses {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractListRecord("emailAddresses", EmailAddress.JSON_CREATOR);
      }
    },
    phoneNumbers {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractListRecord("phoneNumbers", PhoneNumber.JSON_CREATOR);
      }
    },
    addresses {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractListRecord("addresses", Address.JSON_CREATOR);
      }
    },
    cards {
      public Object extractValue(Customer owner) {
        return owner.genClient.extractListRecord("cards", Card.JSON_CREATOR);
      }
    };
  }

  /**
   * Parcel reads are positional: the JSON wrapper, then a bundle read with this class's class
   * loader, then the change-log bundle. This order must match the order the writer used, or later
   * fields are read from the wrong bytes.
   */
  public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
    @Override
    public Customer createFromParcel(Parcel in) {
      // Rebuilds the customer from the JSON carried first in the parcel; the two bundles that
      // follow are attached to it afterwards.
      Customer obj = new Customer(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Customer[] newArray(int size) {
      return new Customer[size];
    }
  };

  /**
   * Lets JSON-backed records build Customer elements the same way this class builds its own lists,
   * as CacheKey.emailAddresses does with EmailAddress.JSON_CREATOR.
   */
  public static final JSONifiable.Creator<Customer> JSON_CREATOR = new JSONifiable.Creator<Customer>() {
    @Override
    public Customer create(JSONObject jsonObject) {
      return new Customer(jsonObject);
    }
  };
}
