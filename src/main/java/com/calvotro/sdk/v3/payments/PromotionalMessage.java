/*
 * Carries one message along with flags saying where it should appear: merchant receipt, customer
 * receipt or display. Its four fields live in a shared GenericClient; getters read them through a
 * CacheKey, and setters write them back through the same client. Instances come from the
 * no-argument constructor, from a JSONObject or JSON_CREATOR, or from a Parcel through CREATOR.
 * validate checks nothing.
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
 * A message the processor asks to print or show with a transaction.
 */
public class PromotionalMessage extends GenericParcelable implements JSONifiable, Validator {

  public String getMessage() {
    return (String) genClient.cacheGet(CacheKey.message);
  }

  /**
   * Each setter returns the client's result typed as PromotionalMessage, so several fields can be
   * set in one chained call.
   */
  public PromotionalMessage setMessage(String message) {
    return genClient.setOther(message, CacheKey.message);
  }

  /**
   * The three flags are boxed Booleans; assigning the result to a boolean throws
   * NullPointerException when the value is null, so compare with Boolean.TRUE instead.
   */
  public Boolean getShowOnMerchantReceipt() {
    return (Boolean) genClient.cacheGet(CacheKey.showOnMerchantReceipt);
  }

  public PromotionalMessage setShowOnMerchantReceipt(Boolean showOnMerchantReceipt) {
    return genClient.setOther(showOnMerchantReceipt, CacheKey.showOnMerchantReceipt);
  }

  public Boolean getShowOnCustomerReceipt() {
    return (Boolean) genClient.cacheGet(CacheKey.showOnCustomerReceipt);
  }

  public PromotionalMessage setShowOnCustomerReceipt(Boolean showOnCustomerReceipt) {
    return genClient.setOther(showOnCustomerReceipt, CacheKey.showOnCustomerReceipt);
  }

  public Boolean getShowOnDisplay() {
    return (Boolean) genClient.cacheGet(CacheKey.showOnDisplay);
  }

  public PromotionalMessage setShowOnDisplay(Boolean showOnDisplay) {
    return genClient.setOther(showOnDisplay, CacheKey.showOnDisplay);
  }

  public PromotionalMessage() {
  }

  /**
   * genClient is initialized before this body runs even though it is declared further down, so the
   * JSON can be handed over at once.
   */
  public PromotionalMessage(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Sole store of this object's field values, reached by accessors, parcel code and getJSONObject
   * alike.
   */
  private GenericClient<PromotionalMessage> genClient = new GenericClient<PromotionalMessage>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PromotionalMessage> {
    /**
     * The string passed to extractOther is the JSON key; renaming the constant does not change the
     * key, so both must be kept in step by hand.
     */
    message {
      public Object extractValue(PromotionalMessage obj) {
        return obj.genClient.extractOther("message", String.class);
      }
    },
    showOnMerchantReceipt {
      public Object extractValue(PromotionalMessage obj) {
        return obj.genClient.extractOther("showOnMerchantReceipt", Boolean.class);
      }
    },
    showOnCustomerReceipt {
      public Object extractValue(PromotionalMessage obj) {
        return obj.genClient.extractOther("showOnCustomerReceipt", Boolean.class);
      }
    },
    showOnDisplay {
      public Object extractValue(PromotionalMessage obj) {
        return obj.genClient.extractOther("showOnDisplay", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PromotionalMessage> CREATOR = new Parcelable.Creator<PromotionalMessage>() {
    public PromotionalMessage createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PromotionalMessage obj = new PromotionalMessage(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The loader of the anonymous Creator class lets the bundle resolve any custom Parcelable
      // classes it contains; the change-log read that follows must stay second.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PromotionalMessage[] newArray(int size) {
      return new PromotionalMessage[size];
    }
  };

  public static final JSONifiable.Creator<PromotionalMessage> JSON_CREATOR = new JSONifiable.Creator<PromotionalMessage>() {
    public PromotionalMessage create(JSONObject jsonObject) {
      return new PromotionalMessage(jsonObject);
    }
  };

  /**
   * Every field is optional, so nothing is checked.
   */
  @Override
  public void validate() {
  }
}
