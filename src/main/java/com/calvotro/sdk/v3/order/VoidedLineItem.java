/*
 * A GenericClient-backed record, built the same way as OrderType, holding a nested LineItem, a
 * reason string and a ClientEventType. The line item is written with setRecord and read back
 * through LineItem.JSON_CREATOR. The event type is written with setOther and read back with
 * extractEnum. Each JSON field thus comes back as its own Java type. Instances come from JSON,
 * from a parcel through CREATOR, or empty.
 */
package com.calvotro.sdk.v3.order;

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
 * A line item removed from an order, with the reason and the client event that removed it.
 */
public class VoidedLineItem extends GenericParcelable implements JSONifiable, Validator {

  public LineItem getLineItem() {
    return (LineItem) genClient.cacheGet(CacheKey.lineItem);
  }

  public VoidedLineItem setLineItem(LineItem lineItem) {
    // setRecord matches the extractRecord read in CacheKey.lineItem, so the value set here is what
    // getLineItem later returns.
    return genClient.setRecord(lineItem, CacheKey.lineItem);
  }

  public String getReason() {
    return (String) genClient.cacheGet(CacheKey.reason);
  }

  public VoidedLineItem setReason(String reason) {
    return genClient.setOther(reason, CacheKey.reason);
  }

  public VoidedLineItem setClientEventType(ClientEventType clientEventType) {
    // Written with setOther and read back through extractEnum in CacheKey.clientEventType.
    return genClient.setOther(clientEventType, CacheKey.clientEventType);
  }

  public VoidedLineItem() {
  }

  public VoidedLineItem(JSONObject jsonObject) {
    this();
    // The JSON object becomes the backing store that every getter reads from.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<VoidedLineItem> genClient = new GenericClient<VoidedLineItem>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<VoidedLineItem> {
    lineItem {
      public Object extractValue(VoidedLineItem obj) {
        // Rebuilds the nested LineItem from its own JSON through LineItem.JSON_CREATOR.
        return obj.genClient.extractRecord("lineItem", LineItem.JSON_CREATOR);
      }
    },
    reason {
      public Object extractValue(VoidedLineItem obj) {
        return obj.genClient.extractOther("reason", String.class);
      }
    },
    clientEventType {
      public Object extractValue(VoidedLineItem obj) {
        // extractEnum turns the stored value back into a ClientEventType constant.
        return obj.genClient.extractEnum("clientEventType", ClientEventType.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<VoidedLineItem> CREATOR = new Parcelable.Creator<VoidedLineItem>() {
    public VoidedLineItem createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      VoidedLineItem obj = new VoidedLineItem(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Read with the Creator class's loader so Parcelables inside the bundle can be rebuilt.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public VoidedLineItem[] newArray(int size) {
      return new VoidedLineItem[size];
    }
  };

  public static final JSONifiable.Creator<VoidedLineItem> JSON_CREATOR = new JSONifiable.Creator<VoidedLineItem>() {
    public VoidedLineItem create(JSONObject jsonObject) {
      return new VoidedLineItem(jsonObject);
    }
  };

  /**
   * Empty: no field is required for a VoidedLineItem to pass validation.
   */
  @Override
  public void validate() {
  }
}
