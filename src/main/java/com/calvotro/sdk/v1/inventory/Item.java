/*
 * Keeps an item's fields in a JSON object inside a GenericClient, which every getter and setter
 * reaches through a CacheKey constant. Each constant names its JSON field and how it is read.
 * Plain values use extractOther and priceType uses extractEnum into PriceType. The tax rate,
 * modifier group and category lists use extractListRecord with the JSON_CREATOR of TaxRate,
 * ModifierGroup and CategoryDescription, so nested JSON becomes typed records. Items come from
 * JSON, from the thirteen-value constructor, or from a parcel through CREATOR.
 */
package com.calvotro.sdk.v1.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;

import java.util.List;
import org.json.JSONObject;

/**
 * An inventory item (v1): price in cents, how it is priced, its tax rates, modifier groups and categories.
 */
public class Item extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Item> genClient = new GenericClient<Item>(this);

  public Item() {
  }

  public Item(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * count and sku are not among these parameters; set them afterwards with setCount and setSku.
   * The three lists go through setArrayOther and the rest through setOther, and resetChangeLog
   * runs only after all of them.
   */
  public Item(String id, String name, String alternateName, String code, Long price, PriceType priceType, Boolean taxable, Boolean defaultTaxRates, String unitName, Long priceWithoutVat, List<TaxRate> taxRates, List<ModifierGroup> modifierGroups, List<CategoryDescription> categories) {
    this();
    genClient.setOther(id, CacheKey.id);
    genClient.setOther(name, CacheKey.name);
    genClient.setOther(alternateName, CacheKey.alternateName);
    genClient.setOther(code, CacheKey.code);
    genClient.setOther(price, CacheKey.price);
    genClient.setOther(priceType, CacheKey.priceType);
    genClient.setOther(taxable, CacheKey.taxable);
    genClient.setOther(defaultTaxRates, CacheKey.defaultTaxRates);
    genClient.setOther(unitName, CacheKey.unitName);
    genClient.setOther(priceWithoutVat, CacheKey.priceWithoutVat);
    genClient.setArrayOther(taxRates, CacheKey.taxRates);
    genClient.setArrayOther(modifierGroups, CacheKey.modifierGroups);
    genClient.setArrayOther(categories, CacheKey.categories);
    genClient.resetChangeLog();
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

  /**
   * Returns what setOther gives back, typed as Item.
   */
  public Item setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public String getAlternateName() {
    return (String) genClient.cacheGet(CacheKey.alternateName);
  }

  /**
   * Asks genClient whether the alternateName value is non-null, a different call from the
   * cacheHasKey that hasSku uses.
   */
  public boolean isNotNullAlternateName() {
    return genClient.cacheValueIsNotNull(CacheKey.alternateName);
  }

  public String getCode() {
    return (String) genClient.cacheGet(CacheKey.code);
  }

  /**
   * In cents per the class comment, so 1999 stands for 19.99. The stored value comes back
   * unchanged for every PriceType; no per-unit arithmetic happens here.
   */
  public Long getPrice() {
    return (Long) genClient.cacheGet(CacheKey.price);
  }

  public PriceType getPriceType() {
    return (PriceType) genClient.cacheGet(CacheKey.priceType);
  }

  public Boolean getTaxable() {
    return (Boolean) genClient.cacheGet(CacheKey.taxable);
  }

  public Boolean getDefaultTaxRates() {
    return (Boolean) genClient.cacheGet(CacheKey.defaultTaxRates);
  }

  public String getUnitName() {
    return (String) genClient.cacheGet(CacheKey.unitName);
  }

  /**
   * A field of its own; nothing here derives it from price or from the tax rates.
   */
  public Long getPriceWithoutVat() {
    return (Long) genClient.cacheGet(CacheKey.priceWithoutVat);
  }

  /**
   * Elements are TaxRate records built by TaxRate.JSON_CREATOR.
   */
  public List<TaxRate> getTaxRates() {
    return (List<TaxRate>) genClient.cacheGet(CacheKey.taxRates);
  }

  public List<ModifierGroup> getModifierGroups() {
    return (List<ModifierGroup>) genClient.cacheGet(CacheKey.modifierGroups);
  }

  public List<CategoryDescription> getCategories() {
    return (List<CategoryDescription>) genClient.cacheGet(CacheKey.categories);
  }

  public Long getCount() {
    return (Long) genClient.cacheGet(CacheKey.count);
  }

  public Item setCount(Long count) {
    return genClient.setOther(count, CacheKey.count);
  }

  public String getSku() {
    return (String) genClient.cacheGet(CacheKey.sku);
  }

  /**
   * Uses cacheHasKey, so it asks about the key rather than about a non-null value.
   */
  public boolean hasSku() {
    return genClient.cacheHasKey(CacheKey.sku);
  }

  public Item setSku(String sku) {
    return genClient.setOther(sku, CacheKey.sku);
  }

  @Override
  public void validate() {
    genClient.validateNull(getName(), "name");
    // price and priceType are checked along with name, because the constructor accepts null for
    // both.
    genClient.validateNull(getPrice(), "price");
    genClient.validateNull(getPriceType(), "priceType");
  }

  private enum CacheKey implements ValueExtractorEnum<Item> {
    id {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    alternateName {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("alternateName", String.class);
      }
    },
    code {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("code", String.class);
      }
    },
    price {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("price", Long.class);
      }
    },
    priceType {
      public Object extractValue(Item owner) {
        // Read with extractEnum into PriceType rather than extractOther, unlike the other
        // single-value fields.
        return owner.genClient.extractEnum("priceType", PriceType.class);
      }
    },
    taxable {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("taxable", Boolean.class);
      }
    },
    defaultTaxRates {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("defaultTaxRates", Boolean.class);
      }
    },
    unitName {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("unitName", String.class);
      }
    },
    priceWithoutVat {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("priceWithoutVat", Long.class);
      }
    },
    taxRates {
      public Object extractValue(Item owner) {
        return owner.genClient.extractListRecord("taxRates", TaxRate.JSON_CREATOR);
      }
    },
    modifierGroups {
      public Object extractValue(Item owner) {
        return owner.genClient.extractListRecord("modifierGroups", ModifierGroup.JSON_CREATOR);
      }
    },
    categories {
      public Object extractValue(Item owner) {
        return owner.genClient.extractListRecord("categories", CategoryDescription.JSON_CREATOR);
      }
    },
    count {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("count", Long.class);
      }
    },
    sku {
      public Object extractValue(Item owner) {
        return owner.genClient.extractOther("sku", String.class);
      }
    };
  }

  public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
    @Override
    public Item createFromParcel(Parcel in) {
      // Reads the wrapped JSON, then the field bundle with this class's loader, then the change
      // log bundle. That sequence must hold for the Parcel to line up.
      Item obj = new Item(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Item[] newArray(int size) {
      return new Item[size];
    }
  };

  public static final JSONifiable.Creator<Item> JSON_CREATOR = new JSONifiable.Creator<Item>() {
    @Override
    public Item create(JSONObject jsonObject) {
      return new Item(jsonObject);
    }
  };
}
