/*
 * Syncs the merchant's devices between the server's devices endpoint and the local V2 device
 * table, reusing the simple-sync flow. Downloads are answered from the local table. Uploads
 * serialize one device looked up by id. After an upload without errors, a payments update
 * broadcast with force set is sent. After every sync, a missing stored device id is filled in from
 * the device that matches this hardware's serial.
 */
package com.calvotro.engine.merchantdevices;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.calvotro.common.util.Utils;
import com.calvotro.common2.merchantdevices.MerchantDevices;
import com.calvotro.engine.simplesync.SimpleSyncAdapter;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.device.Device;
import com.calvotro.sdk.v3.merchant.MerchantDevicesV2Contract;
import com.calvotro.settings.CloverSettings;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MerchantDevicesSyncAdapter extends SimpleSyncAdapter
{
  private static final String ACTION_UPDATE = "com.calvotro.leafcutter.payments.intent.action.LEAFCUTTER_UPDATE";
  private static final String EXTRA_FORCE = "force";
  public MerchantDevicesSyncAdapter(Context context, boolean syncActive)
  {
    super(context, syncActive);
  }
  
  public MerchantDevicesSyncAdapter(Context context, boolean syncActive, boolean retry) {
    super(context, syncActive, retry);
  }
  
  /**
   * The preference step runs after the parent sync whatever the sync's outcome, because syncResult
   * is not checked here.
   */
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
  {
    super.onPerformSync(account, extras, authority, provider, syncResult);
    fixDeviceIdPref();
  }


  protected String getUri()
  {
    return "/v3/merchants/" + CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id") + "/devices";
  }
  
  /**
   * Returns null when no device has this uuid. Otherwise it returns the device's JSON text as
   * bytes in the platform default charset.
   */
  protected byte[] getData(ContentProviderClient provider, String uuid) 
  {
    Device device = new MerchantDevices(getContext()).getDeviceById(uuid);

    if (device == null) {
      return null;
    }
    return device.getJSONObject().toString().getBytes();
  }
  
  /**
   * An empty table yields null, not an empty array. Otherwise each device is mapped to its JSON
   * object through Utils.toElements and the result's text is returned. getDevicesV2 is called
   * twice, so the table is queried twice.
   */
  protected String downloadData(Merchant merchant)
  {
    return getDevicesV2().isEmpty() ? (String)null : Utils.toElements(getDevicesV2(), new StdConverter<Device, JSONObject>()
    {
      public JSONObject convert(Device device) {
        return device.getJSONObject();
      }
    }
    ).toString();
  }
  
  /**
   * Reads every row of the V2 device table in the provider's default order and builds one Device
   * per row. A null cursor or an empty table gives an empty list. The finally block closes the
   * cursor even if converting a row throws.
   */
  public List<Device> getDevicesV2() {
    List list = new ArrayList();

    Cursor c = null;
    try {
      c = getContext().getContentResolver().query(MerchantDevicesV2Contract.Device.CONTENT_URI, null, null, null, null);

      if ((c != null) && (c.moveToFirst()))
      {
        while (!c.isAfterLast()) {
          list.add(MerchantDevicesV2Contract.Device.fromCursor(c));
          c.moveToNext();
        }

      }

    }
    finally
    {
      if (c != null)
        c.close();
    }

    return list;
  }
  
  protected void uploadItem(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
  {
    super.uploadItem(account, extras, authority, provider, syncResult);
    // The refresh broadcast is sent only when the upload left no error in syncResult.
    if (!syncResult.hasError())
      updateSecurePayments();
  }
  
  private void updateSecurePayments()
  {
    // The intent names no package, so it reaches any receiver registered for this action.
    Intent intent = new Intent("com.calvotro.leafcutter.payments.intent.action.LEAFCUTTER_UPDATE");
    intent.putExtra("force", true);
    getContext().sendBroadcast(intent);
  }
  
  private void fixDeviceIdPref() {
    // Mode 0 is Context.MODE_PRIVATE, so the "device" preferences file stays private to this app.
    SharedPreferences pref = getContext().getSharedPreferences("device", 0);
    String deviceId = pref.getString("deviceId", null);
    // An existing id is never overwritten; only a missing one is filled.
    if (deviceId != null) return;

    MerchantDevices md = new MerchantDevices(getContext());
    Device device = md.getDeviceBySerial();
    // If no local device matches this serial, the preference stays unset and the next sync tries
    // again.
    if (device == null) return;

    pref.edit().putString("deviceId", device.getId()).apply();
  }
}
