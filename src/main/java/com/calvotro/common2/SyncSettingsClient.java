/*
 * Reads per-authority sync settings from the sync-settings data and answers whether periodic sync
 * is enabled for an authority. Every lookup fetches and parses the data afresh, and nothing is
 * cached.
 */
package com.calvotro.common2;

import android.content.Context;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.SimpleSyncClient;
import com.calvotro.sdk.v3.merchant.SyncSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSettingsClient extends SimpleSyncClient {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.sync_settings");

    public SyncSettingsClient(final Context context) {
        super(context);
    }

    /**
     * Expects a JSON object whose elements array holds JSON strings, each parsed into a
     * SyncSettings keyed by its authority; a later duplicate authority replaces an earlier one.
     * Null data gives an empty map, and a parse failure is logged and returns whatever entries
     * were added before it.
     */
    private Map<String, SyncSettings> getSyncSettings() {
        Map<String, SyncSettings> syncSettingsMap = new HashMap<String, SyncSettings>();
        try {
            byte[] data = getData();
            if (data != null) {
                JSONObject syncSettings = new JSONObject(new String(data));
                JSONArray elements = (JSONArray) syncSettings.get("elements");
                for (int i = 0; i < elements.length(); i++) {
                    SyncSettings syncSettings1 = new SyncSettings(new String(elements.getString(i)));
                    syncSettingsMap.put(syncSettings1.getAuthority(), syncSettings1);
                }
            }
        } catch (Exception e) {
            ALog.e(this, e, "failed deserializing sync settings");
        }
        return syncSettingsMap;
    }

    public SyncSettings getSyncSetting(final String authority) {
        SyncSettings syncSettings = null;
        Map<String, SyncSettings> syncSettingsMap = getSyncSettings();
        if(syncSettingsMap != null) {
            syncSettings = syncSettingsMap.get(authority);
        }
        return syncSettings;
    }
    /**
     * Defaults to true when the authority has no settings; otherwise the flag must be present and
     * true.
     */
    public boolean isPeriodicEnabled(final String authority) {
        boolean periodicEnabled = true;
        SyncSettings syncSettings = getSyncSetting(authority);
        if(syncSettings != null) {
            periodicEnabled = syncSettings.isNotNullPeriodicEnabled() && syncSettings.getPeriodicEnabled();
        }
        return periodicEnabled;
    }

    @Override
    protected String getAuthority() {
        return "com.calvotro.sync_settings";
    }
}
