/*
 * Presents one order line as typed fields over a JSON object held by a per-instance GenericClient,
 * and lets it travel between Android components as a Parcelable. Every accessor passes a CacheKey
 * constant to that client. Getters cast what cacheGet returns. Setters call setOther for plain
 * values, setRecord for a single nested record and setArrayRecord for lists of records, and each
 * setter returns this object. Each CacheKey constant ties a field to its JSON key and to the class
 * or JSON_CREATOR used to read it. Besides the JSON, the client keeps a bundle and a change log,
 * which copyChanges, mergeChanges and resetChangeLog use and which the parcel creator sets from
 * the parcel.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.payments.LineItemPayment;

import java.util.List;

import org.json.JSONObject;

/**
 * A line of an order: the item, its price and unit quantity (in thousandths), its modifications,
 * discounts, tax rates and the payments towards it.
 */
public class LineItem extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Casts whatever genClient holds for id to String. A value of another type stored under that key
   * raises ClassCastException here, not in the setter.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * This check goes to cacheValueIsNotNull, while hasId goes to cacheHasKey. The two are separate
   * client checks, so pick the one that matches the question being asked of the field.
   */
  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  /**
   * Because each setter returns this object, calls can be chained, as in new
   * LineItem().setId(id).setName(name).setPrice(price).
   */
  public LineItem setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public Reference getItem() {
    return (Reference) genClient.cacheGet(CacheKey.item);
  }

  public boolean isNotNullItem() {
    return genClient.cacheValueIsNotNull(CacheKey.item);
  }

  /**
   * A nested record goes through setRecord rather than setOther. It is read back by CacheKey.item
   * with extractRecord and Reference.JSON_CREATOR.
   */
  public LineItem setItem(Reference item) {
    return genClient.setRecord(item, CacheKey.item);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public boolean isNotNullName() {
    return genClient.cacheValueIsNotNull(CacheKey.name);
  }

  public LineItem setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getAlternateName() {
    return (String) genClient.cacheGet(CacheKey.alternateName);
  }

  public boolean isNotNullAlternateName() {
    return genClient.cacheValueIsNotNull(CacheKey.alternateName);
  }

  public LineItem setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, CacheKey.alternateName);
  }

  /**
   * If the stored price is null, assigning the result to a primitive long unboxes it and throws
   * NullPointerException. Test hasPrice or compare with null first.
   */
  public Long getPrice() {
    return (Long) genClient.cacheGet(CacheKey.price);
  }

  public boolean hasPrice() {
    return genClient.cacheHasKey(CacheKey.price);
  }

  public LineItem setPrice(Long price) {
    return genClient.setOther(price, CacheKey.price);
  }

  /**
   * Per the class comment the quantity counts thousandths of a unit, so 1500 means one and a half
   * units and 1000 means exactly one. CacheKey.unitQty reads it as an Integer, which matches this
   * cast.
   */
  public Integer getUnitQty() {
    return (Integer) genClient.cacheGet(CacheKey.unitQty);
  }

  public LineItem setUnitQty(Integer unitQty) {
    return genClient.setOther(unitQty, CacheKey.unitQty);
  }

  public String getUnitName() {
    return (String) genClient.cacheGet(CacheKey.unitName);
  }

  public LineItem setUnitName(String unitName) {
    return genClient.setOther(unitName, CacheKey.unitName);
  }

  public String getItemCode() {
    return (String) genClient.cacheGet(CacheKey.itemCode);
  }

  public LineItem setItemCode(String itemCode) {
    return genClient.setOther(itemCode, CacheKey.itemCode);
  }

  public String getNote() {
    return (String) genClient.cacheGet(CacheKey.note);
  }

  public boolean isNotNullNote() {
    return genClient.cacheValueIsNotNull(CacheKey.note);
  }

  public boolean hasNote() {
    return genClient.cacheHasKey(CacheKey.note);
  }

  public LineItem setNote(String note) {
    return genClient.setOther(note, CacheKey.note);
  }

  /**
   * Goes through genClient.clear, a separate call from storing null with setNote.
   */
  public void clearNote() {
    genClient.clear(CacheKey.note);
  }

  public Boolean getPrinted() {
    return (Boolean) genClient.cacheGet(CacheKey.printed);
  }

  public boolean hasPrinted() {
    return genClient.cacheHasKey(CacheKey.printed);
  }

  public LineItem setPrinted(Boolean printed) {
    return genClient.setOther(printed, CacheKey.printed);
  }

  public Boolean getExchanged() {
    return (Boolean) genClient.cacheGet(CacheKey.exchanged);
  }

  public boolean isNotNullExchanged() {
    return genClient.cacheValueIsNotNull(CacheKey.exchanged);
  }

  public boolean hasExchanged() {
    return genClient.cacheHasKey(CacheKey.exchanged);
  }

  public LineItem setExchanged(Boolean exchanged) {
    return genClient.setOther(exchanged, CacheKey.exchanged);
  }

  public boolean hasExchangedLineItem() {
    return genClient.cacheHasKey(CacheKey.exchangedLineItem);
  }

  /**
   * Stored through setRecord like item. CacheKey.exchangedLineItem reads it with
   * Reference.JSON_CREATOR.
   */
  public LineItem setExchangedLineItem(Reference exchangedLineItem) {
    return genClient.setRecord(exchangedLineItem, CacheKey.exchangedLineItem);
  }

  public Boolean getRefunded() {
    return (Boolean) genClient.cacheGet(CacheKey.refunded);
  }

  public boolean isNotNullRefunded() {
    return genClient.cacheValueIsNotNull(CacheKey.refunded);
  }

  public boolean hasRefunded() {
    return genClient.cacheHasKey(CacheKey.refunded);
  }

  public LineItem setRefunded(Boolean refunded) {
    return genClient.setOther(refunded, CacheKey.refunded);
  }

  /**
   * Read like item, through the Reference creator named in CacheKey.refund.
   */
  public Reference getRefund() {
    return (Reference) genClient.cacheGet(CacheKey.refund);
  }

  public boolean hasRefund() {
    return genClient.cacheHasKey(CacheKey.refund);
  }

  public Boolean getIsRevenue() {
    return (Boolean) genClient.cacheGet(CacheKey.isRevenue);
  }

  public LineItem setIsRevenue(Boolean isRevenue) {
    return genClient.setOther(isRevenue, CacheKey.isRevenue);
  }

  public String getBinName() {
    return (String) genClient.cacheGet(CacheKey.binName);
  }

  public boolean hasBinName() {
    return genClient.cacheHasKey(CacheKey.binName);
  }

  public LineItem setBinName(String binName) {
    return genClient.setOther(binName, CacheKey.binName);
  }

  public String getUserData() {
    return (String) genClient.cacheGet(CacheKey.userData);
  }

  public boolean hasUserData() {
    return genClient.cacheHasKey(CacheKey.userData);
  }

  public LineItem setUserData(String userData) {
    return genClient.setOther(userData, CacheKey.userData);
  }

  /**
   * A Long like price, so the same unboxing caveat applies when assigning to a primitive.
   */
  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public boolean isNotNullCreatedTime() {
    return genClient.cacheValueIsNotNull(CacheKey.createdTime);
  }

  public boolean hasCreatedTime() {
    return genClient.cacheHasKey(CacheKey.createdTime);
  }

  public LineItem setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  public void clearCreatedTime() {
    genClient.clear(CacheKey.createdTime);
  }

  /**
   * The cast to List<Discount> is unchecked because generics are erased. An element of the wrong
   * type surfaces only when it is read as a Discount, not at this line.
   */
  public List<Discount> getDiscounts() {
    return (List<Discount>) genClient.cacheGet(CacheKey.discounts);
  }

  public boolean isNotNullDiscounts() {
    return genClient.cacheValueIsNotNull(CacheKey.discounts);
  }

  /**
   * The && short-circuits, so isEmpty runs only after isNotNullDiscounts has seen a non-null
   * value. A null list gives false instead of a NullPointerException, and an empty list also gives
   * false.
   */
  public boolean isNotEmptyDiscounts() {
    return isNotNullDiscounts() && !((List<Discount>) genClient.cacheGet(CacheKey.discounts)).isEmpty();
  }

  public boolean hasDiscounts() {
    return genClient.cacheHasKey(CacheKey.discounts);
  }

  /**
   * setArrayRecord is the list counterpart of setRecord. The list is read back by
   * extractListRecord with Discount.JSON_CREATOR.
   */
  public LineItem setDiscounts(List<Discount> discounts) {
    return genClient.setArrayRecord(discounts, CacheKey.discounts);
  }

  public void clearDiscounts() {
    genClient.clear(CacheKey.discounts);
  }

  public List<Modification> getModifications() {
    return (List<Modification>) genClient.cacheGet(CacheKey.modifications);
  }

  public boolean isNotNullModifications() {
    return genClient.cacheValueIsNotNull(CacheKey.modifications);
  }

  /**
   * Same null-then-empty test as isNotEmptyDiscounts, applied to the modifications list.
   */
  public boolean isNotEmptyModifications() {
    return isNotNullModifications() && !((List<Modification>) genClient.cacheGet(CacheKey.modifications)).isEmpty();
  }

  public boolean hasModifications() {
    return genClient.cacheHasKey(CacheKey.modifications);
  }

  public LineItem setModifications(List<Modification> modifications) {
    return genClient.setArrayRecord(modifications, CacheKey.modifications);
  }

  public void clearModifications() {
    genClient.clear(CacheKey.modifications);
  }

  public List<TaxRate> getTaxRates() {
    return (List<TaxRate>) genClient.cacheGet(CacheKey.taxRates);
  }

  public boolean isNotNullTaxRates() {
    return genClient.cacheValueIsNotNull(CacheKey.taxRates);
  }

  public boolean isNotEmptyTaxRates() {
    return isNotNullTaxRates() && !((List<TaxRate>) genClient.cacheGet(CacheKey.taxRates)).isEmpty();
  }

  public boolean hasTaxRates() {
    return genClient.cacheHasKey(CacheKey.taxRates);
  }

  public LineItem setTaxRates(List<TaxRate> taxRates) {
    return genClient.setArrayRecord(taxRates, CacheKey.taxRates);
  }

  /**
   * Payment records come from the payments package and are built with LineItemPayment.JSON_CREATOR
   * in CacheKey.payments.
   */
  public List<LineItemPayment> getPayments() {
    return (List<LineItemPayment>) genClient.cacheGet(CacheKey.payments);
  }

  public boolean isNotNullPayments() {
    return genClient.cacheValueIsNotNull(CacheKey.payments);
  }

  public boolean isNotEmptyPayments() {
    return isNotNullPayments() && !((List<LineItemPayment>) genClient.cacheGet(CacheKey.payments)).isEmpty();
  }

  public boolean hasPayments() {
    return genClient.cacheHasKey(CacheKey.payments);
  }

  public LineItem setPayments(List<LineItemPayment> payments) {
    return genClient.setArrayRecord(payments, CacheKey.payments);
  }

  /** A new LineItem that holds only the fields this one has changed since its change log was reset. */
  public LineItem copyChanges() {
    // The new object starts with no fields, so after the merge it carries only what this one
    // changed. The copy constructor, by contrast, copies every field.
    LineItem changes = new LineItem();
    changes.mergeChanges(this);
    return changes;
  }

  /** Takes over (deeply) the values of the fields src has changed, and logs them as changed here. */
  public void mergeChanges(LineItem src) {
    // Reaching src.genClient is allowed although the field is private, because access in Java is
    // per class, not per instance.
    genClient.mergeChanges(src.genClient);
  }

  /**
   * Per mergeChanges' comment, fields changed after this call are the ones a later copyChanges or
   * mergeChanges carries. For example, calling setName after a reset yields a copy holding just
   * name.
   */
  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  /** Data kept with this object that is no part of its JSON (it travels in parcels). */
  public android.os.Bundle getBundle() {
    return genClient.getBundle();
  }

  public LineItem() {
  }

  public LineItem(JSONObject jsonObject) {
    // When this() returns, genClient's field initializer has already run, so setJsonObject has a
    // client even though the field is declared further down.
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** A deep copy of src's fields. */
  public LineItem(LineItem src) {
    this();
    // Only the JSON is taken over; src's bundle and change log are not set on the copy.
    genClient.setJsonObject(JsonHelper.deepCopy(src.getJSONObject()));
  }

  @Override
  protected GenericClient getGenericClient() {
    // Hands the superclass this instance's client, which it cannot reach directly because
    // genClient is private.
    return genClient;
  }

  /**
   * The client is given this object, and the CacheKey bodies read back through obj.genClient, so
   * client and LineItem stay paired for the object's lifetime.
   */
  private GenericClient<LineItem> genClient = new GenericClient<LineItem>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<LineItem> {
    /**
     * Each constant overrides extractValue with its own body. Plain fields use extractOther with a
     * Class, single records use extractRecord with a creator, and lists use extractListRecord.
     */
    id {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    item {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractRecord("item", Reference.JSON_CREATOR);
      }
    },
    name {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    alternateName {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("alternateName", String.class);
      }
    },
    price {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("price", Long.class);
      }
    },
    /**
     * The Integer class named here must agree with the cast in getUnitQty; if the two differed,
     * the getter would throw ClassCastException.
     */
    unitQty {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("unitQty", Integer.class);
      }
    },
    unitName {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("unitName", String.class);
      }
    },
    itemCode {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("itemCode", String.class);
      }
    },
    note {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("note", String.class);
      }
    },
    printed {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("printed", Boolean.class);
      }
    },
    exchanged {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("exchanged", Boolean.class);
      }
    },
    exchangedLineItem {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractRecord("exchangedLineItem", Reference.JSON_CREATOR);
      }
    },
    refunded {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("refunded", Boolean.class);
      }
    },
    refund {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractRecord("refund", Reference.JSON_CREATOR);
      }
    },
    isRevenue {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("isRevenue", Boolean.class);
      }
    },
    binName {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("binName", String.class);
      }
    },
    userData {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("userData", String.class);
      }
    },
    createdTime {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    discounts {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractListRecord("discounts", Discount.JSON_CREATOR);
      }
    },
    modifications {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractListRecord("modifications", Modification.JSON_CREATOR);
      }
    },
    taxRates {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractListRecord("taxRates", TaxRate.JSON_CREATOR);
      }
    },
    payments {
      public Object extractValue(LineItem obj) {
        return obj.genClient.extractListRecord("payments", LineItemPayment.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // The copy constructor reads src's fields through this method before deep-copying them.
    return genClient.getJSONObject();
  }

  /**
   * Android's Parcelable contract requires a public static field named CREATOR to rebuild
   * instances from a Parcel.
   */
  public static final Parcelable.Creator<LineItem> CREATOR = new Parcelable.Creator<LineItem>() {
    public LineItem createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      LineItem obj = new LineItem(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Passing a class loader lets classes inside the bundle be unmarshalled. The change-log
      // bundle on the next line is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    // Required by Parcelable.Creator; it returns an array of the given size whose slots are all
    // null.
    public LineItem[] newArray(int size) {
      return new LineItem[size];
    }
  };

  /**
   * Lets code that holds only JSON build a LineItem, in the same way this class builds its nested
   * records with Reference.JSON_CREATOR or Discount.JSON_CREATOR.
   */
  public static final JSONifiable.Creator<LineItem> JSON_CREATOR = new JSONifiable.Creator<LineItem>() {
    public LineItem create(JSONObject jsonObject) {
      return new LineItem(jsonObject);
    }
  };

  /**
   * The body is empty, so validate accepts any state of this object and never throws.
   */
  @Override
  public void validate() {
  }
}
