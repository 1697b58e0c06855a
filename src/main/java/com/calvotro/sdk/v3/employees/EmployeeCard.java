/*
 * Holds one employee login card as a JSON object: its id and number, the employee it belongs to,
 * its updater, its status and two times. Getters read through the GenericClient with CacheKey
 * constants. The employee and updater keys are read as Reference records built by
 * Reference.JSON_CREATOR and written with setRecord, and status is read as an EmployeeCardStatus
 * through extractEnum. validate passes number and employee to the client's null check.
 */
package com.calvotro.sdk.v3.employees;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login card assigned to an employee.
 */
public class EmployeeCard extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public EmployeeCard setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getNumber() {
    return (String) genClient.cacheGet(CacheKey.number);
  }

  public EmployeeCard setNumber(String number) {
    return genClient.setOther(number, CacheKey.number);
  }

  public Reference getEmployee() {
    return (Reference) genClient.cacheGet(CacheKey.employee);
  }

  public EmployeeCard setEmployee(Reference employee) {
    // Record-valued fields use setRecord, while plain values use setOther; employee and updater
    // are the only records in this class.
    return genClient.setRecord(employee, CacheKey.employee);
  }

  public Reference getUpdater() {
    return (Reference) genClient.cacheGet(CacheKey.updater);
  }

  public EmployeeCard setUpdater(Reference updater) {
    return genClient.setRecord(updater, CacheKey.updater);
  }

  /**
   * Stored through setOther like the plain values; the status CacheKey reads it back with
   * extractEnum as an EmployeeCardStatus.
   */
  public EmployeeCard setStatus(EmployeeCardStatus status) {
    return genClient.setOther(status, CacheKey.status);
  }

  /**
   * Typed as a Long; this class fixes no unit for it.
   */
  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public EmployeeCard setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public EmployeeCard setModifiedTime(Long modifiedTime) {
    return genClient.setOther(modifiedTime, CacheKey.modifiedTime);
  }

  public EmployeeCard() {
  }

  public EmployeeCard(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public EmployeeCard(String json) {
    this();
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
   * Set before any constructor body runs; getGenericClient and every accessor share this one
   * client.
   */
  private GenericClient<EmployeeCard> genClient = new GenericClient<EmployeeCard>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<EmployeeCard> {
    id {
      public Object extractValue(EmployeeCard obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    number {
      public Object extractValue(EmployeeCard obj) {
        return obj.genClient.extractOther("number", String.class);
      }
    },
    employee {
      public Object extractValue(EmployeeCard obj) {
        // extractRecord builds the value under this key with Reference.JSON_CREATOR, so
        // getEmployee returns a Reference and not an Employee.
        return obj.genClient.extractRecord("employee", Reference.JSON_CREATOR);
      }
    },
    updater {
      public Object extractValue(EmployeeCard obj) {
        return obj.genClient.extractRecord("updater", Reference.JSON_CREATOR);
      }
    },
    status {
      public Object extractValue(EmployeeCard obj) {
        // Typed as EmployeeCardStatus, whose only constants are ACTIVE and DISABLED.
        return obj.genClient.extractEnum("status", EmployeeCardStatus.class);
      }
    },
    createdTime {
      public Object extractValue(EmployeeCard obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    modifiedTime {
      public Object extractValue(EmployeeCard obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<EmployeeCard> CREATOR = new Parcelable.Creator<EmployeeCard>() {
    public EmployeeCard createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      EmployeeCard obj = new EmployeeCard(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The first bundle is read with the class loader of this creator's class so parcelables
      // stored in it can be instantiated.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public EmployeeCard[] newArray(int size) {
      return new EmployeeCard[size];
    }
  };

  public static final JSONifiable.Creator<EmployeeCard> JSON_CREATOR = new JSONifiable.Creator<EmployeeCard>() {
    public EmployeeCard create(JSONObject jsonObject) {
      return new EmployeeCard(jsonObject);
    }
  };

  @Override
  public void validate() {
    // A card is checked only for its number and its employee; id, updater, status and both times
    // may be null.
    genClient.validateNull(getNumber(), "number");
    genClient.validateNull(getEmployee(), "employee");
  }
}
