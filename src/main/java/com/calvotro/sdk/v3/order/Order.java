/*
 * Models an order as JSON held by a GenericClient. Every accessor passes a CacheKey constant to
 * genClient, and that constant's extractValue names the JSON key and how to read it: plain values
 * with extractOther, nested objects with extractRecord, lists of objects with extractListRecord,
 * and payType with extractEnum. Setters write through genClient with the matching setOther,
 * setRecord or setArrayRecord, and the clear methods remove a field. genClient also keeps a change
 * log: copyChanges and mergeChanges move only the changed fields between orders, and
 * resetChangeLog starts a fresh log.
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
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order: its line items, discounts, payments, refunds, credits, voids and pre-auths, and the
 * state the order service keeps on it.
 */
public class Order extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  /**
   * Asks only whether the id key is in the cache; isNotNullId also requires a non-null value.
   */
  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public Order setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getCurrency() {
    return (String) genClient.cacheGet(CacheKey.currency);
  }

  public boolean isNotNullCurrency() {
    return genClient.cacheValueIsNotNull(CacheKey.currency);
  }

  public boolean hasCurrency() {
    return genClient.cacheHasKey(CacheKey.currency);
  }

  public Order setCurrency(String currency) {
    return genClient.setOther(currency, CacheKey.currency);
  }

  /**
   * Customers can only be read or cleared here; they are parsed as Customer records through
   * Customer.JSON_CREATOR.
   */
  public List<Customer> getCustomers() {
    return (List<Customer>) genClient.cacheGet(CacheKey.customers);
  }

  public boolean isNotEmptyCustomers() {
    // Checks for null first, so isEmpty is never called on a missing list; an order without
    // customers gives false.
    return genClient.cacheValueIsNotNull(CacheKey.customers) && !((List<Customer>) genClient.cacheGet(CacheKey.customers)).isEmpty();
  }

  public void clearCustomers() {
    genClient.clear(CacheKey.customers);
  }

  public Reference getEmployee() {
    return (Reference) genClient.cacheGet(CacheKey.employee);
  }

  public boolean isNotNullEmployee() {
    return genClient.cacheValueIsNotNull(CacheKey.employee);
  }

  public boolean hasEmployee() {
    return genClient.cacheHasKey(CacheKey.employee);
  }

  /**
   * Stores the nested Reference with setRecord, and CacheKey.employee reads it back with
   * Reference.JSON_CREATOR.
   */
  public Order setEmployee(Reference employee) {
    return genClient.setRecord(employee, CacheKey.employee);
  }

  /**
   * Boxed, so it can be null; check isNotNullTotal before unboxing to a long.
   */
  public Long getTotal() {
    return (Long) genClient.cacheGet(CacheKey.total);
  }

  public boolean isNotNullTotal() {
    return genClient.cacheValueIsNotNull(CacheKey.total);
  }

  public boolean hasTotal() {
    return genClient.cacheHasKey(CacheKey.total);
  }

  public Order setTotal(Long total) {
    return genClient.setOther(total, CacheKey.total);
  }

  public String getTitle() {
    return (String) genClient.cacheGet(CacheKey.title);
  }

  public boolean isNotNullTitle() {
    return genClient.cacheValueIsNotNull(CacheKey.title);
  }

  public Order setTitle(String title) {
    return genClient.setOther(title, CacheKey.title);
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

  public Order setNote(String note) {
    return genClient.setOther(note, CacheKey.note);
  }

  public void clearNote() {
    genClient.clear(CacheKey.note);
  }

  public OrderType getOrderType() {
    return (OrderType) genClient.cacheGet(CacheKey.orderType);
  }

  public boolean isNotNullOrderType() {
    return genClient.cacheValueIsNotNull(CacheKey.orderType);
  }

  public boolean hasOrderType() {
    return genClient.cacheHasKey(CacheKey.orderType);
  }

  /**
   * OrderType is a nested record, so it goes through setRecord like employee and device.
   */
  public Order setOrderType(OrderType orderType) {
    return genClient.setRecord(orderType, CacheKey.orderType);
  }

  public Boolean getTaxRemoved() {
    return (Boolean) genClient.cacheGet(CacheKey.taxRemoved);
  }

  public boolean isNotNullTaxRemoved() {
    return genClient.cacheValueIsNotNull(CacheKey.taxRemoved);
  }

  public Order setTaxRemoved(Boolean taxRemoved) {
    return genClient.setOther(taxRemoved, CacheKey.taxRemoved);
  }

  public Boolean getIsVat() {
    return (Boolean) genClient.cacheGet(CacheKey.isVat);
  }

  public boolean isNotNullIsVat() {
    return genClient.cacheValueIsNotNull(CacheKey.isVat);
  }

  public boolean hasIsVat() {
    return genClient.cacheHasKey(CacheKey.isVat);
  }

  public Order setIsVat(Boolean isVat) {
    return genClient.setOther(isVat, CacheKey.isVat);
  }

  /**
   * The state is a plain String; nothing here limits it to a set of values, and validate does not
   * check it.
   */
  public String getState() {
    return (String) genClient.cacheGet(CacheKey.state);
  }

  public boolean isNotNullState() {
    return genClient.cacheValueIsNotNull(CacheKey.state);
  }

  public boolean hasState() {
    return genClient.cacheHasKey(CacheKey.state);
  }

  public Order setState(String state) {
    return genClient.setOther(state, CacheKey.state);
  }

  public Boolean getManualTransaction() {
    return (Boolean) genClient.cacheGet(CacheKey.manualTransaction);
  }

  public boolean isNotNullManualTransaction() {
    return genClient.cacheValueIsNotNull(CacheKey.manualTransaction);
  }

  public Order setManualTransaction(Boolean manualTransaction) {
    return genClient.setOther(manualTransaction, CacheKey.manualTransaction);
  }

  public Boolean getTestMode() {
    return (Boolean) genClient.cacheGet(CacheKey.testMode);
  }

  public boolean isNotNullTestMode() {
    return genClient.cacheValueIsNotNull(CacheKey.testMode);
  }

  public Order setTestMode(Boolean testMode) {
    return genClient.setOther(testMode, CacheKey.testMode);
  }

  /**
   * Decoded into PayType by extractEnum; payType can be read here but has no setter, has or null
   * check.
   */
  public PayType getPayType() {
    return (PayType) genClient.cacheGet(CacheKey.payType);
  }

  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public boolean isNotNullCreatedTime() {
    return genClient.cacheValueIsNotNull(CacheKey.createdTime);
  }

  public boolean hasCreatedTime() {
    return genClient.cacheHasKey(CacheKey.createdTime);
  }

  public Order setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  public void clearCreatedTime() {
    genClient.clear(CacheKey.createdTime);
  }

  public Long getClientCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.clientCreatedTime);
  }

  public boolean hasClientCreatedTime() {
    return genClient.cacheHasKey(CacheKey.clientCreatedTime);
  }

  public Order setClientCreatedTime(Long clientCreatedTime) {
    return genClient.setOther(clientCreatedTime, CacheKey.clientCreatedTime);
  }

  /**
   * modifiedTime can be read, set or cleared, but it has no has or isNotNull check here, unlike
   * createdTime.
   */
  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public Order setModifiedTime(Long modifiedTime) {
    return genClient.setOther(modifiedTime, CacheKey.modifiedTime);
  }

  public void clearModifiedTime() {
    genClient.clear(CacheKey.modifiedTime);
  }

  /**
   * deletedTimestamp can only be read or null-checked here; no setter touches it.
   */
  public Long getDeletedTimestamp() {
    return (Long) genClient.cacheGet(CacheKey.deletedTimestamp);
  }

  public boolean isNotNullDeletedTimestamp() {
    return genClient.cacheValueIsNotNull(CacheKey.deletedTimestamp);
  }

  public ServiceCharge getServiceCharge() {
    return (ServiceCharge) genClient.cacheGet(CacheKey.serviceCharge);
  }

  public boolean isNotNullServiceCharge() {
    return genClient.cacheValueIsNotNull(CacheKey.serviceCharge);
  }

  public boolean hasServiceCharge() {
    return genClient.cacheHasKey(CacheKey.serviceCharge);
  }

  public Order setServiceCharge(ServiceCharge serviceCharge) {
    return genClient.setRecord(serviceCharge, CacheKey.serviceCharge);
  }

  public List<Discount> getDiscounts() {
    return (List<Discount>) genClient.cacheGet(CacheKey.discounts);
  }

  public boolean isNotNullDiscounts() {
    return genClient.cacheValueIsNotNull(CacheKey.discounts);
  }

  /**
   * Relies on isNotNullDiscounts before calling isEmpty, so a missing list and an empty list both
   * give false.
   */
  public boolean isNotEmptyDiscounts() {
    return isNotNullDiscounts() && !((List<Discount>) genClient.cacheGet(CacheKey.discounts)).isEmpty();
  }

  public boolean hasDiscounts() {
    return genClient.cacheHasKey(CacheKey.discounts);
  }

  public Order setDiscounts(List<Discount> discounts) {
    // setArrayRecord stores the list of Discount records; CacheKey.discounts parses them back with
    // Discount.JSON_CREATOR.
    return genClient.setArrayRecord(discounts, CacheKey.discounts);
  }

  public void clearDiscounts() {
    genClient.clear(CacheKey.discounts);
  }

  /**
   * Line items are parsed through LineItem.JSON_CREATOR; LineItemListFdParcelable can carry such a
   * list across Binder.
   */
  public List<LineItem> getLineItems() {
    return (List<LineItem>) genClient.cacheGet(CacheKey.lineItems);
  }

  public boolean isNotNullLineItems() {
    return genClient.cacheValueIsNotNull(CacheKey.lineItems);
  }

  public boolean isNotEmptyLineItems() {
    return isNotNullLineItems() && !((List<LineItem>) genClient.cacheGet(CacheKey.lineItems)).isEmpty();
  }

  public boolean hasLineItems() {
    return genClient.cacheHasKey(CacheKey.lineItems);
  }

  public Order setLineItems(List<LineItem> lineItems) {
    return genClient.setArrayRecord(lineItems, CacheKey.lineItems);
  }

  public void clearLineItems() {
    genClient.clear(CacheKey.lineItems);
  }

  public List<Payment> getPayments() {
    return (List<Payment>) genClient.cacheGet(CacheKey.payments);
  }

  public boolean isNotNullPayments() {
    return genClient.cacheValueIsNotNull(CacheKey.payments);
  }

  public boolean isNotEmptyPayments() {
    return isNotNullPayments() && !((List<Payment>) genClient.cacheGet(CacheKey.payments)).isEmpty();
  }

  public boolean hasPayments() {
    return genClient.cacheHasKey(CacheKey.payments);
  }

  /**
   * Payments, voids and preAuths all go through setArrayRecord and come back as Payment lists,
   * each under its own JSON key.
   */
  public Order setPayments(List<Payment> payments) {
    return genClient.setArrayRecord(payments, CacheKey.payments);
  }

  public List<Refund> getRefunds() {
    return (List<Refund>) genClient.cacheGet(CacheKey.refunds);
  }

  public boolean isNotNullRefunds() {
    return genClient.cacheValueIsNotNull(CacheKey.refunds);
  }

  public boolean isNotEmptyRefunds() {
    return isNotNullRefunds() && !((List<Refund>) genClient.cacheGet(CacheKey.refunds)).isEmpty();
  }

  public boolean hasRefunds() {
    return genClient.cacheHasKey(CacheKey.refunds);
  }

  public Order setRefunds(List<Refund> refunds) {
    return genClient.setArrayRecord(refunds, CacheKey.refunds);
  }

  public List<Credit> getCredits() {
    return (List<Credit>) genClient.cacheGet(CacheKey.credits);
  }

  public boolean isNotNullCredits() {
    return genClient.cacheValueIsNotNull(CacheKey.credits);
  }

  public boolean isNotEmptyCredits() {
    return isNotNullCredits() && !((List<Credit>) genClient.cacheGet(CacheKey.credits)).isEmpty();
  }

  public boolean hasCredits() {
    return genClient.cacheHasKey(CacheKey.credits);
  }

  public Order setCredits(List<Credit> credits) {
    return genClient.setArrayRecord(credits, CacheKey.credits);
  }

  public List<Payment> getVoids() {
    // Voided payments are held as Payment records, so the same Payment type comes back from three
    // JSON keys: payments, voids and preAuths.
    return (List<Payment>) genClient.cacheGet(CacheKey.voids);
  }

  public boolean isNotEmptyVoids() {
    return genClient.cacheValueIsNotNull(CacheKey.voids) && !((List<Payment>) genClient.cacheGet(CacheKey.voids)).isEmpty();
  }

  public Order setVoids(List<Payment> voids) {
    return genClient.setArrayRecord(voids, CacheKey.voids);
  }

  public List<Payment> getPreAuths() {
    return (List<Payment>) genClient.cacheGet(CacheKey.preAuths);
  }

  public boolean isNotNullPreAuths() {
    return genClient.cacheValueIsNotNull(CacheKey.preAuths);
  }

  public boolean isNotEmptyPreAuths() {
    return isNotNullPreAuths() && !((List<Payment>) genClient.cacheGet(CacheKey.preAuths)).isEmpty();
  }

  public Order setPreAuths(List<Payment> preAuths) {
    return genClient.setArrayRecord(preAuths, CacheKey.preAuths);
  }

  public boolean isNotEmptyAuthorizations() {
    // authorizations has no typed getter; its items are extracted as plain Objects by
    // extractListOther, and this emptiness check is the only access the class offers.
    return genClient.cacheValueIsNotNull(CacheKey.authorizations) && !((List<Object>) genClient.cacheGet(CacheKey.authorizations)).isEmpty();
  }

  public Reference getDevice() {
    return (Reference) genClient.cacheGet(CacheKey.device);
  }

  public boolean isNotNullDevice() {
    return genClient.cacheValueIsNotNull(CacheKey.device);
  }

  public Order setDevice(Reference device) {
    return genClient.setRecord(device, CacheKey.device);
  }

  public Boolean getGroupLineItems() {
    return (Boolean) genClient.cacheGet(CacheKey.groupLineItems);
  }

  public boolean hasGroupLineItems() {
    return genClient.cacheHasKey(CacheKey.groupLineItems);
  }

  public Order setGroupLineItems(Boolean groupLineItems) {
    return genClient.setOther(groupLineItems, CacheKey.groupLineItems);
  }

  public boolean containsChanges() {
    // Asks genClient whether its change log holds any field.
    return genClient.containsChanges();
  }

  /** A new Order that holds only the fields this one has changed since its change log was reset. */
  public Order copyChanges() {
    // Starts from an empty Order, so the result holds nothing but what mergeChanges brings in.
    Order changes = new Order();
    changes.mergeChanges(this);
    return changes;
  }

  /** Takes over (deeply) the values of the fields src has changed, and logs them as changed here. */
  public void mergeChanges(Order src) {
    // Works client to client, so src's change log decides which fields arrive; the target's
    // existing fields stay in place unless src changed them.
    genClient.mergeChanges(src.genClient);
  }

  public void resetChangeLog() {
    // Call this once an order is saved or received, so that later copyChanges calls pick up only
    // edits made after that point.
    genClient.resetChangeLog();
  }

  public Order() {
  }

  public Order(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public Order(String json) {
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // Wraps the checked JSONException so callers need not catch it, and keeps it as the cause;
      // "{}" gives an empty order, while "[1]" throws.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Although declared below the constructors, this initializer runs before any constructor body,
   * so genClient exists when setJsonObject is called.
   */
  private GenericClient<Order> genClient = new GenericClient<Order>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Order> {
    /**
     * Each constant's extractValue pairs a JSON key with the way to read it; the key string, not
     * the constant's name, is what genClient looks up.
     */
    id {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    currency {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("currency", String.class);
      }
    },
    customers {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("customers", Customer.JSON_CREATOR);
      }
    },
    employee {
      public Object extractValue(Order obj) {
        return obj.genClient.extractRecord("employee", Reference.JSON_CREATOR);
      }
    },
    total {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("total", Long.class);
      }
    },
    title {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("title", String.class);
      }
    },
    note {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("note", String.class);
      }
    },
    orderType {
      public Object extractValue(Order obj) {
        return obj.genClient.extractRecord("orderType", OrderType.JSON_CREATOR);
      }
    },
    taxRemoved {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("taxRemoved", Boolean.class);
      }
    },
    isVat {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("isVat", Boolean.class);
      }
    },
    state {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("state", String.class);
      }
    },
    manualTransaction {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("manualTransaction", Boolean.class);
      }
    },
    testMode {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("testMode", Boolean.class);
      }
    },
    payType {
      public Object extractValue(Order obj) {
        // The only field read as an enum, through extractEnum into PayType.
        return obj.genClient.extractEnum("payType", PayType.class);
      }
    },
    createdTime {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    clientCreatedTime {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("clientCreatedTime", Long.class);
      }
    },
    modifiedTime {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    deletedTimestamp {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("deletedTimestamp", Long.class);
      }
    },
    serviceCharge {
      public Object extractValue(Order obj) {
        return obj.genClient.extractRecord("serviceCharge", ServiceCharge.JSON_CREATOR);
      }
    },
    discounts {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("discounts", Discount.JSON_CREATOR);
      }
    },
    lineItems {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("lineItems", LineItem.JSON_CREATOR);
      }
    },
    payments {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("payments", Payment.JSON_CREATOR);
      }
    },
    refunds {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("refunds", Refund.JSON_CREATOR);
      }
    },
    credits {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("credits", Credit.JSON_CREATOR);
      }
    },
    voids {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("voids", Payment.JSON_CREATOR);
      }
    },
    preAuths {
      public Object extractValue(Order obj) {
        return obj.genClient.extractListRecord("preAuths", Payment.JSON_CREATOR);
      }
    },
    authorizations {
      public Object extractValue(Order obj) {
        // Extracted as a list of plain Objects with extractListOther, not as records, so no
        // creator is involved.
        return obj.genClient.extractListOther("authorizations", Object.class);
      }
    },
    device {
      public Object extractValue(Order obj) {
        return obj.genClient.extractRecord("device", Reference.JSON_CREATOR);
      }
    },
    groupLineItems {
      public Object extractValue(Order obj) {
        return obj.genClient.extractOther("groupLineItems", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
    public Order createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Order obj = new Order(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous Creator's class; its class loader is used to unmarshal
      // Parcelables inside the bundle.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // Restores the change log, which is written after the bundle, so copyChanges still works
      // after a trip across Binder.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Order[] newArray(int size) {
      return new Order[size];
    }
  };

  public static final JSONifiable.Creator<Order> JSON_CREATOR = new JSONifiable.Creator<Order>() {
    // Lets generic code build an Order from a JSONObject without knowing the type, in the same way
    // this class's CacheKey builds Discount or Payment records.
    public Order create(JSONObject jsonObject) {
      return new Order(jsonObject);
    }
  };

  /**
   * Imposes no checks, so any mix of fields passes, including all of them null.
   */
  @Override
  public void validate() {
  }
}
