/*
 * Applies fault push events off the main thread. handle starts this service with the raw payload,
 * and onHandleIntent drops an intent that has none. The payload's "content_uri" gets the device
 * account added as query parameters, and then the provider's "fault" method is called once for
 * each entry in "uuids". With no account nothing happens; a parse or call error stops the
 * remaining uuids and is logged.
 */
package com.calvotro.engine.push;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.CloverAccount;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushFaultService extends IntentService {

    private static final String EXTRA_EVENT_DATA = "event_data";

    private static final String KEY_FAULT_CONTENT_URI = "content_uri";
    private static final String KEY_FAULT_UUIDS = "uuids";
    public static final String ACCOUNT_NAME_PARAM = "account_name";
    public static final String ACCOUNT_TYPE_PARAM = "account_type";

    /**
     * Package-private entry point used by EngineNotificationReceiver for fault events.
     */
    static void handle(Context context, String eventData) {
        Intent intent = new Intent(context, PushFaultService.class);
        intent.putExtra(EXTRA_EVENT_DATA, eventData);

        context.startService(intent);
    }

    public PushFaultService() {
        super(PushFaultService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String eventData = intent.getStringExtra(EXTRA_EVENT_DATA);

        if (eventData == null) {
            ALog.w(this, "No event data");
            return;
        }

        fault(eventData);
    }

    private void fault(String eventData) {
        Account account = CloverAccount.getAccount(this);

        if (account == null) {
            return;
        }

        try {
            JSONObject dataObject = new JSONObject(eventData);

            final Uri contentUri = Uri.parse(dataObject.getString(KEY_FAULT_CONTENT_URI));
            final JSONArray uuids = dataObject.getJSONArray(KEY_FAULT_UUIDS);

            Uri accountAugmentedUri = contentUriWithAccount(contentUri, account);

            for (int i = 0; i < uuids.length(); i++) {
                String uuid = uuids.getString(i);

                Uri uri = accountAugmentedUri.buildUpon().appendPath("u").appendPath(uuid).build();

                ALog.w(this, "Faulting URI: %s", uri);

                // The full URI string is also the method argument, and no extras bundle is passed.
                getContentResolver().call(uri, "fault", uri.toString(), null);
            }
        } catch (Exception e) {
            ALog.e(EngineNotificationReceiver.class, e, "Fault failed");
        }
    }

    // Updates content provider URI with sync account info so that sync provider can resolve to
    // correct database for the given account.
    public static Uri contentUriWithAccount(Uri uri, Account account) {
        // The name and type are appended as query parameters, keeping any existing ones.
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(ACCOUNT_NAME_PARAM, account.name);
        builder.appendQueryParameter(ACCOUNT_TYPE_PARAM, account.type);
        return builder.build();
    }

}
