/*
 * Sync adapter that reuses the shared simple-sync behaviour and only supplies the server path from
 * which payment card configuration is fetched. Both constructors pass their flags straight to the
 * base class.
 */
package com.calvotro.engine.paymentcardconfig;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncAdapter;

public class PaymentCardConfigAdapter extends SimpleSyncAdapter {

    public PaymentCardConfigAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public PaymentCardConfigAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    protected String getUri() {
        return "/v3/internal/payment_card/config";
    }
}
