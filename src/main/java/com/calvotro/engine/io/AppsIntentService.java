/*
 * Handles background requests about apps and support code seeds for a merchant. onHandleIntent
 * resolves a merchant from a token extra, then an account extra, then the active account. With a
 * merchant it either refreshes support code seeds or requests apps syncs; without one it stores
 * the base Android apps through AppsSyncAdapter. Seed refresh reconciles the provider table with
 * the server list: rows absent from the response are deleted, known ids are updated and new ones
 * are inserted, followed by one change notification.
 */
package com.calvotro.engine.io;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.core.AndroidAppInfo;
import com.calvotro.core.api.supportCodeSeed.SupportCodeSeed;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppsIntentService extends IntentService {
  private static final String EXTRA_ACCOUNT = "account";
  private static final String EXTRA_TOKEN = "token";

  /**
   * Only the account extra is set here, with no action, so the intent takes the apps-sync branch
   * unless no merchant resolves.
   */
  public static void start(Context context, Account account) {
    Intent intent = new Intent(context, AppsIntentService.class);
    intent.putExtra(EXTRA_ACCOUNT, account);

    context.startService(intent);
  }

  public AppsIntentService() {
    super("AppsIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    EngineMerchantImpl merchant = null;

    // look up the merchant by the token extra, if present
    String token = intent.getStringExtra(EXTRA_TOKEN);
    // The null check and isEmpty together skip a blank token, leaving the lookup to the account
    // extra.
    if (token != null && !TextUtils.isEmpty(token)) {
      merchant = MerchantFactory.getByToken(this, token);
    }

    // otherwise look it up by the account extra
    if (merchant == null && intent.hasExtra(EXTRA_ACCOUNT)) {
      Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
      if (account != null) {
        merchant = MerchantFactory.getByAccount(this, account);
      }
    }

    if (merchant == null) {
      // fallback: try and get one from the active account
      merchant = MerchantFactory.getActive(this);
    }

    if (merchant != null) {
      // The token is re-read from the merchant, so the seed request uses the merchant's own token
      // rather than the extra.
      token = merchant.getToken();
      ALog.i(this, "getting token from m; token present = %s", token != null);
      String action = intent.getAction();
      if ("com.calvotro.intent.action.GET_SUPPORT_CODE_SEEDS".equals(action)) {
        // A merchant without a token gets only an error log, and no seed request is made.
        if (token == null) {
          ALog.e(this, "can't get support code seeds; token is null");
        } else {
          getAndUpdateSupportCodeSeeds(merchant.getId(), token);
        }
      } else {
        ALog.i(this, "requesting apps sync");
        // Any action other than the seed action, including none, triggers both sync requests.
        merchant.sync("com.calvotro.apps", true);
        merchant.syncNewAppsProvider(true, "push");
      }
    } else {
      ALog.i(this, "merchant id = null");
      List<AndroidAppInfo> baseApps = MerchantFactory.getBaseAndroidApps(this);
      // A null list leaves the stored apps and their listeners untouched.
      if (baseApps != null) {
        AppsSyncAdapter.updateApps(this, baseApps);
        AppsSyncAdapter.notifyAppsUpdated(this);
      }
    }
  }

  private void getAndUpdateSupportCodeSeeds(String mId, String token) {
    List<SupportCodeSeed> supportCodeSeeds = MerchantFactory.getSupportCodeSeeds(this, mId, token);
    // A null seed list leaves the table unchanged, so existing rows survive a failed request.
    if (supportCodeSeeds != null) {
      updateSupportCodeSeeds(supportCodeSeeds, mId);
    }
  }

  private void updateSupportCodeSeeds(List<SupportCodeSeed> seedsToAdd, String mId) {
    Set<String> inDb;
    Set<String> inResponse;
    ContentResolver cr = getContentResolver();
    inResponse = new HashSet<>();
    for (SupportCodeSeed toAdd : seedsToAdd) {
      inResponse.add(toAdd.id);
    }
    inDb = new HashSet<>();
    // This must run before the loop, because it fills inDb, which decides update versus insert.
    // Example: the table holds a and b and the response has b and c; a is deleted, b updated and c
    // inserted.
    deleteNotInResponseAndGetCurrentIds((HashSet<String>) inDb, inResponse, cr, mId);
    for (SupportCodeSeed toAdd : seedsToAdd) {
      ContentValues values = new ContentValues();
      values.put("id", toAdd.id);
      values.put("developer_id", toAdd.developerId);
      values.put("merchant_id", toAdd.merchantId);
      values.put("seed", toAdd.seed);

      // check to see if it's in db already
      boolean containsKey = inDb.contains(toAdd.id);
      if (containsKey) {
        int updated = cr.update(AppInfoContract.SupportCodeSeed.CONTENT_URI, values, "id=?", new String[]{toAdd.id});
        ALog.d(this, "updated support code seed id: %s, count: %s", toAdd.id, updated);
      } else {
        Uri uri = cr.insert(AppInfoContract.SupportCodeSeed.CONTENT_URI, values);
        ALog.d(this, "inserted support code seed: %s", uri);
      }
    }
    cr.notifyChange(AppInfoContract.SupportCodeSeed.CONTENT_URI, null, false);
  }

  private void deleteNotInResponseAndGetCurrentIds(HashSet<String> inDb, Set<String> inResponse, ContentResolver cr, String mId) {
    Cursor c = cr.query(AppInfoContract.SupportCodeSeed.CONTENT_URI, null, "merchant_id=?", new String[]{mId}, null);
    try {
      // With no cursor or no rows, inDb stays empty and every seed in the response is inserted.
      if (c == null || c.getCount() <= 0) {
        return;
      }

      c.moveToFirst();
      while (!c.isAfterLast()) {
        int idIndex = c.getColumnIndexOrThrow("id");
        String id = c.getString(idIndex);
        // Ids are recorded even when their rows are deleted; those ids are absent from the
        // response, so the insert-or-update check never meets them.
        inDb.add(id);
        if (inResponse.contains(id)){
          c.moveToNext();
        } else {
          // delete
          int deleted = cr.delete(AppInfoContract.SupportCodeSeed.CONTENT_URI, "id=?", new String[]{id});
          ALog.d(this, "deleted support code seed id: %s, count: %s", id, deleted);
          c.moveToNext();
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }
}
