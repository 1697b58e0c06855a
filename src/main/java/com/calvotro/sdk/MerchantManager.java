/*
 * Declares the client view of the device's merchants: listener types for readiness and merchant
 * changes, a callback for pairing progress, and abstract lookup, pairing, broadcast and teardown
 * methods for an implementation to supply.
 */
package com.calvotro.sdk;

import android.content.Intent;
import android.os.Bundle;

/**
 * The merchants on the device, reached through the engine's merchant service (impl/MerchantManagerImpl).
 */
public abstract class MerchantManager {

  public interface OnMerchantManagerReadyListener {
    /** merchantManager is null when the service went away before it was ready. */
    void onMerchantManagerReady(MerchantManager merchantManager);
  }

  public interface OnActiveMerchantChangedListener {
    void onActiveMerchantChanged(Merchant merchant);

    void onMerchantAdded(Merchant merchant);

    void onMerchantRemoved(String merchantId, String merchantName);
  }

  /** Progress of addMerchant. */
  public interface AddMerchantCallback {
    void onUpdate(String merchantName, boolean callCsEnabled);

    void onSuccess(Merchant merchant);

    void onFailure(int errorCode, String message);
  }

  public abstract void addOnActiveMerchantChangedListener(OnActiveMerchantChangedListener listener);

  public abstract void removeOnActiveMerchantChangedListener(OnActiveMerchantChangedListener listener);

  /**
   * MerchantApplication tests this before calling getActive and asks for a new manager whenever it
   * is false.
   */
  public abstract boolean isBound();

  public abstract Merchant getActive();

  public abstract Merchant[] getMerchants();

  public abstract Merchant getMerchant(String merchantId);

  /**
   * Pairing data travels as a Bundle; the second overload also takes an AddMerchantCallback for
   * progress.
   */
  public abstract boolean addMerchant(Bundle pairingData);

  public abstract boolean addMerchant(Bundle pairingData, AddMerchantCallback callback);

  public abstract void sendBroadcast(Intent intent);

  public abstract void destroy();
}
