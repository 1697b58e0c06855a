package com.calvotro.sdk.v3.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The merchant's properties as the server gives them; each merchant setting has its value here until the settings are synced.
 */
public class MerchantProperties extends GenericParcelable implements JSONifiable, Validator {

  public Boolean getAllowClockOutWithOpenOrders() {
    return (Boolean) genClient.cacheGet(CacheKey.allowClockOutWithOpenOrders);
  }

  public boolean hasAllowClockOutWithOpenOrders() {
    return genClient.cacheHasKey(CacheKey.allowClockOutWithOpenOrders);
  }

  public Boolean getAlternateInventoryNames() {
    return (Boolean) genClient.cacheGet(CacheKey.alternateInventoryNames);
  }

  public boolean hasAlternateInventoryNames() {
    return genClient.cacheHasKey(CacheKey.alternateInventoryNames);
  }

  public Boolean getAutoLogout() {
    return (Boolean) genClient.cacheGet(CacheKey.autoLogout);
  }

  public boolean hasAutoLogout() {
    return genClient.cacheHasKey(CacheKey.autoLogout);
  }

  public Boolean getAutoPrint() {
    return (Boolean) genClient.cacheGet(CacheKey.autoPrint);
  }

  public boolean hasAutoPrint() {
    return genClient.cacheHasKey(CacheKey.autoPrint);
  }

  public String getBusinessTypeCode() {
    return (String) genClient.cacheGet(CacheKey.businessTypeCode);
  }

  public boolean hasBusinessTypeCode() {
    return genClient.cacheHasKey(CacheKey.businessTypeCode);
  }

  public Boolean getDeleteOrders() {
    return (Boolean) genClient.cacheGet(CacheKey.deleteOrders);
  }

  public boolean hasDeleteOrders() {
    return genClient.cacheHasKey(CacheKey.deleteOrders);
  }

  public Boolean getGroupLineItems() {
    return (Boolean) genClient.cacheGet(CacheKey.groupLineItems);
  }

  public boolean hasGroupLineItems() {
    return genClient.cacheHasKey(CacheKey.groupLineItems);
  }

  public String getHardwareProfile() {
    return (String) genClient.cacheGet(CacheKey.hardwareProfile);
  }

  public boolean hasHardwareProfile() {
    return genClient.cacheHasKey(CacheKey.hardwareProfile);
  }

  public Boolean getLogInClockInPrompt() {
    return (Boolean) genClient.cacheGet(CacheKey.logInClockInPrompt);
  }

  public boolean hasLogInClockInPrompt() {
    return genClient.cacheHasKey(CacheKey.logInClockInPrompt);
  }

  public Long getMaxCashBack() {
    return (Long) genClient.cacheGet(CacheKey.maxCashBack);
  }

  public boolean hasMaxCashBack() {
    return genClient.cacheHasKey(CacheKey.maxCashBack);
  }

  public Boolean getNotesOnOrders() {
    return (Boolean) genClient.cacheGet(CacheKey.notesOnOrders);
  }

  public boolean hasNotesOnOrders() {
    return genClient.cacheHasKey(CacheKey.notesOnOrders);
  }

  public Boolean getOnPaperTipSignatures() {
    return (Boolean) genClient.cacheGet(CacheKey.onPaperTipSignatures);
  }

  public boolean hasOnPaperTipSignatures() {
    return genClient.cacheHasKey(CacheKey.onPaperTipSignatures);
  }

  public String getOrderTitle() {
    return (String) genClient.cacheGet(CacheKey.orderTitle);
  }

  public boolean hasOrderTitle() {
    return genClient.cacheHasKey(CacheKey.orderTitle);
  }

  public Integer getOrderTitleMax() {
    return (Integer) genClient.cacheGet(CacheKey.orderTitleMax);
  }

  public boolean hasOrderTitleMax() {
    return genClient.cacheHasKey(CacheKey.orderTitleMax);
  }

  public String getReceiptProperties() {
    return (String) genClient.cacheGet(CacheKey.receiptProperties);
  }

  public boolean hasReceiptProperties() {
    return genClient.cacheHasKey(CacheKey.receiptProperties);
  }

  public Boolean getRemoveTaxEnabled() {
    return (Boolean) genClient.cacheGet(CacheKey.removeTaxEnabled);
  }

  public boolean hasRemoveTaxEnabled() {
    return genClient.cacheHasKey(CacheKey.removeTaxEnabled);
  }

  public Boolean getResetOnReportingTime() {
    return (Boolean) genClient.cacheGet(CacheKey.resetOnReportingTime);
  }

  public boolean hasResetOnReportingTime() {
    return genClient.cacheHasKey(CacheKey.resetOnReportingTime);
  }

