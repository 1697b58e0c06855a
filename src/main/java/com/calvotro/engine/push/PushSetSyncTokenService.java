/*
 * Applies a sync token that arrives by push: handle() queues the event data as an intent extra,
 * and the IntentService worker parses it as JSON. It passes the table and token to the provider
 * named by the authority through ContentResolver.call(), then requests an immediate sync when
 * asked.
 */
package com.calvotro.engine.push;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.CloverAccount;

import org.json.JSONObject;

public class PushSetSyncTokenService extends IntentService {
  private static final String EXTRA_EVENT_DATA = "event_data";
  private static final String KEY_AUTHORITY = "authority";
  private static final String KEY_SYNC_TOKEN = "sync_token";
  private static final String KEY_SYNC = "sync";
  private static final String KEY_TABLE = "table";

  static void handle(Context context, String data) {
    Intent intent = new Intent(context, PushSetSyncTokenService.class);
    intent.putExtra(EXTRA_EVENT_DATA, data);
    context.startService(intent);
  }
  
  public PushSetSyncTokenService() {
    super(PushSetSyncTokenService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String data = intent.getStringExtra(EXTRA_EVENT_DATA);
    if(data == null) {
      ALog.w(this, "No event data");
    }
    else {
      setSyncToken(data);
    }
  }

  private void setSyncToken(String data) {
    try {
      JSONObject json = new JSONObject(data);
      String authority = json.getString(KEY_AUTHORITY);
      Uri uri = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(authority)
        .build();
      String table = json.getString(KEY_TABLE);
      long token = Long.parseLong(json.getString(KEY_SYNC_TOKEN));
      boolean sync = json.has(KEY_SYNC) && json.getBoolean(KEY_SYNC);

      Bundle extras = new Bundle();
      extras.putString(KEY_TABLE, table);
      extras.putLong("token", token);
      getContentResolver().call(uri, "set_sync_token", authority, extras);
      ALog.w(this, "Set sync token URI: %s, table: %s to value: %d", uri, table, token);
      
      if(sync) {
        sync(uri);
        ALog.w(this, "Initiated sync for URI: %s", uri);
      }
    }
    catch(Exception ex) {
      ALog.e(EngineNotificationReceiver.class, ex, "Set sync token failed");
    }
  }

  private void sync(Uri uri) {
    Bundle bundle = new Bundle();
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    // The manual and expedited extras ask the sync framework to run this sync now, for this
    // context's account and the URI's authority.
    ContentResolver.requestSync(CloverAccount.getAccount(this), uri.getAuthority(), bundle);
  }
}
