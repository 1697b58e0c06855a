/*
 * Exposes the merchant's devices as a syncing content provider. It registers a devices schema and
 * serves as the factory for the HTTP sync API that reads, lists and updates devices under the
 * merchant's v3 path. Both the database file name and each dispatch embed the merchant id read
 * from settings, so each merchant gets its own database. Insert, update and delete first run
 * AccountAuthenticator.checkCallerClover. The getSerial call method returns the hardware serial.
 * After each provider sync, the merchant engine is asked to sync the com.calvotro.merchant.devices
 * authority.
 */
package com.calvotro.engine.merchantdevices;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.calvotro.content.Schema;
import com.calvotro.content.sync.Dispatch;
import com.calvotro.content.sync.HttpSync;
import com.calvotro.content.sync.JsonContentShim;
import com.calvotro.content.sync.JsonSync;
import com.calvotro.content.sync.SyncApi;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.content.sync.SyncService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.impl.CloverRequesterHttpSyncApiImpl;
import com.calvotro.settings.CloverSettings;

import java.util.Locale;

public class MerchantDevicesV2Provider extends SyncProvider
    implements SyncApi.Factory {
  /**
   * Only the null check in getSyncApi reads this field, so while it is null no sync API is handed
   * out.
   */
  private static Dispatch DISPATCH;
  public static final int DATABASE_VERSION = 2;
  public static final String DATABASE_NAME_FORMAT = "%s_merchant_devices_v2.db";
  private static final String V3_PREFIX = "v3/merchants/{merchantId}";
  /**
   * Each column carries a first argument of 1 or 2. The builder is given 2, the same value as
   * DATABASE_VERSION. The JSON shim is set to convert camel-case names, with a rename rule for
   * merchant.
   */
  private static final Schema SCHEMA = new Schema.Builder("com.calvotro.merchant.devices.v2", 2)
      .createTable("devices").uuid("id").column(1, "model", "TEXT").column(1, "merchant", "TEXT")
      .column(1, "terminal_prefix", "INT").column(1, "serial", "TEXT").column(1, "secure_id", "TEXT")
      .column(1, "build_type", "TEXT").column(1, "device_type_name", "TEXT").column(1, "product_name", "TEXT")
      .column(1, "pin_disabled", "INT").column(1, "offline_payments", "INT").column(1, "offline_payments_all", "TEXT")
      .column(1, "offline_payments_limit", "INT").column(1, "offline_payments_prompt_threshold", "INT")
      .column(1, "offline_payments_total_payments_limit", "INT").column(2, "order_prefix", "TEXT").column(2, "name", "TEXT")
      .shim(new JsonContentShim().convertCamelCase(true).rename("merchant", "merchant", "id")).endTable().build();

  public boolean onCreate() {
    super.onCreate();
    // DISPATCH is static and holds the merchant id read here; getSyncApi builds one with the current merchant id.
    DISPATCH = buildDispatch(getMerchantId());

    addSchema(SCHEMA);
    // This registers the provider as its own SyncApi.Factory for the schema's authority, so
    // getSyncApi answers for that authority.
    addSyncApi(SCHEMA.getAuthority(), this);
    return true;
  }

  /**
   * All routes share the {baseUrl} root and the merchantId parameter. READ and UPDATE address a
   * single device through the id attribute, QUERY lists all devices, and UPDATE uses POST.
   * Example: merchant M and device D are read from v3/merchants/M/devices/D.
   */
  private static Dispatch buildDispatch(String merchantId) {
    return new Dispatch.Builder("{baseUrl}").parameter("merchantId", merchantId).endpoint("devices")
        .attribute("id", Dispatch.ID_ATTRIBUTE)
        .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/devices/{id}")
        .route(Dispatch.Action.QUERY, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/devices")
        .route(Dispatch.Action.UPDATE, Dispatch.Method.HTTP_POST, "v3/merchants/{merchantId}/devices/{id}").add().build();
  }

  /**
   * Returns null until onCreate has set DISPATCH. After that, it wraps an HttpSync over the Clover
   * requester in JsonSync, with a dispatch rebuilt from the merchant id current at this call.
   */
  public SyncApi getSyncApi(Context context, Account account) {
    if (DISPATCH == null) {
      return null;
    }
    return new JsonSync(new HttpSync(context, account, new CloverRequesterHttpSyncApiImpl(context), buildDispatch(getMerchantId())));
  }

  public String getDatabaseName(String provider, Account account)
  {
    // The pattern matches DATABASE_NAME_FORMAT, and Locale.US keeps the formatting independent of
    // the device locale. The provider and account arguments are unused. A missing merchant id
    // formats as null_merchant_devices_v2.db.
    return String.format(Locale.US, "%s_merchant_devices_v2.db", new Object[] { getMerchantId() });
  }

  private String getMerchantId() {
    return CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id");
  }

  public Bundle call(String method, String arg, Bundle extras)
  {
    // Only getSerial is handled here; any other method goes to the parent.
    if ("getSerial".equals(method)) {
      Bundle bundle = new Bundle();
      // Build.SERIAL is deprecated from API 26, so newer releases read the serial through
      // Build.getSerial().
      if (Build.VERSION.SDK_INT >= 26)
        bundle.putString("result_serial", Build.getSerial());
      else {
        bundle.putString("result_serial", Build.SERIAL);
      }
      return bundle;
    }

    return super.call(method, arg, extras);
  }

  /**
   * Synchronized on the provider instance, so overlapping sync requests run one at a time. When an
   * engine exists for the account, it is asked to sync the older devices authority with the flag
   * true.
   */
  public synchronized void onPerformSync(String authority, Account account, Bundle extras, SyncResult syncResult)
  {
    super.onPerformSync(authority, account, extras, syncResult);
    EngineMerchantImpl merchantEngine = MerchantFactory.getByAccount(getContext(), account);
    if (merchantEngine != null)
      merchantEngine.sync("com.calvotro.merchant.devices", true);
  }

  public Uri insert(Uri uri, ContentValues values)
  {
    // If the caller check throws, the parent insert never runs. Update and delete below follow the
    // same order.
    AccountAuthenticator.checkCallerClover(getContext());
    return super.insert(uri, values);
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    AccountAuthenticator.checkCallerClover(getContext());
    return super.update(uri, values, selection, selectionArgs);
  }

  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    AccountAuthenticator.checkCallerClover(getContext());
    return super.delete(uri, selection, selectionArgs);
  }

  /**
   * Declares no members of its own, so all behaviour comes from SyncService.
   */
  public static class MerchantDevicesV2SyncService extends SyncService {
  }
}
