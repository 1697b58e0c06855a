package com.calvotro.common2.logosync;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the receipt logo sync on refresh_merchant_props.
 */
public class ReceiptLogoSyncReceiver extends LogoSyncReceiver {
    @Override
    protected Intent getSvcIntent(Context context) {
        return new Intent(context, ReceiptLogoSyncService.class);
    }
}
