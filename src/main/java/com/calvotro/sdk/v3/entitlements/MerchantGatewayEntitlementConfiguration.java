/*
 * Holds the merchant's setup of one gateway entitlement through a GenericClient: each getter reads
 * what its CacheKey extractor takes from the JSON key of the same name, and each setter hands a
 * new value to the client under that key. Values take three routes: strings, integers and longs go
 * through extractOther with their Java type, MccSource and DefaultMid go through extractEnum, and
 * the link to the entitlement goes through extractRecord as a Reference. Objects come from a
 * JSONObject, from JSON text, from a Parcel through CREATOR, or through JSON_CREATOR.
 */
package com.calvotro.sdk.v3.entitlements;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How an entitlement is set up for the merchant: its MID, MCC and where the MCC came from.
 */
public class MerchantGatewayEntitlementConfiguration extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public MerchantGatewayEntitlementConfiguration setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  /**
   * A Reference comes back, not a MerchantGatewayEntitlement, so the entitlement's own fields such
   * as its name or plan codes are not read through this object.
   */
  public Reference getMerchantGatewayEntitlement() {
    return (Reference) genClient.cacheGet(CacheKey.merchantGatewayEntitlement);
  }

  public MerchantGatewayEntitlementConfiguration setMerchantGatewayEntitlement(Reference merchantGatewayEntitlement) {
    // The link is stored with setRecord, not setOther like every other setter here, matching the
    // extractRecord read of the same key.
    return genClient.setRecord(merchantGatewayEntitlement, CacheKey.merchantGatewayEntitlement);
  }

  public String getMid() {
    return (String) genClient.cacheGet(CacheKey.mid);
  }

  public MerchantGatewayEntitlementConfiguration setMid(String mid) {
    return genClient.setOther(mid, CacheKey.mid);
  }

  public Integer getMcc() {
    return (Integer) genClient.cacheGet(CacheKey.mcc);
  }

  public MerchantGatewayEntitlementConfiguration setMcc(Integer mcc) {
    return genClient.setOther(mcc, CacheKey.mcc);
  }

  /**
   * The origin of the MCC, GATEWAY or USER, is kept apart from the code itself, so changing one
   * does not change the other.
   */
  public MccSource getMccSource() {
    return (MccSource) genClient.cacheGet(CacheKey.mccSource);
  }

  public MerchantGatewayEntitlementConfiguration setMccSource(MccSource mccSource) {
    return genClient.setOther(mccSource, CacheKey.mccSource);
  }

  public Integer getAcceleration() {
    return (Integer) genClient.cacheGet(CacheKey.acceleration);
  }

  public MerchantGatewayEntitlementConfiguration setAcceleration(Integer acceleration) {
    return genClient.setOther(acceleration, CacheKey.acceleration);
  }

  /**
   * defaultMid is one of YES_ASK, YES_USE or NO, read with extractEnum like mccSource.
   */
  public DefaultMid getDefaultMid() {
    return (DefaultMid) genClient.cacheGet(CacheKey.defaultMid);
  }

  public MerchantGatewayEntitlementConfiguration setDefaultMid(DefaultMid defaultMid) {
    return genClient.setOther(defaultMid, CacheKey.defaultMid);
  }

  public Long getLastBoardedTime() {
    return (Long) genClient.cacheGet(CacheKey.lastBoardedTime);
  }

  public MerchantGatewayEntitlementConfiguration setLastBoardedTime(Long lastBoardedTime) {
    return genClient.setOther(lastBoardedTime, CacheKey.lastBoardedTime);
  }

  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public MerchantGatewayEntitlementConfiguration setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public MerchantGatewayEntitlementConfiguration setModifiedTime(Long modifiedTime) {
    return genClient.setOther(modifiedTime, CacheKey.modifiedTime);
  }

  public Long getDeletedTime() {
    return (Long) genClient.cacheGet(CacheKey.deletedTime);
  }

  public MerchantGatewayEntitlementConfiguration setDeletedTime(Long deletedTime) {
    return genClient.setOther(deletedTime, CacheKey.deletedTime);
  }

  public MerchantGatewayEntitlementConfiguration() {
  }

  public MerchantGatewayEntitlementConfiguration(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public MerchantGatewayEntitlementConfiguration(String json) {
    this();
    // For example, text that is a bare string or an array makes new JSONObject throw
    // JSONException, which the caller receives wrapped in IllegalArgumentException with it as the
    // cause.
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run before any constructor body, so genClient exists when both constructors
   * call setJsonObject, even though the field is declared below them.
   */
  private GenericClient<MerchantGatewayEntitlementConfiguration> genClient = new GenericClient<MerchantGatewayEntitlementConfiguration>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<MerchantGatewayEntitlementConfiguration> {
    id {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    merchantGatewayEntitlement {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        // Reference.JSON_CREATOR builds the linked object from the nested JSON object under
        // merchantGatewayEntitlement.
        return obj.genClient.extractRecord("merchantGatewayEntitlement", Reference.JSON_CREATOR);
      }
    },
    mid {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("mid", String.class);
      }
    },
    mcc {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("mcc", Integer.class);
      }
    },
    mccSource {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        // extractEnum turns the stored value into an MccSource constant, the type that
        // getMccSource casts to.
        return obj.genClient.extractEnum("mccSource", MccSource.class);
      }
    },
    acceleration {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("acceleration", Integer.class);
      }
    },
    defaultMid {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractEnum("defaultMid", DefaultMid.class);
      }
    },
    lastBoardedTime {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("lastBoardedTime", Long.class);
      }
    },
    createdTime {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    modifiedTime {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    deletedTime {
      public Object extractValue(MerchantGatewayEntitlementConfiguration obj) {
        return obj.genClient.extractOther("deletedTime", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<MerchantGatewayEntitlementConfiguration> CREATOR = new Parcelable.Creator<MerchantGatewayEntitlementConfiguration>() {
    public MerchantGatewayEntitlementConfiguration createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      MerchantGatewayEntitlementConfiguration obj = new MerchantGatewayEntitlementConfiguration(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle gets the creator's class loader so any app classes inside it can be resolved;
      // the change log is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public MerchantGatewayEntitlementConfiguration[] newArray(int size) {
      return new MerchantGatewayEntitlementConfiguration[size];
    }
  };

  public static final JSONifiable.Creator<MerchantGatewayEntitlementConfiguration> JSON_CREATOR = new JSONifiable.Creator<MerchantGatewayEntitlementConfiguration>() {
    public MerchantGatewayEntitlementConfiguration create(JSONObject jsonObject) {
      return new MerchantGatewayEntitlementConfiguration(jsonObject);
    }
  };

  /**
   * No field is checked, so a configuration without a MID, an MCC or an entitlement link passes.
   */
  @Override
  public void validate() {
  }
}
