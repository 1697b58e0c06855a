/*
 * Posts a merchant's new PIN to the set_initial_pin endpoint on the IntentService worker thread
 * and reports the outcome by broadcast. A non-null response broadcasts INITIAL_PIN_DONE and stores
 * the local csIsPinSet flag. A null response or any exception broadcasts INITIAL_PIN_ERROR with a
 * message and code.
 */
package com.calvotro.engine.services;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.message.NewOwnerPin;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.engine.io.http.JsonHttpClient;
import com.calvotro.sdk.Merchant;

public class SetNewPinService extends IntentService {
  public static String TAG = "SetNewPinService";
  String    merchantToken;
  String mNewPin;

  public SetNewPinService() {
    super(TAG);
  }

  /**
   * The intent must carry the "mNewPin" and "merchantToken" string extras, since the token alone
   * selects the merchant whose PIN is set.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    mNewPin = intent.getStringExtra("mNewPin");
    merchantToken = intent.getStringExtra("merchantToken");

    Merchant merchant = MerchantFactory.getByToken(this, merchantToken);
    // An unknown token ends handling without any broadcast, so listeners receive neither the done
    // nor the error action.
    if (merchant==null) return;
    DeviceService deviceService = DeviceService.getDeviceService(this);
    String url = deviceService.buildUrl("/v2/internal/set_initial_pin");
    NewOwnerPin.Request req = new NewOwnerPin.Request();
    req.pin = mNewPin;
    Utils.updateBaseRequest(req, merchant);

    try {

      NewOwnerPin resp =
          JsonHttpClient.post(
              this, url,
              req, NewOwnerPin.class, merchant.getToken()
                                     );
      if (resp != null) {
        sendSetPinDone();
        merchant.setBooleanLocalProperty("csIsPinSet", true);
      } else {
        sendErrorMessage(getString(R.string.L_engine_Unknown_Error), 0);
      }
    } catch (Exception e) {
      // Error details come from a RemoteAppException thrown directly or wrapped one level deep as
      // the cause. Any other failure is reported as code 0 with the message "TransportError".
      ErrorResponse errorResponse = null;
      if (e instanceof RemoteAppException) {
        RemoteAppException ex = (RemoteAppException) e;
        errorResponse = ex.getErrorResponse();
      } else if((e.getCause() != null) && (e.getCause() instanceof RemoteAppException)) {
        errorResponse = ((RemoteAppException) e.getCause()).getErrorResponse();
      } else {
        errorResponse = new ErrorResponse(0, "TransportError");
      }
      sendErrorMessage(errorResponse.getMessage(), errorResponse.getCode());
    }
  }

  /**
   * Receivers read the "message" and "errorCode" extras. Code 0 also covers the null-response
   * case, where the message is the localized unknown-error string.
   */
  private void sendErrorMessage(final String message, int code) {
    Intent intent = new Intent("com.calvotro.intent.action.INITIAL_PIN_ERROR");
    intent.putExtra("message", message);
    intent.putExtra("errorCode", code);
    SetNewPinService.this.sendBroadcast(intent);


  }
  private void sendSetPinDone() {
    Intent intent = new Intent("com.calvotro.intent.action.INITIAL_PIN_DONE");
    SetNewPinService.this.sendBroadcast(intent);
  }
}
