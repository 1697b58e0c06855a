/*
 * Wraps one tax rule record of the sync in a JSON object kept by a GenericClient. Each getter asks
 * genClient for its field by CacheKey constant. That constant's extractValue reads the JSON key of
 * the same name, either as a plain typed value or, for orderType, as a Reference built by
 * Reference.JSON_CREATOR. Instances come from a JSONObject, from Jackson's map, or from a Parcel
 * through CREATOR, which reads the three parts in a fixed order.
 */
package com.calvotro.sdk.v3.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

import org.json.JSONObject;

/**
 * A tax rule of the item sync: the tax rates an order type charges for the rule's items.
 */
public class SyncTaxRule extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  /**
   * Returns the order type as a Reference record, not as an id string.
   */
  public Reference getOrderType() {
    return (Reference) genClient.cacheGet(CacheKey.orderType);
  }

  /**
   * The value is a boxed Long, so a null passes through the cast.
   */
  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  /**
   * Only reports whether deletedTime holds a value; no getter in this class returns the time
   * itself.
   */
  public boolean isNotNullDeletedTime() {
    return genClient.cacheValueIsNotNull(CacheKey.deletedTime);
  }

  public SyncTaxRule() {
  }

  public SyncTaxRule(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** Jackson reads this model from its JSON object, as in a server response body. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  private SyncTaxRule(Map<String, Object> json) {
    // new JSONObject(Map) copies Jackson's map of the whole object, so this path ends in the same
    // setJsonObject call as the public constructor.
    this(new JSONObject(json));
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run before the constructor bodies, so genClient is ready when
   * SyncTaxRule(JSONObject) uses it, despite being declared lower.
   */
  private GenericClient<SyncTaxRule> genClient = new GenericClient<SyncTaxRule>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<SyncTaxRule> {
    id {
      public Object extractValue(SyncTaxRule obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(SyncTaxRule obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    orderType {
      public Object extractValue(SyncTaxRule obj) {
        // A nested object is turned into a Reference through its JSON_CREATOR; the other keys are
        // read with extractOther and a target class.
        return obj.genClient.extractRecord("orderType", Reference.JSON_CREATOR);
      }
    },
    createdTime {
      public Object extractValue(SyncTaxRule obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    modifiedTime {
      public Object extractValue(SyncTaxRule obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    deletedTime {
      public Object extractValue(SyncTaxRule obj) {
        return obj.genClient.extractOther("deletedTime", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<SyncTaxRule> CREATOR = new Parcelable.Creator<SyncTaxRule>() {
    public SyncTaxRule createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      SyncTaxRule obj = new SyncTaxRule(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous creator's class, and its loader resolves the bundle's values.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public SyncTaxRule[] newArray(int size) {
      return new SyncTaxRule[size];
    }
  };

  public static final JSONifiable.Creator<SyncTaxRule> JSON_CREATOR = new JSONifiable.Creator<SyncTaxRule>() {
    public SyncTaxRule create(JSONObject jsonObject) {
      return new SyncTaxRule(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
