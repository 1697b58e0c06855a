package com.calvotro.sdk.v3.merchant;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calvotro.content.JsonContent;

import org.json.JSONObject;

/**
 * The engine's merchant devices provider (engine/merchantdevices/MerchantDevicesV2Provider): the merchant's
 * devices, synced from the server, one row a device with the JSON fields as snake_case columns.
 */
public final class MerchantDevicesV2Contract {

  public static final String AUTHORITY = "com.calvotro.merchant.devices.v2";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private MerchantDevicesV2Contract() {
  }

  public static final class Device implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "devices");

    /**
     * The device of the cursor's current row, in the JSON form the provider syncs: columns as camelCase fields
     * (device_type_name gives deviceTypeName), the merchant column as the id of the merchant reference.
     */
    public static com.calvotro.sdk.v3.device.Device fromCursor(Cursor cursor) {
      JSONObject json = JsonContent.toJSONObject(cursor);
      json.remove(_ID);
      JsonContent.renameObject(json, new String[] {"merchant"}, new String[] {"merchant", "id"});
      JsonContent.keysToCamelCase(json);
      return new com.calvotro.sdk.v3.device.Device(json);
    }
  }
}
