/*
 * Serves the version 1 merchant AIDL interface for one account, backed by the engine merchant
 * object looked up at construction. Reads need MERCHANT_R and writes need MERCHANT_W, checked
 * through ServiceHelper before any work, and calls that pass set status 200. Write calls clear the
 * Binder calling identity around the merchant setters and restore it afterwards. A
 * merchant-properties change schedules a fresh merchant snapshot to every registered remote
 * listener on NotifyExecutor. destroy must be called to drop the listeners and unhook from the
 * merchant.
 */
package com.calvotro.engine.merchant.v1;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.NotifyExecutor;
import com.calvotro.engine.ServiceHelper;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.merchant.MerchantBinder;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.merchant.IMerchantListener;
import com.calvotro.sdk.v1.merchant.IMerchantService;
import com.calvotro.sdk.v1.merchant.MerchantAddress;

public class V1MerchantBinder extends IMerchantService.Stub implements MerchantBinder,
    Merchant.OnMerchantChangedListener {
  private final Context context;
  private final Account account;
  private EngineMerchantImpl merchantImpl;
  private final ServiceHelper serviceHelper;

  /**
   * RemoteCallbackList drops a listener by itself when the listener's process dies.
   */
  private final RemoteCallbackList<IMerchantListener> listeners =
      new RemoteCallbackList<IMerchantListener>();

  /**
   * Throws IllegalArgumentException when no merchant exists for the account, which MerchantService
   * catches. On success the binder registers itself on the merchant, which destroy later undoes.
   */
  public V1MerchantBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
    this.merchantImpl = MerchantFactory.getByAccount(context, account);
    if (merchantImpl == null) {
      throw new IllegalArgumentException("unable to obtain merchant for account: " + account);
    }
    this.merchantImpl.addOnMerchantChangedListener(this);
    this.serviceHelper = new ServiceHelper(context, account);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calvotro.sdk.v1.merchant.IMerchantService#getMerchant(com.calvotro.
   * sdk.v1.ResultStatus)
   */
  @Override
  public com.calvotro.sdk.v1.merchant.Merchant getMerchant(ResultStatus resultStatus) throws RemoteException {
    // On a failed check, null is returned and the status code is whatever the helper left in
    // resultStatus.
    if (!this.serviceHelper.hasPermission(Permission.MERCHANT_R, resultStatus)) {
      return null;
    }

    Bundle merchantData = this.merchantImpl.getProperties();
    Bundle merchantLocalData = this.merchantImpl.getLocalProperties();

    // 200 is set only after both property bundles have been read.
    resultStatus.setStatusCode(200);
    return new com.calvotro.sdk.v1.merchant.Merchant(merchantData, merchantLocalData);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calvotro.sdk.v1.merchant.IMerchantService#setAddress(com.calvotro.
   * sdk.v1.merchant.MerchantAddress,
   * com.calvotro.sdk.v1.ResultStatus)
   */
  @Override
  public void setAddress(MerchantAddress address, ResultStatus resultStatus) throws RemoteException {
    if (!this.serviceHelper.hasPermission(Permission.MERCHANT_W, resultStatus)) {
      return;
    }

    // TODO perhaps this should happen in the client context so it gets synced?
    long ident = Binder.clearCallingIdentity();
    // The seven setters run with the caller's identity cleared by the line above, so they act as
    // this process. Each address field is copied as given, and the identity is put back only after
    // all of them return.
    this.merchantImpl.setAddress1(address.getAddress1());
    this.merchantImpl.setAddress2(address.getAddress2());
    this.merchantImpl.setAddress3(address.getAddress3());
    this.merchantImpl.setCity(address.getCity());
    this.merchantImpl.setState(address.getState());
    this.merchantImpl.setZip(address.getZip());
    this.merchantImpl.setCountry(address.getCountry());

    Binder.restoreCallingIdentity(ident);
    resultStatus.setStatusCode(200);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calvotro.sdk.v1.merchant.IMerchantService#setPhoneNumber(java.lang
   * .String, com.calvotro.sdk.v1.ResultStatus)
   */
  @Override
  public void setPhoneNumber(String phoneNumber, ResultStatus resultStatus) throws RemoteException {
    if (!this.serviceHelper.hasPermission(Permission.MERCHANT_W, resultStatus)) {
      return;
    }

    // TODO perhaps this should happen in the client context so it gets synced?
    long ident = Binder.clearCallingIdentity();
    this.merchantImpl.setPhoneNumber(phoneNumber);

    Binder.restoreCallingIdentity(ident);
    resultStatus.setStatusCode(200);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calvotro.sdk.v1.merchant.IMerchantService#setUpdateStock(boolean,
   * com.calvotro.sdk.v1.ResultStatus)
   */
  @Override
  public void setUpdateStock(boolean updateStock, ResultStatus resultStatus) throws RemoteException {
    if (!this.serviceHelper.hasPermission(Permission.MERCHANT_W, resultStatus)) {
      return;
    }

    // TODO perhaps this should happen in the client context so it gets synced?
    long ident = Binder.clearCallingIdentity();
    // Turning update-stock on also turns track-stock on, and setTrackStock(false) turns
    // update-stock off. Together these keep update-stock on only while track-stock is on.
    if (updateStock) {
      this.merchantImpl.setTrackStock(true);
    }
    this.merchantImpl.setUpdateStock(updateStock);

    Binder.restoreCallingIdentity(ident);
    resultStatus.setStatusCode(200);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calvotro.sdk.v1.merchant.IMerchantService#setTrackStock(boolean,
   * com.calvotro.sdk.v1.ResultStatus)
   */
  @Override
  public void setTrackStock(boolean trackStock, ResultStatus resultStatus) throws RemoteException {
    if (!this.serviceHelper.hasPermission(Permission.MERCHANT_W, resultStatus)) {
      return;
    }

    // TODO perhaps this should happen in the client context so it gets synced?
    long ident = Binder.clearCallingIdentity();
    // Update-stock is cleared before tracking is disabled. For example, setTrackStock(false) after
    // setUpdateStock(true) leaves both off.
    if (!trackStock) {
      this.merchantImpl.setUpdateStock(false);
    }
    this.merchantImpl.setTrackStock(trackStock);

    Binder.restoreCallingIdentity(ident);
    resultStatus.setStatusCode(200);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calvotro.sdk.v1.merchant.IMerchantService#addListener(com.calvotro.
   * sdk.v1.merchant.IMerchantListener,
   * com.calvotro.sdk.v1.ResultStatus)
   */
  @Override
  public void addListener(IMerchantListener listener, ResultStatus resultStatus)
      throws RemoteException {
    // Listeners receive the full merchant, so they need the same read permission.
    if (!this.serviceHelper.hasPermission(Permission.MERCHANT_R, resultStatus)) {
      return;
    }
    // The cookie object is not read anywhere in this class. Registering the same listener binder
    // again replaces its earlier entry instead of adding a second one.
    this.listeners.register(listener, new Object());
    resultStatus.setStatusCode(200);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calvotro.sdk.v1.merchant.IMerchantService#removeListener(com.calvotro
   * .sdk.v1.merchant.IMerchantListener,
   * com.calvotro.sdk.v1.ResultStatus)
   */
  @Override
  public void removeListener(IMerchantListener listener, ResultStatus resultStatus)
      throws RemoteException {
    // For now, we will not check permissions here.
    this.listeners.unregister(listener);
    // Unregistering a listener that was never added makes unregister return false, and the call
    // still reports 200.
    resultStatus.setStatusCode(200);
  }

  /*
   * (non-Javadoc)
   * @see com.calvotro.sdk.Merchant.OnMerchantChangedListener#
   * onActiveEmployeeChanged ()
   */
  @Override
  public void onActiveEmployeeChanged() {
    // Only logged. Listeners hear about property changes alone, not employee or local-property
    // changes.
    ALog.i(this, "active employee changed");
  }

  /*
   * (non-Javadoc)
   * @see com.calvotro.sdk.Merchant.OnMerchantChangedListener#
   * onMerchantPropertiesChanged ()
   */
  @Override
  public void onMerchantPropertiesChanged() {
    ALog.i(this, "properties changed");
    // Work goes to NotifyExecutor, so the remote callbacks run on the executor rather than inside
    // the merchant's change callback.
    NotifyExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        notifyOnMerchantChangedListeners();
      }
    });
  }

  /**
   * getMerchant runs with a fresh status. If its permission check fails it returns null, and every
   * listener is then sent null.
   */
  private void notifyOnMerchantChangedListeners() {
    ResultStatus status = new ResultStatus();
    com.calvotro.sdk.v1.merchant.Merchant merchant;
    try {
      merchant = getMerchant(status);
    } catch (RemoteException ex) {
      ex.printStackTrace();
      // The counter key is the class name plus the exception type, such as
      // V1MerchantBinder.exception.RemoteException.
      Counters.instance(context).increment(
          V1MerchantBinder.class.getSimpleName() + ".exception."
              + ex.getClass().getSimpleName());
      return;
    }
    // beginBroadcast must be matched by finishBroadcast below. RemoteCallbackList allows only one
    // broadcast at a time, so finishBroadcast runs even when listeners fail.
    int count = this.listeners.beginBroadcast();
    for (int i = 0; i < count; i++) {
      try {
        this.listeners.getBroadcastItem(i).onMerchantChanged(merchant);
      } catch (Exception ex) {
        ex.printStackTrace();
        Counters.instance(context).increment(
            V1MerchantBinder.class.getSimpleName() + ".exception."
                + ex.getClass().getSimpleName());
      }
    }
    this.listeners.finishBroadcast();
  }

  /*
   * (non-Javadoc)
   * @see com.calvotro.sdk.Merchant.OnMerchantChangedListener#
   * onMerchantLocalPropertiesChanged ()
   */
  @Override
  public void onMerchantLocalPropertiesChanged() {
    ALog.i(this, "local properties changed");
  }

  @Override
  public void destroy() {
    // kill unregisters every listener and makes later register calls fail. Removing the merchant
    // listener afterwards stops further notifications from being scheduled.
    this.listeners.kill();
    this.merchantImpl.removeOnMerchantChangedListener(this);
  }

  /**
   * Static helper that sends a system broadcast carrying the merchant id and account. It uses no
   * binder instance and none of its listeners.
   */
  public static void broadcastMerchantChanged(Context context, String merchantId, Account account) {
    Intent intent = new Intent("com.calvotro.sdk.merchant.intent.action.MERCHANT_CHANGED");
    intent.putExtra("clover.intent.extra.MERCHANT_ID", merchantId);
    intent.putExtra("clover.intent.extra.ACCOUNT", account);
    context.sendBroadcast(intent);
  }
}
