/*
 * Implements the IMerchantManager IPC interface on behalf of MerchantService. Most methods look up
 * the merchant by id through MerchantFactory, return null or false when it is unknown, and
 * otherwise delegate to EngineMerchantImpl. Callback registration fills service.mCallbacks, which
 * the service's notify broadcasts walk. The HTTP get and post calls and activation-code merchant
 * creation are queued on MerchantService.exec and report back only through their callbacks.
 */
package com.calvotro.engine;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.authenticator.LoginActivity;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.service.IMerchantManager;
import com.calvotro.sdk.service.IMerchantManagerCallback;

class MerchantServiceBinder extends IMerchantManager.Stub {

  final MerchantService service;

  MerchantServiceBinder(MerchantService service) {
    this.service = service;
  }

  @Override
  public void registerCallback(IMerchantManagerCallback callback) throws RemoteException {
    // Null callbacks are ignored rather than passed to RemoteCallbackList.
    if (null != callback) {
      service.mCallbacks.register(callback);
    }
  }

  @Override
  public void unregisterCallback(IMerchantManagerCallback callback) throws RemoteException {
    if (null != callback) {
      service.mCallbacks.unregister(callback);
    }
  }

  @Override
  public boolean get( String merchantId, final String endpoint, final IEndpointCallback callback)  throws RemoteException {
    final EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(service, merchantId);

    // For an unknown merchant no request is sent and the callback is never called.
    if (null == merchant) {
      return false;
    }

    // The URL is built from endpoint on the binder thread before the task is queued.
    final String url = DeviceService.getDeviceService(service).buildUrl(endpoint);

    MerchantService.exec.execute( () -> {
      try {
        // The merchant's token goes with the request. Any exception is wrapped in a Result with an
        // empty body, so the caller still gets onFailure through handleHttpResult.
        Result<String> result = CloverOkHttpClient.instance(service.getContext()).get(url, merchant.getToken());
        service.handleHttpResult(result, callback, merchant.getToken());
      }
      catch (Exception ex) {
        service.handleHttpResult(new Result<String>("", ex), callback, merchant.getToken());
      }
    });

    return false;
  }

  @Override
  public boolean post( String merchantId, final String endpoint, final String body, final IEndpointCallback callback)  throws RemoteException {
    final EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(service, merchantId);

    if (null == merchant) {
      return false;
    }

    final String url = DeviceService.getDeviceService(service).buildUrl(endpoint);

    // Resolved on the binder thread that handles this call, before the task is queued, and sent
    // along with the POST.
    final String sdkVersionString = AccountAuthenticator.getCallerPackageAndVersion(service);

    MerchantService.exec.execute( () -> {
      try {
        Result<String> result = CloverOkHttpClient.instance(service.getContext()).post(url, body, merchant.getToken(), sdkVersionString);
        service.handleHttpResult(result, callback, merchant.getToken());
      }
      catch (Exception ex) {
        service.handleHttpResult(new Result<String>("", ex), callback, merchant.getToken());
      }
    });

    return false;
  }

  @Override
  public boolean addMerchant(final Bundle arg) throws RemoteException {

    MerchantFactory.getMerchantIds(service);
    boolean added = false;

    if (null != arg) {

      final String activationCode = arg.getString("activationCode", null);

      // Only bundles carrying activationCode take the asynchronous path. Anything else, including
      // a null bundle, opens LoginActivity instead.
      if (null != activationCode) { // activation code logins only
        final ResultReceiver callback = arg.getParcelable("callback");
        // Set as soon as the task is queued; whether a merchant was actually created reaches the
        // caller only through the callback.
        added = true;

        MerchantService.exec.execute(new Runnable() {
          @Override
          public void run() {
            Result<? extends Merchant> result = MerchantFactory.createMerchant(service, activationCode, null, callback);
            Merchant merchant = null;

            if (null != result) {
              merchant = result.result;
            }

            if (null != callback) {
              Bundle bundle = new Bundle();

              if (null != merchant) {
                bundle.putString("merchantId", merchant.getId());
                // Result code 1 with merchantId signals success.
                callback.send(1, bundle);
              }
              else {
                // Failure bundles are built as follows. A RemoteAppException gives the server's
                // code and message, or an empty bundle when it has no ErrorResponse. Any other
                // exception gives errorCode -1 with its message. No result, or a result with no
                // exception, gives errorCode -2. Every failure goes out with result code -1.
                if (result != null && result.exception != null) {
                  if (result.exception instanceof RemoteAppException) {
                    ErrorResponse er = ((RemoteAppException) result.exception).getErrorResponse();

                    if (er != null) {
                      bundle.putInt("errorCode", er.getCode());
                      bundle.putString("message", er.getMessage());
                    }
                  }
                  else {
                    bundle.putInt("errorCode", -1);
                    bundle.putString("message", result.exception.getMessage());
                  }
                }
                else {
                  bundle.putInt("errorCode", -2);
                }

                callback.send(-1, bundle);
              }
            }
          }
        });
      }
    }

    if (!added) {
      Intent addAccount;

      addAccount = new Intent(service, LoginActivity.class);
      // Required because the activity is started from a service context, which has no task to
      // join.
      addAccount.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      service.startActivity(addAccount);
    }

    return added;
  }

