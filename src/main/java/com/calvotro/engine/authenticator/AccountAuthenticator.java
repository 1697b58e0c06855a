/*
 * Authenticates one account type for the engine, issuing a merchant token kept in the account's
 * user data and per-app tokens that are fetched from the server, validated and cached. An
 * app-token request runs getAuthToken, getAppAuthToken, refreshAppTokens, AppTokens.refreshApps
 * and then isTokenValid or getAppTokenFromServer, and any change is written back as JSON under the
 * app_tokens_json user-data key. The static sAccountAppTokenMap holds one AppTokens cache per
 * Account, shared by every authenticator instance and by the static helpers. Other static helpers
 * schedule or remove periodic syncs for a fixed list of content authorities. The rest answer who
 * is calling over Binder, and whether that caller holds a permission granted in its cached app
 * token, throwing SecurityException in the check variants.
 */
package com.calvotro.engine.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.calvotro.SignatureValidator;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.common2.SyncSettingsClient;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.AndroidAppInfo;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.auth.AppToken;
import com.calvotro.core.api.auth.responses.AppTokenResponse;
import com.calvotro.core.api.auth.responses.AppTokensResponse;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.AppInfoProvider;
import com.calvotro.sdk.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
  private static final String TAG = "AccountAuthenticator";

  /**
   * Sync bounds in seconds: 21,600 (6 h) and 36,000 (10 h), so the spread is 14,400 seconds.
   */
  private static final int SYNC_PERIOD_MIN = 3600 * 6;
  private static final int SYNC_PERIOD_MAX = 3600 * 10;
  private static final int SYNC_PERIOD_SPREAD_SECONDS = SYNC_PERIOD_MAX - SYNC_PERIOD_MIN;

  private static final int APPS_SYNC_PERIOD_MIN = 3600 * 14;

  /**
   * nextInt(21,600) + 50,400 gives 50,400 to 71,999 seconds, about 14 h up to just under 20 h; the
   * value is drawn once when the class loads and is then fixed for the process.
   */
  public static final int sAppsSyncPeriodSeconds = new Random().nextInt(SYNC_PERIOD_MIN) + APPS_SYNC_PERIOD_MIN;
  /**
   * nextInt(14,400) + 21,600 gives 21,600 to 35,999 seconds, 6 h up to just under 10 h, so devices
   * do not all sync at the same moment.
   */
  public static final int sSyncPeriodSeconds = new Random().nextInt(SYNC_PERIOD_SPREAD_SECONDS) + SYNC_PERIOD_MIN;
  /**
   * nextInt(14,400) + 72,000 gives 72,000 to 86,399 seconds, 20 h up to just under 24 h.
   */
  public static final int sLongSyncPeriodSeconds = new Random().nextInt(SYNC_PERIOD_SPREAD_SECONDS) + SYNC_PERIOD_MAX * 2;
  /**
   * nextInt(28,800) + 144,000 gives 144,000 to 172,799 seconds, 40 h up to just under 48 h.
   */
  public static final int sLongLongSyncPeriodSeconds = new Random().nextInt(SYNC_PERIOD_SPREAD_SECONDS * 2) + SYNC_PERIOD_MAX * 4;


  /**
   * Milliseconds: a token confirmed valid within the last 86,400,000 ms is not checked on the
   * server again unless a forced check is asked for.
   */
  private static final int CACHE_TOKEN_PERIOD = 1000 * 3600 * 24; //24 hours
  /**
   * 86,400,000 - 900,000 = 85,500,000 ms; when this is subtracted from now as the last check time,
   * the 24 h window runs out after 15 minutes.
   */
  private static final int CACHE_ERROR_TOKEN_PERIOD = 1000 * 3600 * 24 - 900000; //24 hours - 15 mins

  /**
   * Keys under which values are stored in, or returned from, the account's user data and result
   * bundles.
   */
  public static final String USER_DATA_MERCHANT_ID = "merchant_id";
  public static final String USER_DATA_MERCHANT_NAME = "merchant_name";
  public static final String USER_DATA_ACCOUNT_ID = "account_id";
  public static final String USER_DATA_ACCOUNT_EMAIL = "account_email";
  public static final String USER_DATA_MERCHANT_TOKEN = "merchant_token";
  public static final String USER_DATA_APP_ID = "app_id";
  public static final String USER_DATA_BASE_URL = "base_url";
  public static final String USER_DATA_MERCHANT_DEVICE_ID = "merchant_device_id";
  public static final String USER_DATA_VERIFY_TOKEN = "verify_token";
  public static final String USER_DATA_ACTIVATION_CODE = "activationCode";
  public static final String USER_DATA_TEST_URI = "testUri";
  public static final String USER_DATA_MERCHANT_PROPERTIES = "merchant_properties";
  public static final String USER_DATA_APP_TOKENS_JSON = "app_tokens_json";

  public static final String USER_DATA_MERCHANT_LOCATION_ID = "merchant_location_id";
  public static final String USER_DATA_MERCHANT_LOCATION_NAME = "merchant_location_name";

  /**
   * The account type and the two token types accepted by getAuthToken; any other token type gets
   * error code -4.
   */
  public static final String ACCOUNT_TYPE = "com.calvotro.account";
  public static final String ACCOUNT_TOKEN_TYPE = "com.calvotro.account.token";
  public static final String ACCOUNT_APP_TOKEN_TYPE = "com.calvotro.account.token.app";

  /**
   * One lazily built AppTokens cache per account; it is also the lock for lookups and inserts, and
   * nothing in this class removes an entry.
   */
  private static final HashMap<Account, AppTokens> sAccountAppTokenMap = new HashMap<Account, AppTokens>();
  private static final Executor exec = Executors.newSingleThreadExecutor(new NamingThreadFactory(AccountAuthenticator.class.getName()));

  private final Context mContext;
  private final AccountManager mAccountManager;
  private final PackageManager mPackageManager;

  /**
   * Cache of app tokens for one account, loaded once from the account's user data and saved back
   * after each change. Map access is locked on this object, while network calls run outside the
   * lock so slow requests do not block readers.
   */
  private static class AppTokens {
    final Context mContext;
    final Account mAccount;
    /**
     * Keyed by package name; replaced as a whole in loadMaps and read or changed elsewhere only
     * under the lock.
     */
    HashMap<String, AppToken> mTokenMap;
    HashMap<String, Long> mValidateTimeMap;

    AppTokens(Context context, Account account) {
      // The application context is kept because the cache lives in a static map for the life of
      // the process.
      mContext = context.getApplicationContext();
      mAccount = account;
      loadMaps();
    }

    /**
     * Returns the token's id, or its uuid when id is empty, or null when the package has no token.
     */
    String getAppId(String packageName) {
      AppToken appToken;
      synchronized (this) {
        appToken = mTokenMap.get(packageName);
      }
      return getIdFromAppToken(appToken);
    }

    /**
     * Null when the package has no cached token, which hasPermission treats as no permission.
     */
    List<String> getPermissions(String packageName) {
      AppToken appToken;
      synchronized (this) {
        appToken = mTokenMap.get(packageName);
      }
      return appToken != null ? appToken.permissions : null;
    }

    String getToken(String packageName) {
      ALog.v(this, "packageName = %s", packageName);
      AppToken appToken;
      synchronized (this) {
        appToken = mTokenMap.get(packageName);
      }
      if (appToken != null) {
        ALog.v(this, "packageName = %s, returning token", packageName);
        return appToken.token;
      }
      return null;
    }

    /**
     * Persists only when a token was actually removed, so removing an unknown package does not
     * write to the account.
     */
    AppToken removeToken(String packageName) {
      ALog.v(this, "packageName = %s", packageName);
      synchronized (this) {
        AppToken appToken = mTokenMap.remove(packageName);
        ALog.v(this, "appToken = %s", appToken);
        if (appToken != null) {
          saveAppTokens();
        }
        return appToken;
      }
    }

    /**
     * Rebuilds both maps empty first, so an absent, empty or unreadable JSON value leaves an empty
     * cache rather than a failed constructor.
     */
    private void loadMaps() {
      ALog.v(this, "loadMaps");
      AccountManager am = AccountManager.get(mContext);
      synchronized (this) {
        mTokenMap = new HashMap<String, AppToken>();
        mValidateTimeMap = new HashMap<String, Long>();
      }

      String json = am.getUserData(mAccount, USER_DATA_APP_TOKENS_JSON);
      if (!TextUtils.isEmpty(json)) {
        try {
          // Parse errors are caught below and only logged; the tokens in the stored JSON are
          // skipped and will be fetched again by the next refresh.
          AppTokensResponse appTokens = Json.mapper.readValue(json, AppTokensResponse.class);
          if (appTokens != null && appTokens.tokens != null) {
            synchronized (this) {
              for (AppToken appToken : appTokens.tokens) {
                // A later entry with the same package name replaces an earlier one.
                mTokenMap.put(appToken.packageName, appToken);
              }
            }
          }
        } catch (Exception ex) {
          ALog.e(this, ex, "Error reading JSON from app token response");
        }
      }
    }

    /**
     * Example: id "" and uuid "U1" gives "U1"; both empty gives null.
     */
    private String getIdFromAppToken(AppToken appToken) {
      String id = null;
      if (appToken != null) {
        if (!TextUtils.isEmpty(appToken.id)) {
          id = appToken.id;
        } else if (!TextUtils.isEmpty(appToken.uuid)) {
          id = appToken.uuid;
        }
      }
      return id;
    }

    /**
     * Walks the given apps, keeps tokens that are still valid, fetches a new token for any app
     * that has none or an invalid one, and saves once at the end. An exception from a server fetch
     * stops the loop and skips the save, so tokens fetched earlier in the same call stay only in
     * memory.
     */
    private void refreshApps(List<AndroidAppInfo> androidAppInfos, boolean ignoreRecent) throws Exception {
      boolean save = false;
      for (AndroidAppInfo appInfo : androidAppInfos) {
        AppToken appToken;
        synchronized (this) {
          appToken = mTokenMap.get(appInfo.packageName);
        }
        boolean refresh;
        // Only a non-empty token is checked; a missing or empty one goes straight to a server
        // fetch.
        if (appToken != null && !TextUtils.isEmpty(appToken.token)) {
          long lastValidCheckTs = appToken.lastValidCheckTs;
          // The timestamp is read before the check because isTokenValid updates it on the token
          // object itself.
          refresh = !isTokenValid(appToken, ignoreRecent);
          // a changed validation timestamp has to be persisted as well
          if (!refresh && lastValidCheckTs != appToken.lastValidCheckTs) {
            save = true;
          }
        } else {
          refresh = true;
        }

        // Without an app uuid there is nothing to ask the server for, so the old, invalid token
        // stays in the map.
        if (refresh && !TextUtils.isEmpty(appInfo.uuid)) {
          appToken = getAppTokenFromServer(appInfo.uuid);
          if (appToken != null) {
            synchronized (this) {
              // Stored under the package name returned by the server, not the one in appInfo.
              mTokenMap.put(appToken.packageName, appToken);
              save = true;
            }
          }
        }
      }

      if (save) {
        saveAppTokens();
      }
    }

    /**
     * Copies the tokens under the lock and serializes outside it; an empty JSON result is not
     * written, and failures are only logged, so the stored JSON can lag behind memory.
     */
    private void saveAppTokens() {
      try {
        AppTokensResponse appTokens;
        synchronized (this) {
          appTokens = new AppTokensResponse(new ArrayList<AppToken>(mTokenMap.values()));
        }
        String json = Json.mapper.writeValueAsString(appTokens);
        if (!TextUtils.isEmpty(json)) {
          AccountManager am = AccountManager.get(mContext);
          am.setUserData(mAccount, USER_DATA_APP_TOKENS_JSON, json);
        }
      } catch (Exception ex) {
        ALog.e(this, ex, "Error saving refreshed app tokens");
      }
    }

    /**
     * Returns the server's token for an app uuid, or null when the response is missing or empty;
     * request and parse errors propagate to the caller.
     */
    private AppToken getAppTokenFromServer(String appId) throws Exception {
      ALog.v(this, "appId  = %s", appId);

      String merchantId = getMerchantId(mContext, mAccount);
      // Example: merchant id "M1" and app id "A2" build "/v2/merchant/M1/apps/tokens/A2"; with no
      // merchant id it is "/v2/apps/tokens/A2".
      String path = TextUtils.isEmpty(merchantId) ? "/v2/apps/tokens/" : "/v2/merchant/" + merchantId + "/apps/tokens/";

      String url = DeviceService.getDeviceService(mContext).buildUrl(path + appId);
      // The request is authorized with the account's merchant token.
      Result result = CloverOkHttpClient.instance(mContext).get(url, AccountAuthenticator.getAuthToken(mContext, mAccount));
      if (result != null && !TextUtils.isEmpty((CharSequence) result.result)) {
        AppTokenResponse json = Json.mapper.readValue((String) result.result, AppTokenResponse.class);
        if (json != null) {
          return json.token;
        }
      }

      return null;
    }

    /**
     * Decides whether a token can be kept: true without any request when it was confirmed within
     * the last 24 hours and ignoreRecent is false, otherwise the server's answer decides. Only a
     * "valid" status moves the check time to now.
     */
    private boolean isTokenValid(AppToken appToken, boolean ignoreRecent) {
      String token = appToken.token;
      long now = System.currentTimeMillis();
      // Example: last check at 1,000 ms and now at 50,000,000 ms gives 1,000 > 50,000,000 -
      // 86,400,000, so no request is made.
      if (!ignoreRecent && appToken.lastValidCheckTs > 0 && appToken.lastValidCheckTs > now - CACHE_TOKEN_PERIOD) {
        ALog.d(this, "checked recently, last check: %d, now: %d", appToken.lastValidCheckTs, now);
        return true;
      }
      ALog.d(this, "validating on server, last check: %d, now: %d", appToken.lastValidCheckTs, now);

      // Dashes are stripped from the token before it is sent as the access_token query parameter.
      String url = DeviceService.getDeviceService(mContext).buildUrl("/v2/app/valid_token?access_token=" + token.replace("-", ""));
      try {
        Result result = CloverOkHttpClient.instance(mContext).get(url, AccountAuthenticator.getAuthToken(mContext, mAccount));
        if (result != null && !TextUtils.isEmpty((CharSequence) result.result)) {
          JSONObject json = new JSONObject((String) result.result);
          String status = json.optString("status");
          ALog.v(this, "token status = %s", status);
          if ("valid".equals(status)) {
            appToken.lastValidCheckTs = System.currentTimeMillis();
            return true;
          } else {
            // Any status other than "valid", including a missing one, makes refreshApps fetch a
            // new token.
            return false;
          }
        }
      } catch (Exception ex) {
        ALog.e(this, ex, "Error while checking if app token is valid, assume it is valid for now");
        // next check is due once the error cache period has run out
        appToken.lastValidCheckTs = (System.currentTimeMillis() - CACHE_ERROR_TOKEN_PERIOD);
        return true;
      }

      // A null or empty response counts as valid but leaves the check time unchanged, so the next
      // call asks the server again.
      return true;
    }

  }

  /**
   * Editing authenticator properties is not supported and always throws.
   */
  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    throw new UnsupportedOperationException();
  }

  /**
   * Caches the account manager and package manager used by the instance methods below.
   */
  public AccountAuthenticator(Context context) {
    super(context);

    mContext = context;
    mAccountManager = AccountManager.get(mContext);
    mPackageManager = mContext.getPackageManager();

    ALog.v(this, "initialized new AccountAuthenticator");
  }

  /**
   * With an activation code in options, creates the merchant on this thread, reports success or
   * failure through response and returns null; without one, it returns an intent that opens
   * AuthenticatorActivity with the response attached.
   */
  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response,
                           String accountType,
                           String requiredFeatures,
                           String[] features,
                           Bundle options)
      throws NetworkErrorException {
    ALog.v(this, "response = %s, accountType = %s, authTokenType = %s", response, accountType, requiredFeatures);
    String activationCode = null;
    if (options != null) {
      activationCode = options.getString(AccountAuthenticator.USER_DATA_ACTIVATION_CODE);
    }
    String testUri = null;
    if (options != null) {
      testUri = options.getString(AccountAuthenticator.USER_DATA_TEST_URI);
    }

    if (!TextUtils.isEmpty(activationCode)) {
      final String fActivationCode = activationCode;
      final String fTestUri = testUri;
      // runs on the account manager's binder thread: the result must reach the response before
      // addAccount returns, since Android answers a null addAccount result with an error
      new Runnable() {
        public void run() {
          // The merchant factory receives the test URI as given, which may be null.
          Result merchantR = MerchantFactory.createMerchant(mContext, fActivationCode, fTestUri, null);
          EngineMerchantImpl merchant = merchantR != null ? (EngineMerchantImpl) merchantR.result : null;
          Bundle result = new Bundle();
          if (merchant != null) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, merchant.getAccountName());
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountAuthenticator.ACCOUNT_TYPE);
            // The API base URL and the merchant's local support properties go into the result
            // bundle next to the account name and type.
            result.putString(AccountAuthenticator.USER_DATA_BASE_URL, CloverConfig.instance(mContext).get(C.uri.api).toString());
            result.putString(AccountAuthenticator.USER_DATA_MERCHANT_ID, merchant.getId());
            result.putString(AccountAuthenticator.USER_DATA_MERCHANT_NAME, merchant.getName());
            result.putString("csOwnerName", merchant.getStringLocalProperty("csOwnerName",""));
            result.putString("csAccountId", merchant.getStringLocalProperty("csAccountId",""));
            result.putString("csContactInfo", merchant.getStringLocalProperty("csContactInfo",""));
            result.putString("csMerchantPhone", merchant.getStringLocalProperty("csMerchantPhone",""));
            result.putBoolean("csIsPinSet", merchant.getBooleanLocalProperty("csIsPinSet", false));
            result.putBoolean("callCsEnabled", merchant.getBooleanLocalProperty("callCsEnabled",false));

            response.onResult(result);

            // Activation completion is queued only after the account result has been sent, so a
            // later failure of this task does not change the answer to the caller.
            String completeUrl = String.format(Locale.US, "/v2/merchant/%s/devices/activation_complete", merchant.getId());
            TaskIntentService.queueTask(mContext,merchant,completeUrl,new CoreBaseRequest(), false, 0, null);
          } else {
            // Defaults to -1 and a localized message; a RemoteAppException with an error response
            // supplies its own code and message, and any other exception supplies only its
            // message.
            int errorCode = -1;
            String errorMessage = mContext.getString(R.string.L_engine_failed_to_create_account);
            Throwable exception = merchantR != null ? merchantR.exception : null;
            if (exception != null) {
              if (merchantR.exception instanceof RemoteAppException) {
                // This local name hides the authenticator response only inside this block; the
                // onResult call below still goes to the outer response.
                ErrorResponse response = ((RemoteAppException)merchantR.exception).getErrorResponse();
                if (response != null) {
                  errorCode = response.getCode();
                  errorMessage = response.getMessage();
                }
              } else {
                errorMessage = merchantR.exception.getMessage();
              }
            }
            result.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
            response.onResult(result);
          }
        }
      }.run();

      return null;
    } else {
      // The response travels inside the intent so the activity can deliver the account result
      // itself.
      Intent i = new Intent(mContext, AuthenticatorActivity.class);
      i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
      Bundle res = new Bundle();
      res.putParcelable(AccountManager.KEY_INTENT, i);
      return res;
    }
  }

  /**
   * Credential confirmation is not implemented; it returns null.
   */
  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                   Account account,
                                   Bundle options)
      throws NetworkErrorException {
    return null;
  }

  /**
   * Routes by token type: the merchant token comes from user data, app tokens go through the cache
   * and the server, and any other type yields error -4 with the caller's package name in the
   * message.
   */
  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response,
                             Account account,
                             String authTokenType,
                             Bundle options)
      throws NetworkErrorException {
    ALog.v(this, "response = %s, account = %s, authTokenType = %s", response, account, authTokenType);

    Bundle result;
    if (authTokenType.equals(ACCOUNT_TOKEN_TYPE)) {
      result = getMerchantAuthToken(response, account, authTokenType, options);
    } else if (authTokenType.equals(ACCOUNT_APP_TOKEN_TYPE)) {
      result = getAppAuthToken(account, authTokenType, options);
    } else {
      result = new Bundle();
      result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid token type: " + authTokenType + ", for package: " + getCallerPackageName(account, options));
      result.putInt(AccountManager.KEY_ERROR_CODE, -4);
    }
    return result;
  }

  /**
   * Resolves the calling package and its app uuid, refreshes only that app's token, and returns it
   * with the base URL, merchant id and app id. Error codes: -3 when no token is left, the HTTP
   * status for JsonHttpClientException, -2 for the library's network exception and -1 for anything
   * else.
   */
  public Bundle getAppAuthToken(Account account, String authTokenType, Bundle options) {
    Bundle result = new Bundle();
    try {
      // "force_validate" makes the refresh skip the 24 hour cache and ask the server.
      boolean ignoreRecent = options.getBoolean("force_validate", false);

      String packageName = getCallerPackageName(account, options);
      String appId = getAppId(mContext, packageName);
      String apiBase = CloverConfig.instance(mContext).get(C.uri.api).toString();

      AndroidAppInfo appInfo = new AndroidAppInfo();
      appInfo.packageName = packageName;
      appInfo.uuid = appId;
      // A refresh can replace or keep the cached token; the token is then read back from the
      // cache, not from the refresh.
      refreshAppTokens(mContext, account, appInfo, ignoreRecent);

      String token = getAppToken(mContext, account, packageName);
      if (!TextUtils.isEmpty(token)) {
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.calvotro.account");
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        result.putString(AccountAuthenticator.USER_DATA_BASE_URL, apiBase);
        result.putString(AccountAuthenticator.USER_DATA_MERCHANT_ID, mAccountManager.getUserData(account, AccountAuthenticator.USER_DATA_MERCHANT_ID));
        result.putString(AccountAuthenticator.USER_DATA_APP_ID, appId);
      } else {
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "No token type: " + authTokenType + ", for package: " + packageName);
        result.putInt(AccountManager.KEY_ERROR_CODE, -3);
      }
    } catch (JsonHttpClientException ex) {
      result.putString(AccountManager.KEY_ERROR_MESSAGE, getExceptionMessage(ex));
      result.putInt(AccountManager.KEY_ERROR_CODE, ex.getStatusCode());
    } catch (com.calvotro.common.http.NetworkErrorException ex) {
      result.putString(AccountManager.KEY_ERROR_MESSAGE, getExceptionMessage(ex));
      result.putInt(AccountManager.KEY_ERROR_CODE, -2);
    } catch (Exception ex) {
      result.putString(AccountManager.KEY_ERROR_MESSAGE, getExceptionMessage(ex));
      result.putInt(AccountManager.KEY_ERROR_CODE, -1);
    }

    return result;
  }

  /**
   * Follows the cause chain to the innermost exception. Example: a wrapper whose cause is an
   * exception with message "timeout" gives "timeout"; if that innermost message is empty, its
   * simple class name is returned instead.
   */
  private static String getExceptionMessage(Throwable t) {
    if (t.getCause() != null) {
      return getExceptionMessage(t.getCause());
    } else if (!TextUtils.isEmpty(t.getMessage())) {
      return t.getMessage();
    } else {
      return t.getClass().getSimpleName();
    }
  }

  /**
   * Returns the stored merchant token with the account name and type when one exists; otherwise
   * returns an intent for AuthenticatorActivity with the account email and token type filled in so
   * the user can sign in.
   */
  private Bundle getMerchantAuthToken(AccountAuthenticatorResponse response,
                                      Account account,
                                      String authTokenType,
                                      Bundle options) {
    String accountEmail = mAccountManager.getUserData(account, AccountAuthenticator.USER_DATA_ACCOUNT_EMAIL);
    String authToken = mAccountManager.getUserData(account, AccountAuthenticator.USER_DATA_MERCHANT_TOKEN);

    ALog.v(this, "merchant token present = %s", !TextUtils.isEmpty(authToken));

    Bundle res;
    if (!TextUtils.isEmpty(authToken)) {
      res = new Bundle();

      res.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
      res.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountAuthenticator.ACCOUNT_TYPE);
      res.putString(AccountManager.KEY_AUTHTOKEN, authToken);
    } else {
      Intent i = new Intent(mContext, AuthenticatorActivity.class);
      i.putExtra("param_username", accountEmail);
      i.putExtra("param_authtoken_type", authTokenType);
      i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
      res = new Bundle();
      res.putParcelable(AccountManager.KEY_INTENT, i);
    }
    return res;
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    return null;
  }


  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                  Account account,
                                  String authTokenType,
                                  Bundle options)
      throws NetworkErrorException {
    return null;
  }

  /**
   * Reports false for every requested feature set.
   */
  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response,
                            Account account,
                            String[] features)
      throws NetworkErrorException {
    final Bundle result = new Bundle();
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

  /**
   * Reads the merchant token from user data; a null account gives null without touching the
   * account manager.
   */
  public static String getAuthToken(Context ctx, Account account) {
    ALog.v(AccountAuthenticator.class, "context = %s, account = %s", ctx, account);
    String token = null;

    if (account != null) {
      token = AccountManager.get(ctx).getUserData(account, AccountAuthenticator.USER_DATA_MERCHANT_TOKEN);
    }

    return token;
  }

  /**
   * A null account gives null; an account without the key also gives null.
   */
  public static String getMerchantId(Context ctx, Account account) {
    ALog.v(AccountAuthenticator.class, "context = %s, account = %s", ctx, account);
    String merchantId = null;
    AccountManager am = AccountManager.get(ctx);

    if (account != null) {
      merchantId = am.getUserData(account, AccountAuthenticator.USER_DATA_MERCHANT_ID);
    }

    return merchantId;
  }

  /**
   * Registers or removes periodic syncs for each authority, each using one of four period buckets
   * drawn at class load. Whether an authority is synced at all is decided per authority by
   * SyncSettingsClient in schedulePeriodicSync.
   */
  public static void scheduleSyncs(Context context, Account account) {
    int syncPeriodSeconds;

    SyncSettingsClient syncSettingsClient = new SyncSettingsClient(context);
    String authority = "com.calvotro.merchants";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.inventory";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.orders";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.roles";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.apps";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.entitlements";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    // From here, rarely changing data uses the 20 to 24 hour bucket.
    authority = "com.calvotro.brand_assets";
    syncPeriodSeconds = sLongSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.broadcast_messages";
    syncPeriodSeconds = sLongSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.terminal.emv.config";
    syncPeriodSeconds = sLongSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.paymentcardconfig";
    syncPeriodSeconds = sLongSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.merchant.devices.v2";
    syncPeriodSeconds = sLongSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.sync_settings";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.settings";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.entitlements_v3";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.v3.merchant";
    syncPeriodSeconds = sSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    // This authority uses the 40 to 48 hour bucket.
    authority = "com.calvotro.mcc";
    syncPeriodSeconds = sLongLongSyncPeriodSeconds;
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

    authority = "com.calvotro.apps_v3";
    // The apps_v3 authority uses its own 14 to 20 hour bucket.
    syncPeriodSeconds = sAppsSyncPeriodSeconds;
    ALog.d(TAG, "apps requests sync after " + syncPeriodSeconds + "seconds");
    schedulePeriodicSync(account, authority, syncSettingsClient, syncPeriodSeconds);

  }

  /**
   * When periodic sync is enabled for the authority, turns on automatic sync, marks it syncable
   * and adds a periodic sync with empty extras; otherwise turns automatic sync off and removes the
   * periodic sync.
   */
  private static void schedulePeriodicSync(Account account, String authority, SyncSettingsClient syncSettingsClient, int syncPeriodSeconds) {
    if (syncSettingsClient.isPeriodicEnabled(authority)) {
      if (!ContentResolver.getSyncAutomatically(account, authority)) {
        ContentResolver.setSyncAutomatically(account, authority, true);
      }
      ContentResolver.setIsSyncable(account, authority, 1);

      Bundle bundle = new Bundle();
      ALog.i(AccountAuthenticator.class, "scheduleSync for %s in %d seconds ", authority, syncPeriodSeconds);
      // Adding a periodic sync with the same account, authority and extras updates its period
      // instead of creating a second one.
      ContentResolver.addPeriodicSync(account, authority, bundle, syncPeriodSeconds);
    } else {
      ALog.i(AccountAuthenticator.class, "removing periodic sync for %s", authority);
      ContentResolver.setSyncAutomatically(account, authority, false);
      // The empty extras bundle must match the empty bundle used when adding, or the periodic sync
      // would not be found to remove.
      ContentResolver.removePeriodicSync(account, authority, new Bundle());
    }
  }


  /**
   * Never returns null: the first call for an account builds the cache from user data while
   * holding the map lock, so concurrent first calls share one instance.
   */
  private static AppTokens getAppTokens(Context context, Account account) {
    synchronized (sAccountAppTokenMap) {
      AppTokens appTokens = sAccountAppTokenMap.get(account);
      if (appTokens == null) {
        appTokens = new AppTokens(context, account);
        sAccountAppTokenMap.put(account, appTokens);
      }
      return appTokens;
    }
  }

  /**
   * Refreshes tokens for every app listed by AppInfoProvider, using the 24 hour validation cache;
   * a null list does nothing.
   */
  public static void refreshAppTokens(Context context, Account account) throws Exception {
    AppTokens appTokens = getAppTokens(context, account);
    if (appTokens != null) {
      List<AndroidAppInfo> androidAppInfos = AppInfoProvider.getAndroidAppInfos(context);
      if (androidAppInfos != null) {
        appTokens.refreshApps(androidAppInfos, false);
      }
    }
  }

  /**
   * Single-app form used by getAppAuthToken, where ignoreRecent can force a server check.
   */
  private static void refreshAppTokens(Context context, Account account, AndroidAppInfo appInfo, boolean ignoreRecent) throws Exception {
    getAppTokens(context, account).refreshApps(Collections.singletonList(appInfo), ignoreRecent);
  }

  /**
   * Reads only the cache and never calls the server; an empty package name gives null.
   */
  public static String getAppToken(Context context, Account account, String packageName) {
    ALog.v(AccountAuthenticator.class, "context = %s, account = %s, packageName = %s", context, account, packageName);
    String appToken = null;
    AppTokens appTokens = getAppTokens(context, account);
    if (appTokens != null && !TextUtils.isEmpty(packageName)) {
      appToken = appTokens.getToken(packageName);
    }
    ALog.v(AccountAuthenticator.class, "returning token present = %s", !TextUtils.isEmpty(appToken));
    return appToken;
  }

  /**
   * Returns the removed token string, or null when the package name is empty or had no token.
   */
  public static String removeAppToken(Context context, Account account, String packageName) {
    ALog.v(AccountAuthenticator.class, "context = %s, account = %s, packageName = %s", context, account, packageName);
    AppToken appToken = null;
    AppTokens appTokens = getAppTokens(context, account);
    if (appTokens != null && !TextUtils.isEmpty(packageName)) {
      appToken = appTokens.removeToken(packageName);
    }
    return appToken != null ? appToken.token : null;
  }

  /**
   * Looks up the app uuid for a package, or null when AppInfoProvider knows no such app.
   */
  public static String getAppId(Context ctx, String packageName) {
    ALog.v(AccountAuthenticator.class, "context = %s, packageName = %s", ctx, packageName);
    // The lookup runs with this process's identity instead of the caller's; the finally block
    // restores the caller's identity even when the lookup throws.
    long t = Binder.clearCallingIdentity();
    try {
      String appId = null;
      AndroidAppInfo appInfo = AppInfoProvider.getAndroidAppInfo(ctx, packageName);
      if (appInfo != null) {
        appId = appInfo.uuid;
      }
      ALog.v(AccountAuthenticator.class, "returning app id %s", appId);
      return appId;
    } finally {
      Binder.restoreCallingIdentity(t);
    }
  }

  /**
   * Prefers the package name the account manager put in options, and falls back to the first
   * package of "callerUid"; for a uid shared by several packages only the first is used.
   */
  private String getCallerPackageName(Account account, Bundle options) {
    String packageName = options.getString("androidPackageName", null);

    ALog.v(this, "account = %s, %s = %s", account, "androidPackageName", packageName);

    if (TextUtils.isEmpty(packageName) && options.containsKey("callerUid")) {
      int callerUid = options.getInt("callerUid");
      String[] packageNames = mPackageManager.getPackagesForUid(callerUid);
      if (packageNames != null && packageNames.length > 0) {
        packageName = packageNames[0];
      }
    }

    return packageName;
  }

  /**
   * Uses the Binder calling uid; when several packages share it, the first is taken, and a uid
   * with no package throws SecurityException instead of returning null.
   */
  public static String getCallerPackageName(Context ctx) {
    PackageManager pm = ctx.getPackageManager();
    int callingUid = Binder.getCallingUid();

    String packageName = null;
    String[] packageNames = pm.getPackagesForUid(callingUid);

    if (packageNames != null && packageNames.length > 0) {
      packageName = packageNames[0];
    }

    if (packageName == null) {
      throw new SecurityException("no package name for callingUid " + callingUid);
    }

    return packageName;
  }

  /**
   * Example: package "com.example.app" with versionCode 42 gives "com.example.app-42"; if the
   * package info cannot be found, only the name is returned.
   */
  public static String getCallerPackageAndVersion(Context ctx) {
    String packageName = getCallerPackageName(ctx);

    try {
      PackageManager pm = ctx.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
      packageName += "-" + packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // ok, no version
    }

    return packageName;
  }

  /**
   * Resolves the package from the Binder caller, so this throws SecurityException when the calling
   * uid has no package.
   */
  public static boolean hasPermission(Context context, Account account, String permission) {
    return hasPermission(context, account, permission, getCallerPackageName(context));
  }

  /**
   * Root and isCallerClover callers pass without a token; anyone else needs the exact permission
   * string in the cached app token for packageName. A package with no cached token has no
   * permissions.
   */
  public static boolean hasPermission(Context context, Account account, String permission, String packageName) {
    if (isCallerRoot() || isCallerClover(context)) return true;

    AppTokens appTokens = getAppTokens(context, account);
    if (appTokens != null && !TextUtils.isEmpty(packageName)) {
      List<String> permissions = appTokens.getPermissions(packageName);
      if (permissions != null && !permissions.isEmpty() && permissions.contains(permission)) {
        ALog.d(AccountAuthenticator.class, "package %s has permission %s", packageName, permission);
        return true;
      }
    }

    ALog.d(AccountAuthenticator.class, "package %s does not have permission %s", packageName, permission);
    return false;
  }

  public static boolean isCallerClover(Context context) {
    return SignatureValidator.isCallerClover(context);
  }

  /**
   * True only for a non-empty name starting with "com.calvotro."; "com.calvotroX" fails because
   * the prefix ends with a dot.
   */
  public static boolean isCallerClover(String packageName) {
    boolean isClover = !TextUtils.isEmpty(packageName) && packageName.startsWith("com.calvotro.");
    return isClover;
  }

  /**
   * True when the Binder call comes from this same process, including when no Binder call is in
   * progress.
   */
  public static boolean isCallerEngine() {
    return Binder.getCallingPid() == Process.myPid();
  }

  public static boolean isCallerRoot() {
    // uid 0 is root
    return Binder.getCallingUid() == 0;
  }

  /**
   * The system uid passes at once; otherwise the caller must be a "com.android." package installed
   * with FLAG_SYSTEM, and a package that cannot be found fails.
   */
  public static boolean isCallerSystem(Context context) {
    if (Binder.getCallingUid() == Process.SYSTEM_UID) return true;

    String packageName = getCallerPackageName(context);
    if (TextUtils.isEmpty(packageName) || !packageName.startsWith("com.android.")) {
      return false;
    }
    try {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
      return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Throws SecurityException naming the caller's package when hasPermission is false.
   */
  public static void checkPermission(Context context, Account account, String permission) {
    if (!hasPermission(context, account, permission)) {
      throw new SecurityException("package " + getCallerPackageName(context) + " does not have permission " + permission);
    }
  }

  /**
   * Same check for a package chosen by the caller of this method instead of the Binder caller.
   */
  public static void checkPermission(Context context, Account account, String permission, String packageName) {
    if (!hasPermission(context, account, permission, packageName)) {
      throw new SecurityException("package " + packageName + " does not have permission " + permission);
    }
  }

  /**
   * Allows root or isCallerClover callers; anyone else gets SecurityException naming the calling
   * package.
   */
  public static void checkCallerClover(Context context) {
    if (!isCallerRoot() && !isCallerClover(context)) {
      throw new SecurityException("Access denied to package " + getCallerPackageName(context));
    }
  }

  /**
   * As checkCallerClover, but system callers as judged by isCallerSystem are allowed too.
   */
  public static void checkCallerCloverOrSystem(Context context) {
    if (!isCallerRoot() && !isCallerSystem(context) && !isCallerClover(context)) {
      throw new SecurityException("Access denied to package " + getCallerPackageName(context));
    }
  }

  /**
   * Allows root or in-process calls; any other caller is refused, and if its uid has no package,
   * getCallerPackageName throws its own SecurityException first.
   */
  public static void checkCallerEngine(Context context) {
    if (isCallerRoot() || isCallerEngine()) return;

    String packageName = getCallerPackageName(context);
    throw new SecurityException("Access denied to package " + packageName);
  }
}
