/*
 * Gives typed, read-only access to a JSON object of receipt options. String getters return null
 * for a missing or JSON-null key, boolean getters go through optBoolean with a default, and the
 * enum and count getters fall back when the value is missing or unreadable. toString returns the
 * same JSON text the Parcel carries, so a parcelled copy is parsed again into a new object.
 */
package com.calvotro.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The merchant's receipt options, held as the JSON object of the merchant property receiptProperties (keys
 * named as the getters). An option the merchant never set reads as off, except the kitchen printer's large
 * font (on), its leading blank lines (8) and the modifiers shown (ALL).
 */
public class ReceiptProperties implements Parcelable {

  public enum Modifiers {
    NONE, PRICED, ALL
  }

  static final int DEFAULT_LEADING_WHITESPACE_KITCHEN_PRINTER = 8;

  /**
   * The JSONObject constructor keeps the caller's object without copying it, so later changes to
   * that object show through every getter.
   */
  private final JSONObject json;

  public ReceiptProperties() {
    this(new JSONObject());
  }

  public ReceiptProperties(JSONObject json) {
    this.json = json;
  }

  /** @throws IllegalArgumentException when json is no JSON object */
  public ReceiptProperties(String json) {
    try {
      // Null text gives an empty object, so every getter returns its default.
      this.json = json == null ? new JSONObject() : new JSONObject(json);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private String string(String key) {
    // isNull covers both an absent key and JSON null; any other value is turned into text by
    // optString, so a number 5 reads as "5".
    return json.isNull(key) ? null : json.optString(key);
  }

  private boolean flag(String key) {
    // optBoolean also accepts the strings "true" and "false"; any other value reads as false.
    return json.optBoolean(key, false);
  }

  public String getStoreHeadline() {
    return string("storeHeadline");
  }

  public String getCustomFooter() {
    return string("customFooter");
  }

  public String getCustomerAgreement() {
    return string("customerAgreement");
  }

  public String getMerchantAgreement() {
    return string("merchantAgreement");
  }

  public Modifiers getShowModifiers() {
    try {
      // Only the exact names NONE, PRICED and ALL select a constant; a value such as "priced"
      // makes valueOf throw and is read as ALL, like a missing key.
      return json.isNull("showModifiers") ? Modifiers.ALL : Modifiers.valueOf(json.optString("showModifiers"));
    } catch (IllegalArgumentException e) {
      return Modifiers.ALL;
    }
  }

  public int leadingWhiteSpaceKitchenPrinter() {
    // A missing key, or a value that cannot be read as a number, gives 8.
    return json.optInt("leadingWhiteSpaceKitchenPrinter", DEFAULT_LEADING_WHITESPACE_KITCHEN_PRINTER);
  }

  public boolean largeFontKitchenPrinter() {
    return json.optBoolean("largeFontKitchenPrinter", true);
  }

  public boolean isIncludeExtraWhiteSpaceBottomMini() {
    return flag("includeExtraWhiteSpaceBottomMini");
  }

  public boolean isIncludeServerName() {
    return flag("includeServerName");
  }

  public boolean isOrderReceiptGroupItems() {
    return flag("orderReceiptGroupItems");
  }

  public boolean isReprintRequiresManager() {
    return flag("reprintRequiresManager");
  }

  public boolean isGroupModifiersOnOrderReceipt() {
    return flag("groupModifiersOnOrderReceipt");
  }

  public boolean isOrderReceiptShowModifierGroup() {
    return flag("orderReceiptShowModifierGroup");
  }

  public boolean isPutModifiersOnOneLineOnOrderReceipt() {
    return flag("putModifiersOnOneLineOnOrderReceipt");
  }

  public boolean isIncludeBarcodeOnCustomerReceipt() {
    return flag("includeBarcodeOnCustomerReceipt");
  }

  public boolean isIncludeCustomerInfoOnCustomerReceipt() {
    return flag("includeCustomerInfoOnCustomerReceipt");
  }

  public boolean isIncludeLineItemsOnPaymentReceipts() {
    return flag("includeLineItemsOnPaymentReceipts");
  }

  public boolean isIncludeOrderNoteOnCustomerReceipt() {
    return flag("includeOrderNoteOnCustomerReceipt");
  }

  public boolean isIncludeReceiptURL() {
    return flag("includeReceiptURL");
  }

  public boolean isShowBinNames() {
    return flag("showBinNames");
  }

  public boolean isShowLogoOnReceipt() {
    return flag("showLogoOnReceipt");
  }

  public boolean isShowModifierGroupOnCustomerReceipt() {
    return flag("showModifierGroupOnCustomerReceipt");
  }

  public boolean isUseBusinessLogo() {
    return flag("useBusinessLogo");
  }

  public boolean isIncludeCustomerInfoOnOrder() {
    return flag("includeCustomerInfoOnOrder");
  }

  public boolean isIncludeOrderNoteOnOrderReceipt() {
    return flag("includeOrderNoteOnOrderReceipt");
  }

  /** The JSON text, as the merchant property stores it. */
  @Override
  public String toString() {
    return json.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the JSON text crosses the parcel; CREATOR rebuilds through the String constructor, so
    // the receiver gets its own JSONObject, apart from the sender's.
    dest.writeString(json.toString());
  }

  public static final Parcelable.Creator<ReceiptProperties> CREATOR = new Parcelable.Creator<ReceiptProperties>() {
    @Override
    public ReceiptProperties createFromParcel(Parcel source) {
      return new ReceiptProperties(source.readString());
    }

    @Override
    public ReceiptProperties[] newArray(int size) {
      return new ReceiptProperties[size];
    }
  };
}
