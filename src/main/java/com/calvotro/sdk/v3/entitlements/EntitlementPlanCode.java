/*
 * Wraps one plan code string through a GenericClient: getCode reads the value that the single
 * CacheKey extractor takes from the JSON key code. With no setter in this class, the code comes
 * from the JSON handed to the constructor or to JSON_CREATOR, or from a Parcel through CREATOR.
 * MerchantGatewayEntitlement builds its plan code list through JSON_CREATOR.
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

import org.json.JSONObject;

/**
 * A plan code under which an entitlement is granted.
 */
public class EntitlementPlanCode extends GenericParcelable implements JSONifiable, Validator {

  public String getCode() {
    return (String) genClient.cacheGet(CacheKey.code);
  }

  public EntitlementPlanCode() {
  }

  public EntitlementPlanCode(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run before any constructor body, so genClient exists when the JSONObject
   * constructor calls setJsonObject, even though the field is declared below it.
   */
  private GenericClient<EntitlementPlanCode> genClient = new GenericClient<EntitlementPlanCode>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<EntitlementPlanCode> {
    code {
      public Object extractValue(EntitlementPlanCode obj) {
        return obj.genClient.extractOther("code", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<EntitlementPlanCode> CREATOR = new Parcelable.Creator<EntitlementPlanCode>() {
    public EntitlementPlanCode createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      EntitlementPlanCode obj = new EntitlementPlanCode(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle gets the creator's class loader so any app classes inside it can be resolved;
      // the change log is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public EntitlementPlanCode[] newArray(int size) {
      return new EntitlementPlanCode[size];
    }
  };

  public static final JSONifiable.Creator<EntitlementPlanCode> JSON_CREATOR = new JSONifiable.Creator<EntitlementPlanCode>() {
    public EntitlementPlanCode create(JSONObject jsonObject) {
      return new EntitlementPlanCode(jsonObject);
    }
  };

  /**
   * No field is checked, so a plan code with no code passes.
   */
  @Override
  public void validate() {
  }
}
