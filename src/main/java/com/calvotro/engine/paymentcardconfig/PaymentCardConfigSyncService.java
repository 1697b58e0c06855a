/*
 * Sync service whose adapter factory builds a PaymentCardConfigAdapter on the application context,
 * with automatic initialization enabled.
 */
package com.calvotro.engine.paymentcardconfig;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class PaymentCardConfigSyncService extends SimpleSyncService<PaymentCardConfigAdapter> {
    @Override
    protected PaymentCardConfigAdapter newSyncAdapter(Context context) {
        return new PaymentCardConfigAdapter(context.getApplicationContext(), true);
    }
}
