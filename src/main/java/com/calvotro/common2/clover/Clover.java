/*
 * Holds a merchant's settings as two bundles, one for merchant-wide data and one for device-local
 * data, and reads typed values out of them with fixed fallbacks. The put and putLocal methods
 * merge updates into the right bundle, build a new Merchant from both bundles and clear the cached
 * fields. Parceling writes data first and then localData, and the Parcel constructor reads them
 * back in that same order.
 */
package com.calvotro.common2.clover;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.api.CustomDiscount;
import com.calvotro.sdk.v1.merchant.Merchant;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Clover implements Parcelable {

  private final static String TAG = Clover.class.getName();
  /**
   * Read by the order title, cash management, gateway, remove-tax and logo getters.
   */
  private final Bundle data;
  /**
   * Read by the connection, testing, syncing, title suffix, self-service, account, order prefix
   * and base URL getters.
   */
  private final Bundle localData;
  private Merchant merchant;
  private List<CustomDiscount> activeCustomDiscounts;
  private List<OrderType> orderTypes;
  private List<MerchantTender> merchantTenders;
  private List<TipSuggestion> tipSuggestions;
  private ReceiptProperties receiptProperties;

  /**
   * The given bundles are stored as they are, so later put and putLocal calls also change the
   * caller's bundle objects.
   */
  public Clover(Bundle data, Bundle localData) {
    this.data = data;
    this.localData = localData;
    merchant = new Merchant(data, localData);
  }

  public Clover(Parcel in) {
    // The first bundle read becomes data and the second becomes localData, which matches the write
    // order in writeToParcel.
    this(in.readBundle(), in.readBundle());
  }

  public void putLocal(Bundle data) {
    // putAll replaces the keys that are in the update and keeps all others.
    this.localData.putAll(data);
    merchant = new Merchant(this.data, this.localData);
    clearCachedObjects();
  }

  public void put(Bundle data) {
    this.data.putAll(data);
    merchant = new Merchant(this.data, this.localData);
    clearCachedObjects();
  }

  private synchronized void clearCachedObjects() {
    orderTypes = null;
    merchantTenders = null;
    tipSuggestions = null;
    activeCustomDiscounts = null;
    receiptProperties = null;
  }

  public Merchant getMerchant() {
    return merchant;
  }

  public OrderTitle getOrderTitleType() {
    // A missing key gives NONE, but a stored name that is not an OrderTitle constant makes valueOf
    // throw IllegalArgumentException.
    return OrderTitle.valueOf(data.getString("orderTitle", OrderTitle.NONE.name()));
  }

  public enum ConnectionState {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN,
    LIMITED
  }

  public ConnectionState getConnectionStatus() {
    // For example, connectionStatus "LIMITED" gives LIMITED. If it is absent, the connectionState
    // key is used instead, and if that is absent too the result is UNKNOWN.
    String connectionStatus = localData.getString("connectionStatus");
    // if connectionStatus is null, fall back to the connectionState value
    return ConnectionState.valueOf(
        connectionStatus == null ?
            localData.getString("connectionState",
                ConnectionState.UNKNOWN.name())
            : connectionStatus
    );
  }

  public boolean isTesting() {
    return localData.getBoolean("isTesting", false);
  }

  public boolean isSyncing() {
    return localData.getBoolean("isSyncing", false);
  }

  public String getTitleSuffix() {
    return localData.getString("titleSuffix", "");
  }

  public boolean isSelfServiceEnabled() {
    // Both a missing code and an empty code count as disabled.
    return !TextUtils.isEmpty(localData.getString("selfServiceCode", null));
  }

  public boolean isCashManagementEnabled() {
    return data.getBoolean("cashManagementEnabled", false);
  }

  public Account getAccount() {
    return localData.getParcelable("account");
  }

  public MerchantGateway getMerchantGateway() {
    // The stored JSON string is parsed again on every call, so each call returns a new
    // MerchantGateway.
    String json = data.getString("merchantGateway");
    if (json == null) {
      return null;
    }
    try {
      JSONObject jsonObject = new JSONObject(json);
      return new MerchantGateway(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Checks whether the merchant gateway has key info.
   *
   * @return true if the merchant gateway has non-empty key info
   */
  public boolean isGatewaySupportsSwiping() {
    MerchantGateway merchantGateway = getMerchantGateway();
    if (merchantGateway == null) {
      return false;
    }
    JSONObject keyInfo = merchantGateway.getKeyInfo();
    // A keyInfo of {} gives false. A keyInfo that is missing or is not a JSON object also gives
    // false, because getKeyInfo returns null for it.
    return keyInfo != null && keyInfo.length() != 0;
  }

  public boolean isRemoveTaxEnabled() {
    return data.getBoolean("removeTaxEnabled", false);
  }

  // Get the order prefix to add to all orders created on this local device.
  public String getOrderPrefix() {
    return localData.getString("localDevicePropertyOrderPrefix", "");
  }

  public String getBaseWebUrl() {
    return localData.getString("baseWebUrl", null);
  }

  public String getLogoUrl() {
    return data.getString("logoUrl");
  }

  public String getReceiptLogoUrl() {
    return data.getString("receiptLogoUrl");
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeBundle(this.data);
    out.writeBundle(this.localData);
  }

  /**
   * ICloverListener's stub uses this creator to decode a Clover from an incoming transaction.
   */
  public static final Parcelable.Creator<Clover> CREATOR = new Parcelable.Creator<Clover>() {
    @Override
    public Clover createFromParcel(Parcel in) {
      return new Clover(in);
    }

    @Override
    public Clover[] newArray(int size) {
      return new Clover[size];
    }
  };

}
