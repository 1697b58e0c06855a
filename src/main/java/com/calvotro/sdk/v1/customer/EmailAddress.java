/*
 * Wraps one email address record, held as a JSON object, behind typed getters and Parcelable
 * support in the same way Customer does. Customer builds its emailAddresses list from these
 * through JSON_CREATOR. Each getter passes a CacheKey constant to the shared GenericClient, and
 * the constant's extractValue names the JSON field to read as a String.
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

import org.json.JSONObject;

/**
 * A customer's email address (v1).
 */
public class EmailAddress extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<EmailAddress> genClient = new GenericClient<EmailAddress>(this);

  public EmailAddress() {
  }

  public EmailAddress(JSONObject jsonObject) {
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

  public String getEmailAddress() {
    return (String) genClient.cacheGet(CacheKey.emailAddress);
  }

  @Override
  public void validate() {
  }

  /**
   * Keys id and emailAddress, both extracted as String from the JSON field of the same name.
   */
  private enum CacheKey implements ValueExtractorEnum<EmailAddress> {
    id {
      public Object extractValue(EmailAddress owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    emailAddress {
      public Object extractValue(EmailAddress owner) {
        return owner.genClient.extractOther("emailAddress", String.class);
      }
    };
  }

  /**
   * Reads the JSON wrapper first, then the bundle with this class's class loader, then the
   * change-log bundle. Parcel reads are positional, so this order must match the writer's, as it
   * does in Customer.
   */
  public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
    @Override
    public EmailAddress createFromParcel(Parcel in) {
      EmailAddress obj = new EmailAddress(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public EmailAddress[] newArray(int size) {
      return new EmailAddress[size];
    }
  };

  public static final JSONifiable.Creator<EmailAddress> JSON_CREATOR = new JSONifiable.Creator<EmailAddress>() {
    @Override
    public EmailAddress create(JSONObject jsonObject) {
      return new EmailAddress(jsonObject);
    }
  };
}
