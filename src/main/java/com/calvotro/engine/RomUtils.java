package com.calvotro.engine;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.LoadKey;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.engine.io.AppsIntentService;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.http.DeviceHttpClient;
import com.calvotro.settings.CloverSettings;

import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Static helpers that read merchant settings, create the device account, and report activation.
 */
public class RomUtils {

    /**
     * A single thread, so overlapping createCloverAccount calls create merchants one at a time, in
     * the order they were called.
     */
    private static final Executor ADD_ACCOUNT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Get the device ID
     */
    public static String getDeviceId(final Context context) {
        return CloverSettings.Merchant.getString(context.getContentResolver(), "device_id");
    }

    /**
     * Gets the KeyStore
     */
    public static KeyStore getKeyStore(final Context context) {
        return DeviceHttpClient.getKeyStore(context);
    }

    /**
     * Get the token for the device
     */
    private static String getToken(final Context context) {
        return CloverSettings.Merchant.getString(context.getContentResolver(), "auth_token");
    }

    /**
     * Get the owner account id
     */
    public static String getAccountId(final Context context) {
        return CloverSettings.Merchant.getString(context.getContentResolver(), "owner_id");
    }

    /**
     * Get the owner email
     */
    public static String getAccountEmail(final Context context) {
        return CloverSettings.Merchant.getString(context.getContentResolver(), "owner_email");
    }

    /**
     * Create the account for the device
     */
    public static void createCloverAccount(final Context context) {
        // The settings are read on the calling thread. Only merchant creation and what follows run
        // on the executor.
        final String token = getToken(context);
        final String accountId = getAccountId(context);
        final String accountEmail = getAccountEmail(context);
        // Bound to the calling thread's Looper, so that thread must have one. The provisioning
        // observer's callbacks run on it.
        final Handler handler = new Handler();
        ADD_ACCOUNT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final EngineMerchantImpl merchant = MerchantFactory.createMerchant(context, token, null, null, accountId, accountEmail);
                // A null merchant means nothing else is started; only a warning is logged.
                if (null != merchant) {
                    AppsIntentService.start(context, new Account(merchant.mAccountName, "com.calvotro.account"));
                    LoadKey.start(context, merchant.getId(), true);
                    checkIfProvisioned(context, handler);

                    // After creating the account, start the autostar service
                    Intent intent = new Intent("com.calvotro.intent.action.AUTOSTAR").setPackage("com.calvotro.engine");
                    context.startService(intent);
                }
                else {
                    ALog.w(this, "Could not add account %s", accountId);
                }
            }
        });
    }

    public static boolean isProvisioned(final Context context) {
        boolean provisioned = false;
        try {
            // API 17 and later keep DEVICE_PROVISIONED in Settings.Global; older releases keep it
            // in Settings.System.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                provisioned = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
            } else {
                provisioned = Settings.System.getInt(context.getContentResolver(), Settings.System.DEVICE_PROVISIONED, 0) != 0;
            }
        }
        catch (RuntimeException e) {
            // If the setting can't be read, the device counts as not provisioned.
            ALog.w(RomUtils.class, e, "could not get provisioned status");
        }
        return provisioned;
    }

    /**
     * Registers a content observer for the provisioned setting and does a check for the provisioned status.
     * Once provisioned, activation completion is reported.
     *
     * @param handler The handler to run {@link android.database.ContentObserver}'s callbacks on
     */
    public static void checkIfProvisioned(final Context context, final Handler handler) {

        // register a content observer to listen for provisioned status changes
        final ContentObserver observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (isProvisioned(context)) {
                    context.getContentResolver().unregisterContentObserver(this);
                    activationComplete(context);
                }
            }
        };
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, observer);

        // Also check now in case the provisioned status changed prior to our observer registration.
        if (isProvisioned(context)) {
            context.getContentResolver().unregisterContentObserver(observer);
            activationComplete(context);
        }
    }

    /**
     * Queues the activation complete notification for the server
     *
     * @return true if an active merchant was found and the task was queued
     */
    private static boolean activationComplete(final Context context) {
        final EngineMerchantImpl merchant = MerchantFactory.getActive(context);
        if (merchant != null) {
            TaskIntentService.queueTask(
                    context,
                    merchant,
                    String.format(Locale.US, "/v2/merchant/%s/devices/activation_complete", merchant.getId()),
                    new CoreBaseRequest(),
                    false,
                    0,
                    null);

            return true;
        }
        return false;
    }
}