  public String getShippingAddress() {
    return (String) genClient.cacheGet(CacheKey.shippingAddress);
  }

  public boolean hasShippingAddress() {
    return genClient.cacheHasKey(CacheKey.shippingAddress);
  }

  public Long getSignatureThreshold() {
    return (Long) genClient.cacheGet(CacheKey.signatureThreshold);
  }

  public boolean hasSignatureThreshold() {
    return genClient.cacheHasKey(CacheKey.signatureThreshold);
  }

  public Boolean getStayInCategory() {
    return (Boolean) genClient.cacheGet(CacheKey.stayInCategory);
  }

  public boolean hasStayInCategory() {
    return genClient.cacheHasKey(CacheKey.stayInCategory);
  }

  public Integer getSummaryHour() {
    return (Integer) genClient.cacheGet(CacheKey.summaryHour);
  }

  public boolean hasSummaryHour() {
    return genClient.cacheHasKey(CacheKey.summaryHour);
  }

  public Integer getTipRateDefault() {
    return (Integer) genClient.cacheGet(CacheKey.tipRateDefault);
  }

  public boolean hasTipRateDefault() {
    return genClient.cacheHasKey(CacheKey.tipRateDefault);
  }

  public Boolean getTipsEnabled() {
    return (Boolean) genClient.cacheGet(CacheKey.tipsEnabled);
  }

  public boolean hasTipsEnabled() {
    return genClient.cacheHasKey(CacheKey.tipsEnabled);
  }

  public Boolean getTrackStock() {
    return (Boolean) genClient.cacheGet(CacheKey.trackStock);
  }

  public boolean hasTrackStock() {
    return genClient.cacheHasKey(CacheKey.trackStock);
  }

  public Boolean getUpdateStock() {
    return (Boolean) genClient.cacheGet(CacheKey.updateStock);
  }

  public boolean hasUpdateStock() {
    return genClient.cacheHasKey(CacheKey.updateStock);
  }

  public MerchantProperties() {
  }

  public MerchantProperties(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public MerchantProperties(String json) {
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

  private GenericClient<MerchantProperties> genClient = new GenericClient<MerchantProperties>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<MerchantProperties> {
    allowClockOutWithOpenOrders {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("allowClockOutWithOpenOrders", Boolean.class);
      }
    },
    alternateInventoryNames {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("alternateInventoryNames", Boolean.class);
      }
    },
    autoLogout {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("autoLogout", Boolean.class);
      }
    },
    autoPrint {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("autoPrint", Boolean.class);
      }
    },
    businessTypeCode {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("businessTypeCode", String.class);
      }
    },
    deleteOrders {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("deleteOrders", Boolean.class);
      }
    },
    groupLineItems {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("groupLineItems", Boolean.class);
      }
    },
    hardwareProfile {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("hardwareProfile", String.class);
      }
    },
    logInClockInPrompt {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("logInClockInPrompt", Boolean.class);
      }
    },
    maxCashBack {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("maxCashBack", Long.class);
      }
    },
    notesOnOrders {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("notesOnOrders", Boolean.class);
      }
    },
    onPaperTipSignatures {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("onPaperTipSignatures", Boolean.class);
      }
    },
    orderTitle {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("orderTitle", String.class);
      }
    },
    orderTitleMax {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("orderTitleMax", Integer.class);
      }
    },
    receiptProperties {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("receiptProperties", String.class);
      }
    },
    removeTaxEnabled {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("removeTaxEnabled", Boolean.class);
      }
    },
    resetOnReportingTime {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("resetOnReportingTime", Boolean.class);
      }
    },
    shippingAddress {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("shippingAddress", String.class);
      }
    },
    signatureThreshold {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("signatureThreshold", Long.class);
      }
    },
    stayInCategory {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("stayInCategory", Boolean.class);
      }
    },
    summaryHour {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("summaryHour", Integer.class);
      }
    },
    tipRateDefault {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("tipRateDefault", Integer.class);
      }
    },
    tipsEnabled {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("tipsEnabled", Boolean.class);
      }
    },
    trackStock {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("trackStock", Boolean.class);
      }
    },
    updateStock {
      public Object extractValue(MerchantProperties obj) {
        return obj.genClient.extractOther("updateStock", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<MerchantProperties> CREATOR = new Parcelable.Creator<MerchantProperties>() {
    public MerchantProperties createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      MerchantProperties obj = new MerchantProperties(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public MerchantProperties[] newArray(int size) {
      return new MerchantProperties[size];
    }
  };

  public static final JSONifiable.Creator<MerchantProperties> JSON_CREATOR = new JSONifiable.Creator<MerchantProperties>() {
    public MerchantProperties create(JSONObject jsonObject) {
      return new MerchantProperties(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
