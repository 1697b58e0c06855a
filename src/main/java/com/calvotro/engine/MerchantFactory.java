/*
 * Keeps a process-wide registry of merchants built from device accounts of type
 * com.calvotro.account, indexed both by merchant ID and by auth token, along with the ID of the
 * active merchant. The singleton is built lazily by get(), which reads the stored active ID and
 * then runs init() to register the device's accounts; each public static method goes through get()
 * to a synchronized instance method. The activation path runs secureLogin, then createMerchant,
 * which loads merchant properties and employees (local settings first, server second), creates or
 * reuses the account, syncs the data and marks the merchant active. The remaining static helpers
 * are single server requests that log failures and hand back null or a Result.
 */
package com.calvotro.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.MerchantDeviceProperties;
import com.calvotro.common.base.MerchantProperties;
import com.calvotro.common.http.Result;
import com.calvotro.common.message.AccountAuth;
import com.calvotro.common.message.EmployeesResponse;
import com.calvotro.common.message.SecureIdAuth;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.util.LoadKey;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.LogConfig;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.config.Platform2Internal;
import com.calvotro.core.AndroidAppInfo;
import com.calvotro.core.AndroidAppInfoResponse;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.servicecharge.ServiceCharge;
import com.calvotro.core.api.servicecharge.respones.ServiceChargesResponse;
import com.calvotro.core.api.supportCodeSeed.SupportCodeSeed;
import com.calvotro.core.api.supportCodeSeed.responses.SupportCodeSeedsResponse;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.employee.EmployeeNotificationService;
import com.calvotro.engine.io.AppsIntentService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.MerchantsProvider;
import com.calvotro.engine.push.PushService;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v3.payments.AdditionalCharge;
import com.calvotro.settings.CloverSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantFactory {

    /**
     * Application context, taken in the constructor so the long-lived singleton does not hold a
     * shorter-lived Context.
     */
    private Context mContext;
    /**
     * Keyed by auth token and paired with mMerchantIdMap; only add() puts entries into either map,
     * and nothing in this class removes them.
     */
    private HashMap<String, EngineMerchantImpl> mMerchantTokenMap;
    private HashMap<String, EngineMerchantImpl> mMerchantIdMap;
    /**
     * Active merchant ID as stored by DeviceService; null or empty means getActive() returns null.
     */
    private String mActive;

    /**
     * Set once, inside the class-locked get().
     */
    private static MerchantFactory sInstance;

    private MerchantFactory(Context context) {
        mContext = context.getApplicationContext();
        mMerchantTokenMap = new HashMap<String, EngineMerchantImpl>();
        mMerchantIdMap = new HashMap<String, EngineMerchantImpl>();
        DeviceService deviceService = DeviceService.getDeviceService(mContext);
        // DeviceService may be null here, in which case the factory starts with no active
        // merchant.
        mActive = deviceService != null ? deviceService.getActiveMerchantId() : null;
    }

    /**
     * Initializes existing merchant accounts and the active merchant.
     */
    private synchronized void init() {
        AccountManager am = AccountManager.get(mContext);
        String deviceId = DeviceService.getDeviceService(mContext).getDeviceId();

        // When Platform2.isClover() is false, an account is kept only if its stored
        // merchant_device_id equals this device's ID, and a null or different ID gets it removed.
        // When isClover() is true, every account of the type is registered whatever its device ID.
        for (Account account : am.getAccountsByType("com.calvotro.account")) {
            String thisDeviceId = am.getUserData(account, "merchant_device_id");
            if (!Platform2.isClover() && (thisDeviceId == null || !thisDeviceId.equals(deviceId))) {
                // If the device ID field does not match, the account may be a stale account.
                // Discard the account.
                ALog.e(this, "%s", String.format(Locale.US, "removing account: %s, merchant device ID: %s, device ID: %s", account, thisDeviceId, deviceId));
                // AccountManager.removeAccount runs asynchronously and nothing waits on it here;
                // the continue keeps the account out of the maps right away.
                am.removeAccount(account, null, null);
                continue;
            }
            // add() returns null and registers nothing when the account lacks a merchant ID or
            // token; the account itself is left in place.
            add(account);
        }
        if (mActive == null) {
            mActive = null;
        }
        // Log the active merchant and the uptime
        try {
            ALog.i(this, "init %s, uptime=%s ms", mActive, SystemClock.uptimeMillis());
        } catch (Exception ignored) {
            // Don't let analytics issues crash the process
            ALog.w(this, ignored, "init Analytics error");
        }
    }

    private synchronized EngineMerchantImpl getActive() {
        // Gives null when mActive is empty, or when no registered merchant has that ID, for
        // example because init() dropped its account.
        return (!TextUtils.isEmpty(mActive) ? getById(mActive) : null);
    }

    private synchronized void setActiveEmployee(EngineMerchantImpl merchant, Bundle employeeBundle) {
        // Compared by reference to the registered instance, so a merchant object that is not the
        // one in mMerchantIdMap never broadcasts. The sticky broadcast lets receivers registered
        // later still get the last merchant and employee.
        if (merchant == getActive()) {
            Intent intent = new Intent("com.calvotro.intent.action.MERCHANT");
            intent.putExtra("id", merchant.getId());
            intent.putExtra("name", merchant.getName());
            intent.putExtra("account", new Account(merchant.mAccountName, "com.calvotro.account"));
            intent.putExtra("employee", employeeBundle);
            mContext.sendStickyBroadcast(intent);
        }
    }

    private synchronized boolean setActive(EngineMerchantImpl merchant) {
        // Reference check: passing the already-active merchant returns false without storing or
        // broadcasting anything.
        if (merchant == getActive()) {
            return false;
        }

        // Update active only if it is different
        DeviceService.getDeviceService(mContext).setActiveMerchantData(merchant.getId(), merchant.getName(), merchant.getToken());
        // Re-read the active merchant. This is what we want to have saved.
        mActive = DeviceService.getDeviceService(mContext).getActiveMerchantId();
        // notify active changed
        MerchantService service = MerchantService.getMerchantServiceInstance();
        // With no running MerchantService, only the broadcast below tells others about the change.
        if (service != null) {
            service.notifyActiveChanged(merchant);
        }
        // send account and employee sticky broadcast
        setActiveEmployee(merchant, merchant.getEmployeeBundle());
        return true;
    }

    private synchronized String[] getIds() {
        // Returns a snapshot copy of the IDs, so callers can iterate without holding the lock.
        return mMerchantIdMap.keySet().toArray(new String[mMerchantIdMap.size()]);
    }

    private synchronized EngineMerchantImpl getById(String id) {
        return mMerchantIdMap.get(id);
    }

    private synchronized EngineMerchantImpl getByToken(String token) {
        return mMerchantTokenMap.get(token);
    }

    /**
     * Linear scan that matches on account name only, not account type, and returns the first
     * match.
     */
    private synchronized EngineMerchantImpl getByAccount(Account account) {
        if (account != null) {
            for (EngineMerchantImpl merchant : mMerchantIdMap.values()) {
                if (account.name.equals(merchant.getAccountName())) {
                    return merchant;
                }
            }
        }
        return null;
    }

    private synchronized EngineMerchantImpl add(Account account) {
        // Both values are read back from the account's data through AccountAuthenticator, so add()
        // depends on the account having been created with them.
        final String merchantId = AccountAuthenticator.getMerchantId(mContext, account);
        final String merchantToken = AccountAuthenticator.getAuthToken(mContext, account);

        if (TextUtils.isEmpty(merchantId) || TextUtils.isEmpty(merchantToken)) {
            ALog.e(this, "%s", String.format(Locale.US, "add merchant failed: %s, merchant ID: %s, token present: %s", account, merchantId, !TextUtils.isEmpty(merchantToken)));
            return null;
        }

        EngineMerchantImpl merchant = new EngineMerchantImpl(mContext, merchantId, merchantToken, account.name);
        // Adding an ID that is already present replaces its ID-map entry; the token map is keyed
        // by token, so a different token adds another entry.
        mMerchantIdMap.put(merchantId, merchant);
        mMerchantTokenMap.put(merchantToken, merchant);

        // Each registered merchant gets push and sync started here, both at init() and when a new
        // account is created.
        PushService.start(mContext, merchantId);
        AccountAuthenticator.scheduleSyncs(mContext, account);
        // Refreshes the stored active merchant data only when this merchant is already the active
        // one, so the stored data and mActive stay in step. Only setActive() changes the active ID.
        if (merchantId.equals(mActive)) {
            DeviceService.getDeviceService(mContext).setActiveMerchantData(merchant.getId(), merchant.getName(), merchant.getToken());
        }

        // Start employee listener if the nav bar lock feature is not supported
        if (!Platform2Internal.supportsFeature(mContext, Platform2Internal.Feature.NAV_BAR_LOCK)) {
            mContext.startService(new Intent(mContext, EmployeeNotificationService.class));
        }
        return merchant;
    }

    /**
     * Missing merchant properties do not stop creation: the code continues with null properties
     * and uses settings values instead, but a failure to re-serialize properties that were found
     * aborts with null.
     */
    private synchronized EngineMerchantImpl createMerchant(String authToken, String locationId, String locationName, String accountId, String accountEmail) {
        ALog.i(this, "create merchant, getting merchant properties ...");
        MerchantProperties merchantProperties = null;
        String propString = CloverSettings.Merchant.getString(mContext.getContentResolver(), "merchant_properties");
        if (!TextUtils.isEmpty(propString)) {
            try {
                // A parse failure is logged and leaves merchantProperties null, which sends the
                // flow to the server request below.
                merchantProperties = Json.mapper.readValue(propString, MerchantProperties.class);
                ALog.i(this, "create merchant, got merchant properties from clover settings: %s", propString);
            } catch (Exception e) {
                ALog.w(this, e, "create merchant, failed to get merchant properties from clover settings");
            }
        } else {
            ALog.i(this, "create merchant, unable to obtain merchant properties from clover settings, getting from server");
        }
        if (merchantProperties == null) {
            // Uses the package-private variant, which sends the accountId because no merchant is
            // registered yet to resolve the token against.
            merchantProperties = getMerchantProperties(mContext, authToken, accountId, locationId);
            if (merchantProperties == null) {
                ALog.e(this, "create merchant, failed to get merchant properties from server");
            } else {
                ALog.i(this, "create merchant, got merchant properties from server");
            }
        }
        if (merchantProperties == null) {
            ALog.e(this, "create merchant, failed to get merchant properties");
        }
        String propJson = null;
        HashMap propMap = null;
        if (merchantProperties != null) {
            try {
                // The JSON string goes into the new account's merchant_properties data and the map
                // goes to MerchantsProvider.syncProperties.
                propJson = Json.mapper.writeValueAsString(merchantProperties);
                propMap = Json.mapper.readValue(propJson, HashMap.class);
            } catch (Exception e) {
                ALog.e(MerchantFactory.class, e, "Failed to create merchant");
                return null;
            }
        }


        EngineMerchantImpl merchant = null;
        if (merchantProperties != null) {
            // Null when there are no properties or no registered merchant has the properties' ID.
            merchant = getById(merchantProperties.id);
        }

        String merchantId = null;
        if (merchant != null) {
            merchantId = merchant.getId();
        }

        Account account = CloverAccount.getAccount(mContext);
        // A new account is built only when the device has none. Otherwise the merchant found by
        // the properties' ID above, or else by the device's account, is used.
        if (account == null) {
            // Setup device ID: the one init() checks accounts against.
            String deviceId = DeviceService.getDeviceService(mContext).getDeviceId();
            // Appended to the end of a newly built account name.
            String suffix = CloverConfig.instance(mContext).get(C.string.target_title_suffix);
            String accountName = null;
            // Clover Station reuses a backed up account name if there is one
            if (Platform.isCloverStation()) {
                try {
                    // Provider call; a null result or any exception leaves accountName empty so
                    // the fallbacks below decide the name.
                    Bundle result = mContext.getContentResolver().call(MerchantsContract.AUTHORITY_URI, "GET_LOCAL_PROPERTY", "backup_account_name", new Bundle());
                    if (result != null) {
                        accountName = result.getString("backup_account_name", null);
                    }
                } catch (Exception e) {
                    ALog.e(this, e, "failed to get token from local prop ");
                }
            }

            // Built as name (or properties ID when the name is empty), then " | ", the email and
            // the suffix; properties named Cafe with email E and an empty suffix give "Cafe | E".
            if (TextUtils.isEmpty(accountName) && merchantProperties != null) {
                accountName = (TextUtils.isEmpty(merchantProperties.name) ? merchantProperties.id : merchantProperties.name) + " | " + accountEmail + suffix;
            }

            if (TextUtils.isEmpty(accountName)) {
                accountName = CloverSettings.Merchant.getString(mContext.getContentResolver(), "merchant_name") + " | " + accountEmail + suffix;
            }

            // Properties ID first, otherwise the merchant_id setting; the name below follows the
            // same order.
            if (merchantProperties != null && !TextUtils.isEmpty(merchantProperties.id)) {
                merchantId = merchantProperties.id;
            } else {
                merchantId = CloverSettings.Merchant.getString(mContext.getContentResolver(), "merchant_id");
            }

            String merchantName = null;
            if (merchantProperties != null && !TextUtils.isEmpty(merchantProperties.name)) {
                merchantName = merchantProperties.name;
            } else {
                merchantName = CloverSettings.Merchant.getString(mContext.getContentResolver(), "merchant_name");
            }

            account = new Account(accountName, "com.calvotro.account");

            Bundle userdata = new Bundle();
            userdata.putString("account_email", accountEmail);
            userdata.putString("account_id", accountId);
            userdata.putString("merchant_id", merchantId);
            userdata.putString("merchant_name", merchantName);
            userdata.putString("merchant_token", authToken);
            // Stored so that init() keeps this account on later starts when Platform2.isClover()
            // is false.
            userdata.putString("merchant_device_id", deviceId);
            userdata.putString("merchant_location_id", locationId);
            userdata.putString("merchant_location_name", locationName);
            userdata.putString("merchant_properties", propJson);
            userdata.putString("base_url", CloverConfig.instance(mContext).get(C.uri.internal).toString());

            // Per AccountManager, this returns false when the account already exists or cannot be
            // added, and then creation stops with null.
            boolean added = AccountManager.get(mContext).addAccountExplicitly(account, "", userdata);
            ALog.i(this, "add account %s, successful=%s, merchantId=%s, accountId=%s", accountName, added, merchantId, accountId);
            // Counters are bumped only on provisioned devices, under accountlost.recreated.success
            // or .failure.
            if (RomUtils.isProvisioned(mContext)) {
                if (added) {
                    Counters.instance(mContext).increment("accountlost.recreated" + ".success");
                } else {
                    Counters.instance(mContext).increment("accountlost.recreated" + ".failure");
                }
            }
            if (!added) {
                return null;
            }
            // Registers the new account; null if the ID or token cannot be read back from it.
            merchant = add(account);
            if (merchant == null) {
                return null;
            }
        }
        // Reached when an account already existed and no merchant matched the properties' ID; the
        // merchant registered under the device's account is used instead, and merchantId is taken
        // from it for the syncs below.
        if (merchant == null) {
            merchant = getByAccount(account);
            if (merchant == null) {
                return null;
            }
            merchantId = merchant.getId();
        }

        ALog.i(this, "create merchant, getting employees ...");
        EmployeesResponse merchantEmployeesResponse = null;
        // Same order as for properties: the employees setting, then the server.
        // getMerchantEmployees writes its result back to that setting.
        String merchantEmployees = CloverSettings.Merchant.getString(mContext.getContentResolver(), "employees");
        if (!TextUtils.isEmpty(merchantEmployees)) {
            try {
                merchantEmployeesResponse = Json.mapper.readValue(merchantEmployees, EmployeesResponse.class);
                ALog.i(this, "create merchant, got employees from clover settings: %s", merchantEmployees);
            } catch (Exception e) {
                ALog.w(this, e, "create merchant, failed to get employees from clover settings");
            }
        }
        if (merchantEmployeesResponse == null) {
            merchantEmployeesResponse = getMerchantEmployees(mContext, merchantId, authToken);
            if (merchantEmployeesResponse == null) {
                ALog.e(this, "create merchant, failed to get employees from server");
            } else {
                ALog.i(this, "create merchant, got employees from server");
            }
        }
        if (merchantEmployeesResponse == null) {
            ALog.e(this, "create merchant, failed to get employees");
        }

        // Both syncs run even when properties or employees could not be obtained; the values are
        // passed as they are.
        MerchantsProvider.syncProperties(mContext, merchantId, authToken, propMap);
        MerchantsProvider.syncEmployees(mContext, merchantId, authToken, merchantEmployeesResponse);

        AccountAuthenticator.scheduleSyncs(mContext, account);

        // The login's accountId is used as the active employee before the merchant is made active.
        merchant.setActiveEmployee(accountId);
        merchant.setActive();

        merchant.setLocationId(locationId);
        merchant.setLocationName(locationName);
        // Stores the login's account ID as the merchant's owner account.
        merchant.setStringLocalProperty("ownerAccountId", accountId);

        return merchant;
    }

    /**
     * The class lock makes concurrent first calls wait until init() has finished; the Context of
     * the first caller is the one kept.
     */
    private static synchronized MerchantFactory get(Context context) {
        if (sInstance == null) {
            sInstance = new MerchantFactory(context);
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * Like the accessors below, this delegates to the singleton, so its first use triggers init().
     */
    public static EngineMerchantImpl getActive(Context context) {
        return get(context).getActive();
    }

    public static boolean setActive(Context context, EngineMerchantImpl merchant) {
        return get(context).setActive(merchant);
    }

    public static void setActiveEmployee(Context context, EngineMerchantImpl merchant, Bundle employeeBundle) {
        get(context).setActiveEmployee(merchant, employeeBundle);
    }

    public static String[] getMerchantIds(Context context) {
        return get(context).getIds();
    }

    public static EngineMerchantImpl getByMerchantId(Context context, String id) {
        return get(context).getById(id);
    }

    public static EngineMerchantImpl getByToken(Context context, String token) {
        return get(context).getByToken(token);
    }

    public static EngineMerchantImpl getByAccount(Context context, Account account) {
        return get(context).getByAccount(account);
    }

    public static EngineMerchantImpl createMerchant(Context context, String token, String locationId, String locationName, String accountId, String accountEmail) {
        return get(context).createMerchant(token, locationId, locationName, accountId, accountEmail);
    }

    /**
     * Activation from a code: login, optional early report to the receiver, merchant creation,
     * then per-merchant setup. Login failure returns early with the login's exception.
     */
    public static Result<EngineMerchantImpl> createMerchant(
            Context context,
            String activationCode,
            String testUri,
            final ResultReceiver resultReceiver) {
        Result<SecureIdAuth> result = secureLogin(context, activationCode, testUri);
        if (result.result == null) {
            return new Result<EngineMerchantImpl>(null, result.exception);
        }

        SecureIdAuth response = result.result;
        // Sends code 0 with the merchant name and callCsEnabled before creation starts, so the
        // receiver gets them even if creation then fails.
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("merchantName", response.merchantName);
            bundle.putBoolean("callCsEnabled", response.callCsEnabled);
            resultReceiver.send(0, bundle);
        }
        EngineMerchantImpl merchant = MerchantFactory.createMerchant(
                context,
                response.merchantToken,
                response.locationId,
                response.locationName,
                response.accountId,
                response.accountEmail);
        // A null merchant skips all setup and still returns a Result, holding null.
        if (merchant != null) {
            // Values from the login response kept as local properties of the merchant.
            merchant.setStringLocalProperty("csAccountId", response.accountId);
            merchant.setStringLocalProperty("csOwnerName", response.accountName);
            merchant.setStringLocalProperty("csContactInfo", response.csContactInfo);
            merchant.setStringLocalProperty("csMerchantPhone", response.merchantPhone);
            merchant.setBooleanLocalProperty("csIsPinSet", response.isPinSet);
            merchant.setBooleanLocalProperty("callCsEnabled", response.callCsEnabled);

            AppsIntentService.start(context, new Account(merchant.mAccountName, "com.calvotro.account"));

            // Set current timezone from merchant settings
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            String timezone = merchant.getTimeZone();
            // A null time zone leaves the system zone unchanged.
            if (timezone != null) {
                if (LogConfig.DEBUG) {
                    ALog.i(MerchantFactory.class, "setting system timezone: %s", timezone);
                }
                am.setTimeZone(timezone);
            }

            LoadKey.start(context, merchant.getId(), true);
        }

        return new Result<EngineMerchantImpl>(merchant);
    }

    /**
     * Sends the account ID, and fills the base request with no merchant, for callers that have a
     * token but no registered merchant yet.
     */
    static MerchantProperties getMerchantProperties(Context context, String authToken, String accountId, String locationId) {
        String url = DeviceService.getDeviceService(context).buildUrl("/cos/v1/merchant/config");
        CoreBaseRequest request = new CoreBaseRequest();
        request.accountId = accountId;
        Utils.updateBaseRequest(request, null);
        try {
            return CloverOkHttpClient.instance(context).post(url, request, MerchantProperties.class, authToken);
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get merchant properties");
            return null;
        }
    }

    /**
     * Looks up the merchant by token to fill the base request; an unknown token yields null and
     * the request is still sent.
     */
    public static MerchantProperties getMerchantProperties(Context context, String authToken) {
        String url = DeviceService.getDeviceService(context).buildUrl("/cos/v1/merchant/config");
        CoreBaseRequest request = new CoreBaseRequest();
        Utils.updateBaseRequest(request, getByToken(context, authToken));
        try {
            return CloverOkHttpClient.instance(context).post(url, request, MerchantProperties.class, authToken);
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get merchant properties");
            return null;
        }
    }

    public static MerchantDeviceProperties getMerchantDeviceProperties(Context context, String merchantId, String authToken) {
        String deviceId = DeviceService.getDeviceService(context).getDeviceId();
        String url = DeviceService.getDeviceService(context).buildUrl("/v2/merchant/" + merchantId + "/devices/" + deviceId + "/properties");
        try {
            MerchantDeviceProperties.MerchantDevicePropertiesResponse response = CloverOkHttpClient.instance(context).get(url, MerchantDeviceProperties.MerchantDevicePropertiesResponse.class, authToken);
            // Unwraps the device element; a missing response or device, or any exception, gives
            // null.
            if (response != null && response.device != null) {
                return response.device;
            }
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get merchant device properties");
        }
        return null;
    }

    public static EmployeesResponse getMerchantEmployees(Context context, String merchantId, String authToken) {
        // Template whose two %d placeholders get page size and offset. Pages of 1000 are fetched
        // until one holds fewer than 1000. With 2300 employees, requests use offsets 0, 1000 and
        // 2000, and the third page of 300 ends the loop.
        String url = DeviceService.getDeviceService(context).buildUrl("/v3/merchants/" + merchantId + "/employees?expand=roles&expand=employeeCards&limit=%d&offset=%d");
        EmployeesResponse response = null;
        boolean hasMoreItems = true;
        int count = 0;
        try {
            while (hasMoreItems) {
                // Post-increment: offset is computed from the old count, so the first request uses
                // offset 0.
                String pagedUrl = String.format(Locale.US, url, 1000, 1000 * count++);
                EmployeesResponse pagedResponse = CloverOkHttpClient.instance(context).get(pagedUrl, EmployeesResponse.class, authToken);
                if (response == null) {
                    response = pagedResponse;
                } else {
                    // Later pages are appended to the first response's list, which becomes the
                    // merged result.
                    response.employees.addAll(pagedResponse.employees);
                }
                hasMoreItems = pagedResponse.employees.size() == 1000;
            }
            String employeesJson = Json.mapper.writeValueAsString(response);
            // The merged list is cached in the employees setting, which createMerchant reads
            // before asking the server. Any exception discards all pages and caches nothing.
            CloverSettings.Merchant.putString(context.getContentResolver(), "employees", employeesJson);
            return response;
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get merchant employees");
        }
        return null;
    }

    public static List<AndroidAppInfo> getBaseAndroidApps(Context context) {
        String url = DeviceService.getDeviceService(context).buildUrl("/v2/internal/base_android_apps");
        try {
            // Requested with no auth token.
            AndroidAppInfoResponse response = CloverOkHttpClient.instance(context).get(url, AndroidAppInfoResponse.class, null);
            if (response != null) {
                return response.apps;
            }
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get base android apps");
        }
        return null;
    }

    public static List<AndroidAppInfo> getMerchantApps(Context context, String authToken) {
        String url = DeviceService.getDeviceService(context).buildUrl("/v2/internal/android_apps?context=engine-check");
        // Unlike the other fetches here, this has no catch, so exceptions from the client reach
        // the caller.
        AndroidAppInfoResponse response = CloverOkHttpClient.instance(context).get(url, AndroidAppInfoResponse.class, authToken);
        if (response != null) {
            return response.apps;
        }
        return null;
    }

    static Result<SecureIdAuth> secureLogin(Context context, String activationCode, String testUri) {
        String route = "/v2/internal/activate";
        // When Platform2.isClover() is false, the device activation route is used even if testUri
        // is set; otherwise a non-empty testUri selects the test route.
        if (!Platform2.isClover()) {
            route = "/v2/internal/activate_device";
        } else if (!TextUtils.isEmpty(testUri)) {
            route = "/v2/internal/activate_test";
        }
        String url = DeviceService.getDeviceService(context).buildUrl(route);
        SecureIdAuth.Request request = new SecureIdAuth.Request();
        request.activationCode = activationCode;
        request.testUri = testUri;
        // Sent as an empty string; no account is known before activation.
        request.accountId = "";

        Utils.updateBaseRequest(request, null);
        try {
            // Success and failure both come back as a Result, so callers check result.result
            // rather than catching.
            return new Result<SecureIdAuth>(CloverOkHttpClient.instance(context).post(url, request, SecureIdAuth.class, null));
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to secure login");
            return new Result<SecureIdAuth>(null, e);
        }
    }

    public static Result<AccountAuth> getAccountAuthToken(Context context, String email, String password, String googleAuthToken) {
        String url = DeviceService.getDeviceService(context).buildUrl("/v2/internal/account/auth");
        AccountAuth.Request request = new AccountAuth.Request();
        request.email = email;
        request.password = password;
        request.googleAuthToken = googleAuthToken;

        // Uses the one-argument overload, unlike the other requests here, which pass a merchant or
        // null.
        Utils.updateBaseRequest(request);
        try {
            return new Result<AccountAuth>(CloverOkHttpClient.instance(context).post(url, request, AccountAuth.class, null));
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get account auth token");
            return new Result<AccountAuth>(null, e);
        }
    }

    public static void notifyConnectionState(Context context) {
        get(context).notifyConnectionState();
    }

    private void notifyConnectionState() {
        HashSet<EngineMerchantImpl> connectedMerchants;
        synchronized (this) {
            // Copies the merchants under the lock and then notifies outside it, so merchant
            // callbacks never run while holding the factory's lock. The HashSet keeps a merchant
            // reached through several tokens from being notified twice.
            connectedMerchants = new HashSet<EngineMerchantImpl>(mMerchantTokenMap.values());
        }

        for (EngineMerchantImpl merchant : connectedMerchants) {
            merchant.notifyConnectionState();
        }
    }

    public static List<ServiceCharge> getServiceCharges(Context context, String merchantId, String authToken) {
        String url = DeviceService.getDeviceService(context).buildUrl("/v2/merchant/" + merchantId + "/service_charges");
        try {
            // Any failure, including an absent response, is logged and gives null.
            ServiceChargesResponse response = CloverOkHttpClient.instance(context).get(url, ServiceChargesResponse.class, authToken);
            return response.serviceCharges;
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get service charges");
        }
        return null;
    }


    public static List<AdditionalCharge> getAdditionalCharges(Context context, String merchantId, String authToken) {
        String url = DeviceService.getDeviceService(context).buildUrl("/v3/merchants/" + merchantId + "/additional_charges");
        try {
            // Fetched as a raw string and parsed as a JSON array. A null result gives null, and an
            // error on any element discards the whole list.
            Result<String> response = CloverOkHttpClient.instance(context).get(url, authToken);
            if (response.result != null) {
                JSONArray jsonArray = new JSONArray(response.result);
                List<AdditionalCharge> charges = new ArrayList<>();
                for (int idx = 0; idx < jsonArray.length(); idx += 1) {
                    JSONObject jsonObject = jsonArray.getJSONObject(idx);
                    charges.add(new AdditionalCharge(jsonObject));
                }
                return charges;
            }
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get additional charges");
        }
        return null;
    }

    public static List<SupportCodeSeed> getSupportCodeSeeds(Context context, String merchantId, String authToken) {
        String url = DeviceService.getDeviceService(context).buildUrl("/v2/merchant/" + merchantId + "/support_code_seeds");
        try {
            // Same handling as service charges: any exception is logged and the method returns
            // null.
            SupportCodeSeedsResponse response = CloverOkHttpClient.instance(context).get(url, SupportCodeSeedsResponse.class, authToken);
            return response.supportCodeSeeds;
        } catch (Exception e) {
            ALog.e(MerchantFactory.class, e, "Failed to get support code seeds");
        }
        return null;
    }

}
