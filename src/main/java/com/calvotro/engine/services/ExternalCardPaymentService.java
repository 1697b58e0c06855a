/*
 * Answers every intent by broadcasting a READ_CARD_FAILURE intent that carries failure code 5 and
 * no message.
 */
package com.calvotro.engine.services;

import android.app.IntentService;
import android.content.Intent;

/**
 * A stub for ExternalCardPaymentService that fails on all calls.
 */

public class ExternalCardPaymentService extends IntentService {

    private static final String TAG = "ExternalCardPaymentService";

    public ExternalCardPaymentService() {
        super(ExternalCardPaymentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All external payments fail.
        sendErrorIntent(5, null);
    }

    /**
     * The failureMessage extra is added only when details are non-null, so receivers find it
     * absent rather than null.
     */
    private void sendErrorIntent(final int error, String errorDetails) {
        Intent failure = new Intent("com.calvotro.intent.READ_CARD_FAILURE");
        failure.putExtra("failure", error);
        if (errorDetails != null) {
            failure.putExtra("failureMessage", errorDetails);
        }
        sendBroadcast(failure);
    }
}
