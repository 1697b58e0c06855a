/*
 * Represents a report whose payload is cipher text, together with the device and origin
 * identifiers that go with it, stored as JSON inside a GenericClient. Each getter asks the
 * client's cache for a CacheKey, and that key's extractValue reads the matching JSON field with
 * its expected type. The Parcel and JSON creators both rebuild the object from JSON. Validate
 * checks the fields marked required and the length limits.
 */
package com.calvotro.common.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class SecureReport extends GenericParcelable implements android.os.Parcelable, com.calvotro.sdk.JSONifiable, Validator {

  @SuppressWarnings("unused")
  private GenericClient<SecureReport> genClient = new GenericClient<SecureReport>(this);

  public static final Parcelable.Creator<SecureReport> CREATOR = new Parcelable.Creator<SecureReport>() {

    @Override
    public SecureReport createFromParcel(Parcel in) {
      // Reads the wrapped JSON, then the bundle and the change log; this order must match the
      // order in which the data was written.
      SecureReport obj = new SecureReport(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public SecureReport[] newArray(int size) {
      return new SecureReport[size];
    }

  };

  public static final JSONifiable.Creator<SecureReport> JSON_CREATOR = new JSONifiable.Creator<SecureReport>() {
    public SecureReport create(JSONObject in) {
      return new SecureReport(in);
    }
  };

  public SecureReport() {
  }

  @Override
  protected com.calvotro.sdk.GenericClient getGenericClient() {
    return genClient;
  }

  public SecureReport(JSONObject in) {
    genClient.setJsonObject(in);
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public String getId() {
    // The cast depends on the id key extracting a String; each getter's cast must agree with its
    // CacheKey.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public SecureReportType getType() {
    // Comes from extractEnum with SecureReportType, unlike the string fields read through
    // extractOther.
    return (SecureReportType) genClient.cacheGet(CacheKey.type);
  }

  public String getCipherText() {
    return (String) genClient.cacheGet(CacheKey.cipherText);
  }

  public String getDeviceId() {
    return (String) genClient.cacheGet(CacheKey.deviceId);
  }

  public String getOriginatingSerial() {
    return (String) genClient.cacheGet(CacheKey.originatingSerial);
  }

  public String getOriginatingCpuId() {
    return (String) genClient.cacheGet(CacheKey.originatingCpuId);
  }

  /**
   * Validate a data transfer object.
   */
  @Override
  public void validate() {
    // The limits match the MAX_LEN values in Constraints: 13 for the id, 16 for the originating
    // serial and 32 for the originating CPU id. Type, cipherText and deviceId are the three fields
    // marked required there.
    genClient.validateLength(getId(), 13);
    genClient.validateNull(getType(), "type");
    genClient.validateNull(getCipherText(), "cipherText");
    genClient.validateNull(getDeviceId(), "deviceId");
    genClient.validateLength(getOriginatingSerial(), 16);
    genClient.validateLength(getOriginatingCpuId(), 32);
  }

  /**
   * Exposes the field rules as constants. The three true entries and the three lengths match the
   * checks made in validate.
   */
  public interface Constraints {

    boolean ID_IS_REQUIRED = false;

    long ID_MAX_LEN = 13;

    boolean TYPE_IS_REQUIRED = true;

    boolean CIPHERTEXT_IS_REQUIRED = true;

    boolean CREATEDTIME_IS_REQUIRED = false;

    boolean CLIENTCREATEDTIME_IS_REQUIRED = false;

    boolean DEVICEID_IS_REQUIRED = true;

    boolean MESSAGE_IS_REQUIRED = false;

    boolean MERCHANTID_IS_REQUIRED = false;

    boolean MERCHANTNAME_IS_REQUIRED = false;

    boolean DEVICESERIAL_IS_REQUIRED = false;

    boolean PINDISABLED_IS_REQUIRED = false;

    boolean ORIGINATINGSERIAL_IS_REQUIRED = false;

    long ORIGINATINGSERIAL_MAX_LEN = 16;

    boolean ORIGINATINGCPUID_IS_REQUIRED = false;

    long ORIGINATINGCPUID_MAX_LEN = 32;

  }

  /**
   * Each constant names a JSON field and the type it is read as. Getters cast the result to that
   * type, so a constant and its getter must agree.
   */
  private enum CacheKey implements ValueExtractorEnum<SecureReport> {

    id() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("id", String.class);
      }
    },
    type() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractEnum("type", SecureReportType.class);
      }
    },
    cipherText() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("cipherText", String.class);
      }
    },
    createdTime() {
      public Object extractValue(SecureReport tempThis) {
        // Timestamps are read as Long.
        return tempThis.genClient.extractOther("createdTime", Long.class);
      }
    },
    clientCreatedTime() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("clientCreatedTime", Long.class);
      }
    },
    deviceId() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("deviceId", String.class);
      }
    },
    message() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("message", String.class);
      }
    },
    merchantId() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("merchantId", String.class);
      }
    },
    merchantName() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("merchantName", String.class);
      }
    },
    deviceSerial() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("deviceSerial", String.class);
      }
    },
    clearText() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("clearText", String.class);
      }
    },
    pinDisabled() {
      public Object extractValue(SecureReport tempThis) {
        // Read as Boolean, not String.
        return tempThis.genClient.extractOther("pinDisabled", Boolean.class);
      }
    },
    originatingSerial() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("originatingSerial", String.class);
      }
    },
    originatingCpuId() {
      public Object extractValue(SecureReport tempThis) {
        return tempThis.genClient.extractOther("originatingCpuId", String.class);
      }
    },;

    public abstract Object extractValue(SecureReport t);

  }

}
