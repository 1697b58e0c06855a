package com.calvotro.common2.logosync;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the business logo sync on refresh_merchant_props.
 */
public class BusinessLogoSyncReceiver extends LogoSyncReceiver {
    @Override
    protected Intent getSvcIntent(Context context) {
        return new Intent(context, BusinessLogoSyncService.class);
    }
}
