package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONObject;

/**
 * The stock of an item: its quantity on hand.
 */
public class ItemStock extends GenericParcelable implements JSONifiable, Validator {

  public Reference getItem() {
    return (Reference) genClient.cacheGet(CacheKey.item);
  }

  public ItemStock setItem(Reference item) {
    return genClient.setRecord(item, CacheKey.item);
  }

  public Double getQuantity() {
    return (Double) genClient.cacheGet(CacheKey.quantity);
  }

  public ItemStock setQuantity(Double quantity) {
    return genClient.setOther(quantity, CacheKey.quantity);
  }

  public ItemStock() {
  }

  public ItemStock(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<ItemStock> genClient = new GenericClient<ItemStock>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<ItemStock> {
    item {
      public Object extractValue(ItemStock obj) {
        return obj.genClient.extractRecord("item", Reference.JSON_CREATOR);
      }
    },
    quantity {
      public Object extractValue(ItemStock obj) {
        return obj.genClient.extractOther("quantity", Double.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<ItemStock> CREATOR = new Parcelable.Creator<ItemStock>() {
    public ItemStock createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      ItemStock obj = new ItemStock(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public ItemStock[] newArray(int size) {
      return new ItemStock[size];
    }
  };

  public static final JSONifiable.Creator<ItemStock> JSON_CREATOR = new JSONifiable.Creator<ItemStock>() {
    public ItemStock create(JSONObject jsonObject) {
      return new ItemStock(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
