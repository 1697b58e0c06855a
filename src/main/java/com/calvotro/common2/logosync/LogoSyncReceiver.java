package com.calvotro.common2.logosync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.v1.app.AppNotification;

/**
 * Broadcast receiver that starts a new sync service to download the latest logo image.
 * App notifications are only acted upon for the refresh_merchant_props event.
 */
/* package */ abstract class LogoSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /* Ignore app notifications other than refresh_merchant_props. */
        if (!"com.calvotro.sdk.app.intent.action.APP_NOTIFICATION".equals(intent.getAction())
                || "refresh_merchant_props".equals(new AppNotification(intent).appEvent)) {
            // Any action other than an app notification always starts the sync. An app
            // notification is parsed only after that check, and only refresh_merchant_props
            // passes.
            context.startService(getSvcIntent(context));
        }
    }

    /**
     * Returns subclass specific {@link Intent}
     *
     * @param context a {@link Context} instance
     * @return the subclass specific {@link Intent}
     */
    protected abstract Intent getSvcIntent(Context context);
}
