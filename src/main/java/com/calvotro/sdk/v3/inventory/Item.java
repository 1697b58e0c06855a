/*
 * Holds one inventory item as a JSON-backed record whose fields are read and written through a
 * GenericClient the item owns. Getters look up a CacheKey in the client's cache and cast the
 * result, and each CacheKey constant knows how to pull its field out of the JSON as a plain value,
 * an enum, a nested record or a list of records. Setters hand the value and its key to the client
 * and return an Item, so calls can be chained. An item can be rebuilt from a JSONObject, from a
 * Parcel through CREATOR, or through JSON_CREATOR when it is nested in other records.
 */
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

import java.util.List;

import org.json.JSONObject;

/**
 * An inventory item with its price, pricing type, tax rates, modifier groups, tags, categories and stock.
 */
public class Item extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    // The cast throws ClassCastException if the cached value is not a String, and CacheKey.id asks
    // the client for the id key as a String.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Item setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Item setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getAlternateName() {
    return (String) genClient.cacheGet(CacheKey.alternateName);
  }

  public Item setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, CacheKey.alternateName);
  }

  public String getCode() {
    return (String) genClient.cacheGet(CacheKey.code);
  }

  public Item setCode(String code) {
    return genClient.setOther(code, CacheKey.code);
  }

  public String getSku() {
    return (String) genClient.cacheGet(CacheKey.sku);
  }

  /**
   * Reports the key through cacheHasKey, which is a different test from the cacheValueIsNotNull
   * used for priceType below.
   */
  public boolean hasSku() {
    return genClient.cacheHasKey(CacheKey.sku);
  }

  public Item setSku(String sku) {
    return genClient.setOther(sku, CacheKey.sku);
  }

  /**
   * The price comes back as a boxed Long, so callers that unbox it to long must first rule out
   * null.
   */
  public Long getPrice() {
    return (Long) genClient.cacheGet(CacheKey.price);
  }

  public Item setPrice(Long price) {
    return genClient.setOther(price, CacheKey.price);
  }

  /**
   * The value is produced by CacheKey.priceType through extractEnum rather than the extractOther
   * used for plain fields.
   */
  public PriceType getPriceType() {
    return (PriceType) genClient.cacheGet(CacheKey.priceType);
  }

  public boolean isNotNullPriceType() {
    return genClient.cacheValueIsNotNull(CacheKey.priceType);
  }

  public Item setPriceType(PriceType priceType) {
    return genClient.setOther(priceType, CacheKey.priceType);
  }

  public Long getPriceWithoutVat() {
    return (Long) genClient.cacheGet(CacheKey.priceWithoutVat);
  }

  public Item setPriceWithoutVat(Long priceWithoutVat) {
    return genClient.setOther(priceWithoutVat, CacheKey.priceWithoutVat);
  }

  public String getUnitName() {
    return (String) genClient.cacheGet(CacheKey.unitName);
  }

  public Item setUnitName(String unitName) {
    return genClient.setOther(unitName, CacheKey.unitName);
  }

  public Long getCost() {
    return (Long) genClient.cacheGet(CacheKey.cost);
  }

  public Item setCost(Long cost) {
    return genClient.setOther(cost, CacheKey.cost);
  }

  public Boolean getDefaultTaxRates() {
    return (Boolean) genClient.cacheGet(CacheKey.defaultTaxRates);
  }

  public Item setDefaultTaxRates(Boolean defaultTaxRates) {
    return genClient.setOther(defaultTaxRates, CacheKey.defaultTaxRates);
  }

  public Boolean getIsRevenue() {
    return (Boolean) genClient.cacheGet(CacheKey.isRevenue);
  }

  public Item setIsRevenue(Boolean isRevenue) {
    return genClient.setOther(isRevenue, CacheKey.isRevenue);
  }

  public Boolean getHidden() {
    return (Boolean) genClient.cacheGet(CacheKey.hidden);
  }

  public Item setHidden(Boolean hidden) {
    return genClient.setOther(hidden, CacheKey.hidden);
  }

  public Reference getItemGroup() {
    return (Reference) genClient.cacheGet(CacheKey.itemGroup);
  }

  public boolean hasItemGroup() {
    return genClient.cacheHasKey(CacheKey.itemGroup);
  }

  /**
   * Goes through setRecord, the path for nested objects, while plain values use setOther and lists
   * use setArrayRecord.
   */
  public Item setItemGroup(Reference itemGroup) {
    return genClient.setRecord(itemGroup, CacheKey.itemGroup);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public Item setItemStock(ItemStock itemStock) {
    return genClient.setRecord(itemStock, CacheKey.itemStock);
  }

  /**
   * The cast is unchecked and does not look at element types, so a mismatch would only show up as
   * ClassCastException when an element is read.
   */
  public List<TaxRate> getTaxRates() {
    return (List<TaxRate>) genClient.cacheGet(CacheKey.taxRates);
  }

  public Item setTaxRates(List<TaxRate> taxRates) {
    return genClient.setArrayRecord(taxRates, CacheKey.taxRates);
  }

  public Item setModifierGroups(List<ModifierGroup> modifierGroups) {
    return genClient.setArrayRecord(modifierGroups, CacheKey.modifierGroups);
  }

  public Item setTags(List<Tag> tags) {
    return genClient.setArrayRecord(tags, CacheKey.tags);
  }

  public List<Category> getCategories() {
    return (List<Category>) genClient.cacheGet(CacheKey.categories);
  }

  public Item setCategories(List<Category> categories) {
    return genClient.setArrayRecord(categories, CacheKey.categories);
  }

  /**
   * Delegates to the client, which also owns the change log that CREATOR restores through
   * setChangeLog.
   */
  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  /**
   * By the time this body runs, genClient is already set by its field initializer, because
   * instance initializers run before constructor bodies wherever the field is declared.
   */
  public Item() {
  }

  /**
   * Calls this() first so the client exists, then hands the JSON to it.
   */
  public Item(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Because the client is typed to Item, the setters that return its results can return Item.
   */
  private GenericClient<Item> genClient = new GenericClient<Item>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Item> {
    id {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    alternateName {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("alternateName", String.class);
      }
    },
    code {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("code", String.class);
      }
    },
    sku {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("sku", String.class);
      }
    },
    price {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("price", Long.class);
      }
    },
    /**
     * extractEnum turns the JSON value into a PriceType constant instead of returning the raw
     * value.
     */
    priceType {
      public Object extractValue(Item obj) {
        return obj.genClient.extractEnum("priceType", PriceType.class);
      }
    },
    priceWithoutVat {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("priceWithoutVat", Long.class);
      }
    },
    unitName {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("unitName", String.class);
      }
    },
    cost {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("cost", Long.class);
      }
    },
    defaultTaxRates {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("defaultTaxRates", Boolean.class);
      }
    },
    isRevenue {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("isRevenue", Boolean.class);
      }
    },
    hidden {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("hidden", Boolean.class);
      }
    },
    /**
     * extractRecord uses Reference.JSON_CREATOR to build a nested Reference from the itemGroup
     * object.
     */
    itemGroup {
      public Object extractValue(Item obj) {
        return obj.genClient.extractRecord("itemGroup", Reference.JSON_CREATOR);
      }
    },
    modifiedTime {
      public Object extractValue(Item obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    itemStock {
      public Object extractValue(Item obj) {
        return obj.genClient.extractRecord("itemStock", ItemStock.JSON_CREATOR);
      }
    },
    /**
     * extractListRecord applies TaxRate.JSON_CREATOR to build each element of the list.
     */
    taxRates {
      public Object extractValue(Item obj) {
        return obj.genClient.extractListRecord("taxRates", TaxRate.JSON_CREATOR);
      }
    },
    modifierGroups {
      public Object extractValue(Item obj) {
        return obj.genClient.extractListRecord("modifierGroups", ModifierGroup.JSON_CREATOR);
      }
    },
    tags {
      public Object extractValue(Item obj) {
        return obj.genClient.extractListRecord("tags", Tag.JSON_CREATOR);
      }
    },
    categories {
      public Object extractValue(Item obj) {
        return obj.genClient.extractListRecord("categories", Category.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // Returns the client's JSONObject, the same type that the JSONObject constructor and
    // JSON_CREATOR accept.
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
    public Item createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Item obj = new Item(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Passes this creator's class loader so classes stored in the bundle can be resolved while
      // it is unmarshalled.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    // Parcelable.Creator requires this for typed arrays, and its elements start out null.
    public Item[] newArray(int size) {
      return new Item[size];
    }
  };

  public static final JSONifiable.Creator<Item> JSON_CREATOR = new JSONifiable.Creator<Item>() {
    // Lets other records build a nested Item from JSON, the same way this class passes creators to
    // extractRecord and extractListRecord.
    public Item create(JSONObject jsonObject) {
      return new Item(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