  @Override
  public String[] getMerchantIds() throws RemoteException {
    return MerchantFactory.getMerchantIds(service);
  }

  @Override
  public String getActiveMerchantId() throws RemoteException {
    final Merchant merchant = MerchantFactory.getActive(service);
    // Null when no merchant is active.
    return merchant != null ? merchant.getId() : null;
  }

  @Override
  public boolean setActiveMerchantId(String merchantId) throws RemoteException {
    final Merchant merchant = MerchantFactory.getByMerchantId(service, merchantId);
    // False for an unknown merchant, otherwise whatever setActive reports.
    return merchant != null ? merchant.setActive() : false;
  }

  @Override
  public Bundle getProperties(String merchantId) throws RemoteException {
    EngineMerchantImpl actDetails = MerchantFactory.getByMerchantId(service, merchantId);

    return actDetails != null ? actDetails.getProperties() :  null;
  }

  @Override
  public boolean setProperties(String merchantId, Bundle bundle) throws RemoteException {
    EngineMerchantImpl actDetails = MerchantFactory.getByMerchantId(service, merchantId);
    if (null != actDetails) {
      actDetails.setProperties(bundle);
    }
    // Reports only whether the merchant was found.
    return (null != actDetails);
  }

  @Override
  public Bundle getLocalProperties(String merchantId) throws RemoteException {
    EngineMerchantImpl actDetails = MerchantFactory.getByMerchantId(service, merchantId);
    return (null != actDetails) ? actDetails.getLocalProperties() : null;
  }

  @Override
  public boolean setLocalProperties(String merchantId, Bundle bundle) throws RemoteException {
    EngineMerchantImpl actDetails = MerchantFactory.getByMerchantId(service, merchantId);
    if (null != actDetails) {
      actDetails.setLocalProperties(bundle);
    }
    return (null != actDetails);
  }

  @Override
  public Bundle getEmployee(String merchantId, String employeeId) throws RemoteException {
    EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(service, merchantId);

    if (merchant != null) {
      return merchant.getEmployeeBundle(employeeId);
    }

    return null;
  }

  @Override
  public Bundle setActiveEmployee(String merchantId, final String employeeId) throws RemoteException {
    EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(service, merchantId);
    if (merchant != null) {
      merchant.setActiveEmployee(employeeId);
      return merchant.getEmployeeBundle();
    }
    return null;
  }

  @Override
  public Bundle findEmployeeIdByPin(String merchantId, String pin) throws RemoteException {
    EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(service, merchantId);
    if (merchant != null) {
      return merchant.findEmployeeBundle(pin);
    }
    return null;
  }


  @Override
  public Bundle request(String merchantId, Bundle bundle) {
    EngineMerchantImpl merchant = null;
    merchant = MerchantFactory.getByMerchantId(service, merchantId);

    // Only type 1 or 2 reaches the merchant; a missing type, any other type or an unknown merchant
    // yields null.
    if (bundle.containsKey("type")) {
      switch (bundle.getInt("type")) {
        case 1:
        case 2:
          if (null != merchant) {
            return merchant.request(bundle);
          }
          break;
      }
    }
    return null;
  }
}
