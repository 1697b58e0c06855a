/*
 * Exposes a bound IOOBEService binder that lets clients read the terms URL from CloverConfig, load
 * device merchant info and set a merchant's initial PIN. The two network operations build their
 * URLs through DeviceService and call JsonHttpClient. They report the outcome by writing a code
 * and message into the caller's ResultStatus instead of throwing. A JsonHttpClientException maps
 * to its HTTP status, a RemoteAppException maps to its ErrorResponse code, and any other exception
 * maps to -1.
 */
package com.calvotro.engine.oobe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.message.NewOwnerPin;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.oobe.DeviceMerchantInfo;
import com.calvotro.common2.oobe.IOOBEService;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.http.JsonHttpClient;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.ResultStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class OOBEService extends Service {
  /**
   * Each binder method hands off to the enclosing service, so the stub keeps no state of its own.
   */
  private final IOOBEService.Stub mBinder = new IOOBEService.Stub() {

    @Override
    public String getTermsUrl() throws RemoteException {
      return CloverConfig.instance(OOBEService.this).get(C.uri.terms).toString();
    }

    @Override
    public DeviceMerchantInfo getDeviceMerchantInfo(ResultStatus resultStatus)
        throws RemoteException {
      return getInfo(resultStatus);
    }

    @Override
    public void setPin(String merchantId, String pin, ResultStatus resultStatus)
        throws RemoteException {
      updatePin(merchantId, pin, resultStatus);
    }

  };

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent i) {
    // Every bind returns the same stub instance, so all clients share one binder.
    return mBinder;
  }

  /**
   * Returns the parsed info with status 200, or null with the status set from the failure. When
   * the body is not valid JSON, the stack trace is printed and null is returned without touching
   * resultStatus.
   */
  private DeviceMerchantInfo getInfo(ResultStatus resultStatus) {
    String url = DeviceService.getDeviceService(this).buildUrl("/v2/internal/merchant_info");

    try {
      Result<String> result = JsonHttpClient.get(this, url, null);
      if (result.result != null) {
        try {
          DeviceMerchantInfo info = new DeviceMerchantInfo(new JSONObject(result.result));
          resultStatus.setStatusCode(200);
          return info;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        // A response without a body is reported as code -1 with an empty message.
        resultStatus.setStatus(-1, "");
      }
    } catch (Exception e) {
      // These defaults apply to exceptions of any other type: code -1 and a null message.
      int code = -1;
      String msg = null;
      if (e instanceof JsonHttpClientException) {
        JsonHttpClientException ce = ((JsonHttpClientException) e);
        code = ce.getStatusCode();
        msg = e.getMessage();
      } else if (e instanceof RemoteAppException) {
        ErrorResponse er = ((RemoteAppException)e).getErrorResponse();
        code = er.getCode();
        msg = er.getMessage();
      }
      resultStatus.setStatus(code,  msg);
    }

    return null;
  }

  /**
   * The merchant is looked up locally first because its token authenticates the POST; an unknown
   * id yields status 500 and no network call is made.
   */
  private void updatePin(String merchantId, String merchantPin, ResultStatus resultStatus) {
    String url = DeviceService.getDeviceService(this).buildUrl("/v2/internal/set_initial_pin");

    Merchant merchant = MerchantFactory.getByMerchantId(this, merchantId);
    if (merchant == null) {
      resultStatus.setStatus(500, "invalid merchant id");
    } else {

      NewOwnerPin.Request request = new NewOwnerPin.Request();
      request.pin = merchantPin;
      // Fills the common request fields from the merchant before the request is sent.
      Utils.updateBaseRequest(request, merchant);

      try {
        NewOwnerPin ownerPin = JsonHttpClient
            .post(this, url, request,
                NewOwnerPin.class, merchant.getToken());

        // Status 200 is set as soon as post returns without throwing.
        resultStatus.setStatusCode(200);
      } catch (Exception e) {
        int code = -1;
        String msg = null;
        if (e instanceof JsonHttpClientException) {
          JsonHttpClientException ce = ((JsonHttpClientException) e);
          code = ce.getStatusCode();
          msg = e.getMessage();
        } else if (e instanceof RemoteAppException) {
          ErrorResponse er = ((RemoteAppException) e).getErrorResponse();
          code = er.getCode();
          msg = er.getMessage();
        }
        resultStatus.setStatus(code, msg);
      }
    }
  }

}
