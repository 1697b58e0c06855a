/*
 * Holds a credit refund as fields kept in one GenericClient, genClient, which every accessor goes
 * through. Getters cast genClient.cacheGet for a CacheKey. Setters pass the value to setOther or
 * setRecord and return a CreditRefund for chaining. Each CacheKey constant tells the client which
 * JSON key to read and how to turn it into a Java value. A model comes from the empty constructor,
 * from a JSONObject (directly or via JSON_CREATOR), or from a Parcel via CREATOR. Accessor sets
 * differ by field: orderRef has only a getter and setter, and createdTime alone can be cleared.
 */
package com.calvotro.sdk.v3.payments;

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
 * The refund of a credit.
 */
public class CreditRefund extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    // The cast must agree with the String.class the id constant passes to extractOther; if the two
    // drift apart, this line fails with ClassCastException.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    // Uses cacheValueIsNotNull, while hasId uses cacheHasKey. A caller that must tell an absent id
    // from a null one needs to pick the right one of the pair.
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public CreditRefund setId(String id) {
    // setOther is for plain values (String, Long, JSONObject here). Nested models such as
    // Reference go through setRecord instead, matching extractOther and extractRecord in the
    // CacheKey constants.
    return genClient.setOther(id, CacheKey.id);
  }

  public Reference getOrderRef() {
    return (Reference) genClient.cacheGet(CacheKey.orderRef);
  }

  public CreditRefund setOrderRef(Reference orderRef) {
    // Reference is a nested model, so it is stored with setRecord and rebuilt through
    // Reference.JSON_CREATOR in the orderRef constant.
    return genClient.setRecord(orderRef, CacheKey.orderRef);
  }

  public Reference getCredit() {
    return (Reference) genClient.cacheGet(CacheKey.credit);
  }

  public boolean hasCredit() {
    return genClient.cacheHasKey(CacheKey.credit);
  }

  public CreditRefund setCredit(Reference credit) {
    return genClient.setRecord(credit, CacheKey.credit);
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

  public CreditRefund setEmployee(Reference employee) {
    return genClient.setRecord(employee, CacheKey.employee);
  }

  public Reference getDevice() {
    return (Reference) genClient.cacheGet(CacheKey.device);
  }

  public boolean isNotNullDevice() {
    return genClient.cacheValueIsNotNull(CacheKey.device);
  }

  public CreditRefund setDevice(Reference device) {
    return genClient.setRecord(device, CacheKey.device);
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

  public CreditRefund setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  public void clearCreatedTime() {
    // createdTime is the one field in this class with a clear method.
    genClient.clear(CacheKey.createdTime);
  }

  public Long getClientCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.clientCreatedTime);
  }

  public boolean hasClientCreatedTime() {
    return genClient.cacheHasKey(CacheKey.clientCreatedTime);
  }

  public CreditRefund setClientCreatedTime(Long clientCreatedTime) {
    return genClient.setOther(clientCreatedTime, CacheKey.clientCreatedTime);
  }

  public GermanInfo getGermanInfo() {
    return (GermanInfo) genClient.cacheGet(CacheKey.germanInfo);
  }

  public CreditRefund setGermanInfo(GermanInfo germanInfo) {
    return genClient.setRecord(germanInfo, CacheKey.germanInfo);
  }

  public TransactionInfo getTransactionInfo() {
    return (TransactionInfo) genClient.cacheGet(CacheKey.transactionInfo);
  }

  public boolean isNotNullTransactionInfo() {
    return genClient.cacheValueIsNotNull(CacheKey.transactionInfo);
  }

  public boolean hasTransactionInfo() {
    return genClient.cacheHasKey(CacheKey.transactionInfo);
  }

  public CreditRefund setTransactionInfo(TransactionInfo transactionInfo) {
    return genClient.setRecord(transactionInfo, CacheKey.transactionInfo);
  }

  /**
   * Comes back as a raw JSONObject, not a model: the constant extracts it with JSONObject.class,
   * so no JSON_CREATOR is involved.
   */
  public JSONObject getAppTracking() {
    return (JSONObject) genClient.cacheGet(CacheKey.appTracking);
  }

  public CreditRefund setAppTracking(JSONObject appTracking) {
    return genClient.setOther(appTracking, CacheKey.appTracking);
  }

  public CreditRefund() {
  }

  public CreditRefund(JSONObject jsonObject) {
    // Field initializers run during this(), so genClient already exists when setJsonObject is
    // called on it.
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Declared after the constructors but initialized before any constructor body runs. It is the
   * single store shared by every accessor, every CacheKey constant and CREATOR.
   */
  private GenericClient<CreditRefund> genClient = new GenericClient<CreditRefund>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<CreditRefund> {
    id {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    orderRef {
      public Object extractValue(CreditRefund obj) {
        // Nested objects are rebuilt with the target model's JSON_CREATOR, the same kind of hook
        // this class exposes below.
        return obj.genClient.extractRecord("orderRef", Reference.JSON_CREATOR);
      }
    },
    credit {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractRecord("credit", Reference.JSON_CREATOR);
      }
    },
    employee {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractRecord("employee", Reference.JSON_CREATOR);
      }
    },
    device {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractRecord("device", Reference.JSON_CREATOR);
      }
    },
    createdTime {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    clientCreatedTime {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractOther("clientCreatedTime", Long.class);
      }
    },
    germanInfo {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractRecord("germanInfo", GermanInfo.JSON_CREATOR);
      }
    },
    transactionInfo {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractRecord("transactionInfo", TransactionInfo.JSON_CREATOR);
      }
    },
    appTracking {
      public Object extractValue(CreditRefund obj) {
        return obj.genClient.extractOther("appTracking", JSONObject.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // Delegates to genClient; this class keeps no JSON of its own.
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<CreditRefund> CREATOR = new Parcelable.Creator<CreditRefund>() {
    public CreditRefund createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      CreditRefund obj = new CreditRefund(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Inside the anonymous Creator, getClass() is that Creator's class. The bundle is therefore
      // read with the class loader that loaded this SDK code, which lets it rebuild the SDK's own
      // Parcelable values.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // Unlike the bundle above, the change log is read without a class loader argument.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public CreditRefund[] newArray(int size) {
      return new CreditRefund[size];
    }
  };

  /**
   * Lets other models rebuild a nested CreditRefund from JSON, the way this class passes
   * GermanInfo.JSON_CREATOR to extractRecord.
   */
  public static final JSONifiable.Creator<CreditRefund> JSON_CREATOR = new JSONifiable.Creator<CreditRefund>() {
    public CreditRefund create(JSONObject jsonObject) {
      return new CreditRefund(jsonObject);
    }
  };

  /**
   * Checks nothing: any combination of fields, including an empty model, passes.
   */
  @Override
  public void validate() {
  }
}
