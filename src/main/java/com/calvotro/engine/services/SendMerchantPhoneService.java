/*
 * Posts a merchant's phone number and owner name to an internal account endpoint, then reports the
 * outcome by broadcast. onHandleIntent copies the intent's "phoneNumber", "merchantName" and
 * "merchantToken" into fields, which sendPhoneToCS then reads. IntentService runs its intents one
 * at a time on a worker thread, so the fields hold the current intent's values and the HTTP call
 * may block. A successful post broadcasts SEND_PHONE_DONE. Any exception is reduced to a code and
 * message and broadcast as SEND_PHONE_ERROR.
 */
package com.calvotro.engine.services;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.message.SendMerchantPhoneToCS;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.sdk.Merchant;

public class SendMerchantPhoneService extends IntentService {

    public static String TAG = SendMerchantPhoneService.class.getSimpleName();
    private String mOwnerName;
    private String mPhoneNumber;
    String merchantToken;

    public SendMerchantPhoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mPhoneNumber = intent.getStringExtra("phoneNumber");
        mOwnerName = intent.getStringExtra("merchantName");
        merchantToken = intent.getStringExtra("merchantToken");
        sendPhoneToCS();

    }

    private void sendPhoneToCS() {
        DeviceService ds = DeviceService.getDeviceService(this);
        String uriString = ds.buildUrl("/v2/internal/account/send_phone_to_cs");

        // The token comes from the intent. A null merchant that reaches the post call throws
        // inside the try block and is reported like any other failure.
        Merchant merchant = MerchantFactory.getByToken(this, merchantToken);

        SendMerchantPhoneToCS.Request request = new SendMerchantPhoneToCS.Request();
        // ANDROID_ID is sent as the request's secureId.
        request.secureId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        request.phoneNumber = mPhoneNumber;
        request.name = mOwnerName;

        Utils.updateBaseRequest(request, merchant);

        try {
            CloverOkHttpClient cloverOkHttpClient = CloverOkHttpClient.instance(this);
            cloverOkHttpClient.post(uriString, request, SendMerchantPhoneToCS.class, merchant.getToken());
            // Reached only when post returns without throwing, so the done broadcast is never sent
            // after an error.
            showPhoneResult();
        } catch (Exception ex) {
            ErrorResponse errorResponse;
            // Uses the server's error when the exception is a RemoteAppException or wraps one as
            // its direct cause. Anything else becomes code 0 with the message "TransportError".
            if (ex instanceof RemoteAppException) {
                errorResponse = ((RemoteAppException) ex).getErrorResponse();
            } else {
                if (ex.getCause() != null && ex.getCause() instanceof RemoteAppException) {
                    errorResponse = ((RemoteAppException) ex.getCause()).getErrorResponse();
                } else {
                    errorResponse = new ErrorResponse(0, "TransportError");
                }
            }
            sendErrorMessage(errorResponse.getMessage(), errorResponse.getCode());
        }
    }

    private void showPhoneResult() {

        Intent intent = new Intent("com.calvotro.intent.action.SEND_PHONE_DONE");
        this.sendBroadcast(intent);
    }

    /**
     * Receivers read the "message" string extra and the "errorCode" int extra.
     */
    private void sendErrorMessage(String error, int errorCode) {
        Intent intent = new Intent("com.calvotro.intent.action.SEND_PHONE_ERROR");
        intent.putExtra("message", error);
        intent.putExtra("errorCode", errorCode);
        this.sendBroadcast(intent);
    }
}
