/*
 * Reads device-level values for the network layer. Device id, merchant id and auth token come
 * first from the Merchant settings and, when those are empty, from a call on the engine content
 * provider. The serial, user agent and base URL come from the build info, the package manager and
 * CloverConfig. A failed fallback lookup is only logged at debug level, so the caller gets
 * whatever settings returned, which may be null or empty.
 */
package com.calvotro.core.di.module;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.settings.CloverSettings;

public class CloverModule {
    public static final String TAG = "CloverModule";

    /**
     * Example: if the settings hold no device_id and the engine provider answers with a Bundle
     * containing "deviceId", that value is returned. If neither source has one, the result is null
     * or empty.
     */
    public String provideDeviceId(Context context) {
        String deviceId = CloverSettings.Merchant.getString(context.getContentResolver(), "device_id");
        if (TextUtils.isEmpty(deviceId)) {
            try {
                // acquireContentProviderClient returns null when no provider is registered for the
                // URI, hence the check. The engine's call() may also return no Bundle.
                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(CloverSettings.ENGINE_CONTENT_URI);
                if (client != null) {
                    Bundle bundle = client.call("get", "deviceId", null);
                    if (bundle != null) {
                        deviceId = bundle.getString("deviceId");
                    }
                }
            } catch (RemoteException | IllegalArgumentException | SecurityException e) {
                Log.d(TAG, CloverSettings.ENGINE_CONTENT_URI + " not available");
            }
        }
        return deviceId;
    }

    /**
     * Same two-step lookup as the device id, using the merchant_id setting and the "merchantId"
     * key.
     */
    public String provideMerchantId(Context context) {
        String merchantId = CloverSettings.Merchant.getString(context.getContentResolver(), "merchant_id");
        if (TextUtils.isEmpty(merchantId)) {
            try {
                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(CloverSettings.ENGINE_CONTENT_URI);
                if (client != null) {
                    Bundle bundle = client.call("get", "merchantId", null);
                    if (bundle != null) {
                        merchantId = bundle.getString("merchantId");
                    }
                }
            } catch (RemoteException | IllegalArgumentException | SecurityException e) {
                Log.d(TAG, CloverSettings.ENGINE_CONTENT_URI + " not available");
            }
        }
        return merchantId;
    }

    /**
     * Same settings-then-provider lookup, using the auth_token setting and the "token" key.
     */
    public String provideToken(Context context) {
        String token = CloverSettings.Merchant.getString(context.getContentResolver(), "auth_token");
        if (TextUtils.isEmpty(token)) {
            token = CloverSettings.Merchant.getString(context.getContentResolver(), "auth_token");
            if (TextUtils.isEmpty(token)) {
                try {
                    ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(CloverSettings.ENGINE_CONTENT_URI);
                    if (client != null) {
                        Bundle bundle = client.call("get", "token", null);
                        if (bundle != null) {
                            token = bundle.getString("token");
                        }
                    }
                } catch (RemoteException | IllegalArgumentException | SecurityException e) {
                    Log.d(TAG, CloverSettings.ENGINE_CONTENT_URI + " not available");
                }
            }
        }
        return token;
    }

    public String provideSerial() {
        return Build.SERIAL;
    }

    /**
     * Example: package "com.example.pos" with versionCode 42 gives "com.example.pos-42". If the
     * package info cannot be found, only the package name is returned.
     */
    public String provideUserAgent(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            pkg = pkg + '-' + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
        return pkg;
    }

    /**
     * The base URL comes from the C.uri.internal config entry, turned into a string.
     */
    public String provideBaseURL(Context context) {
        CloverConfig config = CloverConfig.instance(context);
        return config.get(C.uri.internal).toString();
    }
}
