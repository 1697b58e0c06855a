/*
 * Holds transaction settings as a JSON object inside genClient. Each getter passes a CacheKey
 * constant to genClient, and that constant's extractValue reads the JSON key of the same name: an
 * enum for signatureEntryLocation and tipMode, a Long for signatureThreshold. Only the signature
 * threshold has a setter, so the entry location and tip mode arrive only through the JSON or
 * Parcel constructors. The Parcel creator rebuilds an instance from its JSON first and then
 * restores the bundle and change log into that same client.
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
 * Settings a transaction ran with: signature and tip entry, thresholds.
 */
public class TransactionSettings extends GenericParcelable implements JSONifiable, Validator {

  public DataEntryLocation getSignatureEntryLocation() {
    return (DataEntryLocation) genClient.cacheGet(CacheKey.signatureEntryLocation);
  }

  public boolean isNotNullSignatureEntryLocation() {
    return genClient.cacheValueIsNotNull(CacheKey.signatureEntryLocation);
  }

  /**
   * The cast to Long matches the Long.class that the signatureThreshold extractor asks for.
   */
  public Long getSignatureThreshold() {
    return (Long) genClient.cacheGet(CacheKey.signatureThreshold);
  }

  public boolean isNotNullSignatureThreshold() {
    return genClient.cacheValueIsNotNull(CacheKey.signatureThreshold);
  }

  /**
   * Asks genClient about the key itself through cacheHasKey, while isNotNullSignatureThreshold
   * asks about its value through cacheValueIsNotNull.
   */
  public boolean hasSignatureThreshold() {
    return genClient.cacheHasKey(CacheKey.signatureThreshold);
  }

  /**
   * Writes under CacheKey.signatureThreshold, the key that getSignatureThreshold reads, and
   * returns setOther's result typed as this class; no range or null check is made here.
   */
  public TransactionSettings setSignatureThreshold(Long signatureThreshold) {
    return genClient.setOther(signatureThreshold, CacheKey.signatureThreshold);
  }

  public TipMode getTipMode() {
    return (TipMode) genClient.cacheGet(CacheKey.tipMode);
  }

  public boolean isNotNullTipMode() {
    return genClient.cacheValueIsNotNull(CacheKey.tipMode);
  }

  public TransactionSettings() {
  }

  /**
   * this() runs first, so genClient's initializer has already run when setJsonObject is called.
   * Field initializers run after the superclass constructor and before any constructor body here.
   */
  public TransactionSettings(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * One client per instance, bound to this object; getters, the setter, the extractors,
   * getJSONObject and the Parcel creator all work on it.
   */
  private GenericClient<TransactionSettings> genClient = new GenericClient<TransactionSettings>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TransactionSettings> {
    signatureEntryLocation {
      public Object extractValue(TransactionSettings obj) {
        return obj.genClient.extractEnum("signatureEntryLocation", DataEntryLocation.class);
      }
    },
    signatureThreshold {
      public Object extractValue(TransactionSettings obj) {
        return obj.genClient.extractOther("signatureThreshold", Long.class);
      }
    },
    tipMode {
      public Object extractValue(TransactionSettings obj) {
        return obj.genClient.extractEnum("tipMode", TipMode.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<TransactionSettings> CREATOR = new Parcelable.Creator<TransactionSettings>() {
    public TransactionSettings createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TransactionSettings obj = new TransactionSettings(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads the bundle with the class loader of these classes, so Parcelable values inside it
      // can be unmarshalled later. The change log bundle is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public TransactionSettings[] newArray(int size) {
      return new TransactionSettings[size];
    }
  };

  /**
   * Builds an instance through the JSONObject constructor, for code that takes a
   * JSONifiable.Creator.
   */
  public static final JSONifiable.Creator<TransactionSettings> JSON_CREATOR = new JSONifiable.Creator<TransactionSettings>() {
    public TransactionSettings create(JSONObject jsonObject) {
      return new TransactionSettings(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
