/*
 * Holds one gateway entitlement through a GenericClient: each getter reads the value that its
 * CacheKey extractor takes from the JSON key of the same name, and each setter hands a new value
 * to the client under that key. Scalar fields go through extractOther with their Java type, while
 * planCodes goes through extractListRecord, which builds each element with
 * EntitlementPlanCode.JSON_CREATOR. Entitlements.parseEntitlements builds these objects from its
 * elements array with the JSONObject constructor and keys the result by getName. The String
 * constructor and CREATOR give the same kind of object from JSON text or from a Parcel.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entitlement of the merchant's gateway (a card brand or a feature such as MANUAL ENTRY), with the plan codes it holds for.
 */
public class MerchantGatewayEntitlement extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public MerchantGatewayEntitlement setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  /**
   * parseEntitlements uses this value as its map key and skips an entitlement whose name is null,
   * so when two entitlements are named VISA, only the later one is kept.
   */
  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public MerchantGatewayEntitlement setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getServiceEntitlementNumber() {
    return (String) genClient.cacheGet(CacheKey.serviceEntitlementNumber);
  }

  public MerchantGatewayEntitlement setServiceEntitlementNumber(String serviceEntitlementNumber) {
    return genClient.setOther(serviceEntitlementNumber, CacheKey.serviceEntitlementNumber);
  }

  public String getServiceType() {
    return (String) genClient.cacheGet(CacheKey.serviceType);
  }

  public MerchantGatewayEntitlement setServiceType(String serviceType) {
    return genClient.setOther(serviceType, CacheKey.serviceType);
  }

  public String getAlphaId() {
    return (String) genClient.cacheGet(CacheKey.alphaId);
  }

  public MerchantGatewayEntitlement setAlphaId(String alphaId) {
    return genClient.setOther(alphaId, CacheKey.alphaId);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public MerchantGatewayEntitlement setModifiedTime(Long modifiedTime) {
    return genClient.setOther(modifiedTime, CacheKey.modifiedTime);
  }

  public Long getDeletedTime() {
    return (Long) genClient.cacheGet(CacheKey.deletedTime);
  }

  public MerchantGatewayEntitlement setDeletedTime(Long deletedTime) {
    return genClient.setOther(deletedTime, CacheKey.deletedTime);
  }

  public List<EntitlementPlanCode> getPlanCodes() {
    // The cast is unchecked because the cache hands back Object; the element type rests on the
    // planCodes extractor, and no setter in this class puts any other list under that key.
    return (List<EntitlementPlanCode>) genClient.cacheGet(CacheKey.planCodes);
  }

  public MerchantGatewayEntitlement() {
  }

  public MerchantGatewayEntitlement(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public MerchantGatewayEntitlement(String json) {
    this();
    // For example, the text [] is a JSON array, not an object, so the JSONObject constructor
    // throws and the caller gets IllegalArgumentException with that JSONException as its cause.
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
  private GenericClient<MerchantGatewayEntitlement> genClient = new GenericClient<MerchantGatewayEntitlement>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<MerchantGatewayEntitlement> {
    id {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    serviceEntitlementNumber {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        return obj.genClient.extractOther("serviceEntitlementNumber", String.class);
      }
    },
    serviceType {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        return obj.genClient.extractOther("serviceType", String.class);
      }
    },
    alphaId {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        return obj.genClient.extractOther("alphaId", String.class);
      }
    },
    modifiedTime {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    deletedTime {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        return obj.genClient.extractOther("deletedTime", Long.class);
      }
    },
    planCodes {
      public Object extractValue(MerchantGatewayEntitlement obj) {
        // A JSON array under planCodes becomes a list of EntitlementPlanCode, each built from one
        // element object by its JSON_CREATOR.
        return obj.genClient.extractListRecord("planCodes", EntitlementPlanCode.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<MerchantGatewayEntitlement> CREATOR = new Parcelable.Creator<MerchantGatewayEntitlement>() {
    public MerchantGatewayEntitlement createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      MerchantGatewayEntitlement obj = new MerchantGatewayEntitlement(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle gets the creator's class loader so any app classes inside it can be resolved;
      // the change log is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public MerchantGatewayEntitlement[] newArray(int size) {
      return new MerchantGatewayEntitlement[size];
    }
  };

  public static final JSONifiable.Creator<MerchantGatewayEntitlement> JSON_CREATOR = new JSONifiable.Creator<MerchantGatewayEntitlement>() {
    public MerchantGatewayEntitlement create(JSONObject jsonObject) {
      return new MerchantGatewayEntitlement(jsonObject);
    }
  };

  /**
   * No field is checked, so an entitlement with no name passes here, though parseEntitlements
   * drops it.
   */
  @Override
  public void validate() {
  }
}
