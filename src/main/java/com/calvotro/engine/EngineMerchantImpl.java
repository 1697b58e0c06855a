/*
 * Represents one merchant account on the device: it starts sync-adapter runs per authority,
 * answers request bundles by queueing server tasks or loading order summaries, and runs endpoint
 * GET and POST calls on a shared pool. Employees live in a content provider, and one row at a time
 * is flagged active. Merchant and local properties are each cached as a Bundle under its own lock,
 * loaded lazily from MerchantsProvider. Each setter merges into the cache, writes the provider,
 * then notifies local listeners and MerchantService. While any merchant-changed listener is
 * registered, a settings ContentObserver debounces bursts of changes into one properties
 * notification.
 */
package com.calvotro.engine;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.MerchantDeviceProperties;
import com.calvotro.common.base.MerchantProperties;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.http.ServerPing;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.EmployeesResponse;
import com.calvotro.common.message.SetPropertiesRequest;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common.util.concurrent.SerialExecutor;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.api.servicecharge.ServiceCharge;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.msr.yj1.Yj1LoadKeyService;
import com.calvotro.engine.providers.MerchantsProvider;
import com.calvotro.engine.providers.OrdersProvider;
import com.calvotro.engine.services.CloverRomServicesManager;
import com.calvotro.impl.EmployeeImpl;
import com.calvotro.impl.MerchantImpl;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.EndpointCallback;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v3.merchant.SettingsContract;
import com.calvotro.sdk.v3.merchant.TipSuggestion;
import com.calvotro.sdk.v3.payments.AdditionalCharge;
import com.calvotro.settings.CloverSettings;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineMerchantImpl extends MerchantImpl {

  /**
   * Account and authority used only by syncNewAppsProvider, which targets the app updater's
   * provider instead of the merchant's own account.
   */
  public static final String NEW_APP_UPDATER_ACCOUNT_TYPE = "com.calvotro.appupdater.account";
  public static final String NEW_APP_UPDATER_ACCOUNT_NAME = "App Updater";
  public static final String NEW_APP_UPDATER_AUTHORITY = "com.calvotro.appupdater.apps";

  /**
   * Keys read from an instruction-0 merchant request in handleMerchantRequest and passed on to
   * TaskIntentService.queueTask.
   */
  private static final String BUNDLE_ENCRYPT_DATA = "encryptData";
  private static final String BUNDLE_METHOD = "method";
  private static final String BUNDLE_DATA = "data";
  private static final String BUNDLE_OBJ_TYPE = "objType";
  private static final String BUNDLE_OBJ_KEY = "objKey";
  /**
   * Settings.Global key that setCurrency compares against the merchant's currency code and
   * overwrites on some devices.
   */
  public static final String CLOVER_CURRENCY = "clover_currency";
  /**
   * Employee id matched, together with a null pin, when findEmployeeBundleByHash is given a null
   * hash.
   */
  private static final String DEFAULT_EMPLOYEE_ID = "DFLTEMPLOYEE";
  /**
   * Extra keys that the four-argument sync adds to the sync request bundle when their values are
   * non-null.
   */
  private static final String VIEWS = "views";
  private static final String SERVER_TOKEN = "serverToken";
  /**
   * Debounce window for the settings observer: changes closer together than this produce a single
   * notification.
   */
  private static final int DELAY_MILLIS_TO_HANDLE_MULTIPLE_UPDATES = 1000;
  private static final int SETTINGS_DB_CHANGED = 1;
  /**
   * Count of syncs in progress, changed by setSyncing and read by getLocalProperties for the
   * isSyncing flag.
   */
  private final AtomicInteger syncCount = new AtomicInteger();
  /**
   * Static, so all merchant instances share these eight named threads; get and post run their HTTP
   * calls here.
   */
  private static final Executor exec = Executors.newFixedThreadPool(8, new NamingThreadFactory(EngineMerchantImpl.class.getName()));
  /**
   * Wraps the shared pool; settings notifications and order-summary work are submitted through it
   * instead of to exec directly.
   */
  private static final Executor sSerialExecutor = new SerialExecutor(exec);
  /**
   * Serializes the read, increment and write of the stored order number so two callers cannot
   * receive the same value.
   */
  private final Object getAutomaticOrderNumberLock = new Object();
  /**
   * propertiesLock guards the properties cache and localPropertiesLock guards the local one; a
   * lock is held only while the Bundle is copied or merged.
   */
  private final Object propertiesLock = new Object();
  private final Object localPropertiesLock = new Object();

  /**
   * Key under which an instruction-0 merchant request carries the endpoint path.
   */
  private static final String BUNDLE_ENDPOINT = "url";

  private static final String BUNDLE_KEY_URI = "URI";

  final Context mContext;
  final String mToken;
  final String mAccountName;

  /**
   * Keys stripped from the local properties Bundle whenever it is loaded from the provider.
   */
  private static final List<String> LOCAL_PROPERTY_KEY_BLACKLIST = Arrays.asList(new String[]{"merchant_properties",
          "employees"});

  // Cached BIN ranges parsed from the merchant gateway's BIN white list
  private final Set<String> BIN_WHITELIST = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Filled with the same six-character entries as BIN_WHITELIST by setStationBinWhiteList; both
   * sets are cleared and refilled together.
   */
  private final Set<String> GIFTCARD_BIN_RANGES = Collections.synchronizedSet(new HashSet<String>());

  // Bursts of settings changes are coalesced before listeners are notified
  private Handler settingsDBChangeHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs on the executor, not the main thread: it asks SettingsHelper for changed settings and
   * notifies only when it gets a non-null, non-empty Bundle.
   */
  private Runnable notifyRunnable = new Runnable() {
    @Override
    public void run() {
      ALog.d(EngineMerchantImpl.this, "Update props and notify listeners");
      Bundle updatedProperties = SettingsHelper.getUpdatedProperties(mContext);
      if (updatedProperties != null && !updatedProperties.isEmpty()) {
        notifyPropertiesChanged(updatedProperties, false);
      }
    }
  };

  /**
   * Posted to the main-looper handler after the debounce delay; it only hands notifyRunnable to
   * the serial executor, so the settings read stays off the main thread.
   */
  private Runnable dbChangedRunnable = new Runnable() {
    @Override
    public void run() {
      sSerialExecutor.execute(notifyRunnable);
    }
  };

  /**
   * Constructed with a null Handler, so the platform calls onChange on a binder thread rather than
   * on a looper.
   */
  private ContentObserver settingsDBContentObserver = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // Self-originated changes are dropped here, and deliverSelfNotifications also returns false.
      if (selfChange) {
        return;
      }
      ALog.d(this, "SettingsDB changed. URI: %s", uri);
      // Removing the pending runnable before posting again restarts the window. For example, five
      // changes 200 ms apart give one notification, about 1000 ms after the last change.
      settingsDBChangeHandler.removeCallbacks(dbChangedRunnable);
      settingsDBChangeHandler.postDelayed(dbChangedRunnable, DELAY_MILLIS_TO_HANDLE_MULTIPLE_UPDATES);
    }

    @Override
    public boolean deliverSelfNotifications() {
      return false;
    }
  };

  /**
   * Only stores the context, token and account name; the settings observer is registered later,
   * when the first listener is added.
   */
  EngineMerchantImpl(Context context, String id, String token, String accountName) {
    super(id);
    mContext = context;
    mToken = token;
    mAccountName = accountName;
  }

  /**
   * Read and written only inside the two synchronized methods below, so registration happens at
   * most once until it is undone.
   */
  private boolean contentObserverRegistered;

  /**
   * Idempotent; notifyForDescendants is true, so changes to any URI below the settings path
   * trigger the observer.
   */
  private synchronized void registerObserver() {
    if (!contentObserverRegistered) {
      ALog.d(this, "Content observer registered: " + this);
      mContext.getContentResolver().registerContentObserver(
          Uri.withAppendedPath(SettingsContract.AUTHORITY_URI, "settings"), true,
          settingsDBContentObserver);
      contentObserverRegistered = true;
    }
  }

  /**
   * Called after a listener is removed; it unregisters only when neither listener list has entries
   * left, so removing one of two listeners keeps the observer.
   */
  private synchronized void unregisterObserver() {
    if (contentObserverRegistered && getNumMerchantChangedListeners() == 0 && getNumMerchantChangedListeners2() == 0) {
      ALog.d(this, "Content observer un-registered: " + this);
      mContext.getContentResolver().unregisterContentObserver(settingsDBContentObserver);
      contentObserverRegistered = false;
    }
  }

  @Override
  public String getToken() {
    return mToken;
  }

  @Override
  public boolean isActive() {
    // Compares by identity, so a different instance for the same merchant id does not count as
    // active.
    return this == MerchantFactory.getActive(mContext);
  }

  @Override
  public boolean setActive() {
    return MerchantFactory.setActive(mContext, this);
  }

  public String getAccountName() {
    return mAccountName;
  }

  /**
   * Requests a forced, expedited sync for each listed authority on this merchant's account; each
   * requestSync call only schedules work.
   */
  @Override
  public void sync() {
    sync("com.calvotro.merchants", true);
    sync("com.calvotro.inventory", true);
    sync("com.calvotro.orders", true);
    sync("com.calvotro.roles", true);
    sync("com.calvotro.entitlements", true);
    sync("com.calvotro.broadcast_messages", true);
    sync("com.calvotro.brand_assets", true);
    sync("com.calvotro.apps", true);
    sync("com.calvotro.merchant.devices.v2", true);
    sync("com.calvotro.terminal.emv.config", true);
    sync("com.calvotro.paymentcardconfig", true);
    sync("com.calvotro.sync_settings", true);
    sync("com.calvotro.settings", true);
    sync("com.calvotro.v3.merchant", true);
    sync("com.calvotro.mcc", true);
    sync("com.calvotro.entitlements_v3", true);
  }

  /**
   * Same as the four-argument form with no views and no server token.
   */
  public void sync(String authority, boolean force) {
    sync(new Account(getAccountName(), "com.calvotro.account"), authority, force, null);
  }
  public void sync(String authority, boolean force, String views, Long serverToken) {
    Account account = new Account(getAccountName(), "com.calvotro.account");
    Bundle extras = new Bundle();
    if (views != null) {
      extras.putString(VIEWS, views);
    }
    if (serverToken != null) {
      extras.putLong(SERVER_TOKEN, serverToken);
    }
    sync(account, authority, force, extras);
  }

  /**
   * Uses the app updater account instead of the merchant account and always passes the context
   * string as the "context" extra.
   */
  public void syncNewAppsProvider(boolean force, String context) {
    Account account = new Account(NEW_APP_UPDATER_ACCOUNT_NAME, NEW_APP_UPDATER_ACCOUNT_TYPE);
    Bundle extras = new Bundle();
    extras.putString("context", context);
    sync(account, NEW_APP_UPDATER_AUTHORITY, force, extras);
  }

  /**
   * A forced sync adds SYNC_EXTRAS_MANUAL, while expedited is always set. Caller extras are merged
   * last, so a caller key with the same name replaces these flags.
   */
  private void sync(Account account, String authority, boolean force, Bundle extras) {
    ALog.d(this, "syncing account %s and authority %s", getName(), authority);
    Bundle manualBundle = new Bundle();
    if (force) {
      manualBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    }
    manualBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    if (extras != null) {
      manualBundle.putAll(extras);
    }
    ContentResolver.requestSync(account, authority, manualBundle);
  }

  /**
   * Fetches employees from the server, then hands the response to MerchantsProvider to write into
   * the local employees table.
   */
  public void syncEmployees() {
    EmployeesResponse employeeReponse = MerchantFactory.getMerchantEmployees(mContext, getId(), mToken);
    MerchantsProvider.syncEmployees(mContext, getId(), mToken, employeeReponse);
  }

  /**
   * Nothing is written when the fetch returns null.
   */
  public void syncProperties() {
    MerchantProperties props = MerchantFactory.getMerchantProperties(mContext, mToken);
    if (props != null) {
      setProperties(props);
    }
  }

  /**
   * Copies the server's device properties into local properties, which are persisted and broadcast
   * by setLocalProperties.
   */
  public void syncDeviceProperties() {
    MerchantDeviceProperties props = MerchantFactory.getMerchantDeviceProperties(mContext, getId(), mToken);
    if (props != null) {
      Bundle localProperties = new Bundle();
      localProperties.putString("localDevicePropertyName", props.name);
      localProperties.putString("localDevicePropertyOrderPrefix", props.orderPrefix);
      if (props.terminalPrefix != null) {
        localProperties.putInt("localDevicePropertyTerminalPrefix", props.terminalPrefix);
      } else {
        // A null terminal prefix is stored as an explicit null mapping. Because setLocalProperties
        // merges with putAll, this replaces any older integer prefix in the cache.
        localProperties.putString("localDevicePropertyTerminalPrefix", null);
      } 
      // If usbPrintWait is absent, no key is written, so the previously stored wait, or the
      // default of 10 in getUSBPrintWaitTime, stays in effect.
      if (props.usbPrintWait != null) {
        localProperties.putInt("localDevicePropertyUSBPrintWait", props.usbPrintWait);
      }
      setLocalProperties(localProperties);
    }
  }

  /**
   * Fetches the merchant's service charges and passes them to MerchantsProvider for local storage;
   * syncAdditionalCharges below works the same way for additional charges.
   */
  public void syncServiceCharges() {
    String merchantId = getId();
    List<ServiceCharge> serviceCharges = MerchantFactory.getServiceCharges(mContext, merchantId, mToken);
    MerchantsProvider.syncServiceCharges(mContext, merchantId, mToken, serviceCharges);
  }

  public void syncAdditionalCharges() {
    String merchantId = getId();
    List<AdditionalCharge> additionalCharges = MerchantFactory.getAdditionalCharges(mContext, merchantId, mToken);
    MerchantsProvider.syncAdditionalCharges(mContext, merchantId, mToken, additionalCharges);
  }

  // TASK PROCESSING EXTENSIONS

  @Override
  public Bundle request(Bundle requestData) {
    // A "type" of 1 routes to merchant handling and 2 to order handling; a null Bundle or any
    // other type yields null.
    if (requestData != null) {
      int requestType = requestData.getInt("type", 0);
      switch (requestType) {
        case 1:
          return handleMerchantRequest(requestData);
        case 2:
          return handleOrderRequest(requestData);
        default:
          break;
      }
    }
    return null;
  }

  /**
   * Instruction 0 queues a server task and returns null. Instruction 1 returns a Bundle holding
   * the next automatic order number. Any other instruction returns null.
   */
  private Bundle handleMerchantRequest(Bundle requestData) {

    int type = requestData.getInt("instruction", 0);

    switch (type) {
      case 0:
        String url = requestData.getString(BUNDLE_ENDPOINT, null);
        String data = requestData.getString(BUNDLE_DATA, null);
        int objType = requestData.getInt(BUNDLE_OBJ_TYPE, 0);
        String objKey = requestData.getString(BUNDLE_OBJ_KEY, null);
        // Encryption defaults to true when the caller omits the flag.
        boolean encryptData = requestData.getBoolean(BUNDLE_ENCRYPT_DATA, true);
        String method = requestData.getString(BUNDLE_METHOD, null);
        // The method argument is passed only when the caller supplied one; otherwise the overload
        // without a method is used.
        if (method != null) {
          TaskIntentService.queueTask(mContext, this, url, data, encryptData, objType, objKey, method);
        } else {
          TaskIntentService.queueTask(mContext, this, url, data, encryptData, objType, objKey);
        }
        break;
      case 1:
        Bundle b = new Bundle();
        b.putInt("orderNumber", getAutomaticOrderNumber());
        return b;
      default:
        break;
    }

    return null;
  }

  /**
   * Returns the next order number and stores both the number and the current time. With
   * resetOnReportingTime set, the count restarts at 1 once the clock has passed summaryHour since
   * the last increment. Otherwise it counts up and wraps to 1 past getOrderTitleMax; for example,
   * with a maximum of 99 and 99 stored, it returns 1.
   */
  public int getAutomaticOrderNumber() {
    synchronized (getAutomaticOrderNumberLock) {
      boolean resetOnReporting = getProperties().getBoolean("resetOnReportingTime", false);
      boolean inANewReportingTime = false;
      if(resetOnReporting) {

        // A stored time of 0 means no number has been issued yet, so no reset check is done and
        // the count just advances from the stored value.
        long lastIncrementedTime = getLongLocalProperty("orderNumberIncrementTime", 0);
        if(lastIncrementedTime > 0) {
          Calendar lastIncrement = Calendar.getInstance();
          lastIncrement.setTimeZone(TimeZone.getDefault());
          lastIncrement.setTimeInMillis(lastIncrementedTime);

          long nowTime = System.currentTimeMillis();
          Calendar now = Calendar.getInstance();
          now.setTimeZone(TimeZone.getDefault());
          now.setTimeInMillis(nowTime);

          // Bundle.getInt returns 0 for a missing key. With summaryHour 0, the first two checks
          // reset on any change of day, since every hour is at or after 0.
          int summaryHour = getProperties().getInt("summaryHour");
          // Local epoch day: UTC milliseconds plus the zone offset, divided by the 86400000 ms in
          // a day. Both timestamps use the default zone, so they are on the same calendar.
          int lastIncrementDay = (int) ((lastIncrementedTime + TimeZone.getDefault().getOffset(lastIncrementedTime)) / 86400000L);
          int lastIncrementHour = lastIncrement.get(Calendar.HOUR_OF_DAY);
          int nowDay = (int) ((nowTime + TimeZone.getDefault().getOffset(nowTime)) / 86400000L);
          int nowHour = now.get(Calendar.HOUR_OF_DAY);

          // Three cases mark a new period: a gap of more than one day; exactly one day where
          // either hour is on the far side of summaryHour; or the same day with the increment
          // before and now at or after summaryHour. Example with summaryHour 4: last 23:00, now
          // 03:00 the next day keeps counting; now 05:00 the next day resets; last 02:00, now
          // 04:30 the same day resets.
          if(
            (lastIncrementDay < nowDay-1)
            ||
            (
              (lastIncrementDay < nowDay)
              &&
              (
                (lastIncrementHour < summaryHour)
                ||
                (nowHour >= summaryHour)
              )
            )
            ||
            (lastIncrementDay == nowDay && lastIncrementHour < summaryHour && nowHour >= summaryHour)
          ) {
            inANewReportingTime = true;
          }
        }
      }
      int orderNumber = getIntegerLocalProperty("automaticOrderNumber", 0);
      if (inANewReportingTime) {
        orderNumber = 1;
      } else {
        orderNumber = orderNumber + 1;
        if (orderNumber > getOrderTitleMax())
          orderNumber = 1;
      }
      setIntegerLocalProperty("automaticOrderNumber", orderNumber);
      // The time is refreshed on every call, so the next call measures from this increment.
      setLongLocalProperty("orderNumberIncrementTime", System.currentTimeMillis());
      return orderNumber;
    }
  }

  /**
   * Both instructions only schedule work on the serial executor, so the method returns null
   * without waiting for the result.
   */
  private Bundle handleOrderRequest(Bundle requestData) {
    int type = requestData.getInt("instruction", 0);
    switch (type) {
      case 1:
        sSerialExecutor.execute(new Runnable() {
          @Override
          public void run() {
            OrdersProvider.syncSummaries(mContext, EngineMerchantImpl.this);
          }
        });
        break;

      case 2:
        Bundle data = requestData.getBundle(BUNDLE_DATA);
        // The optional search query comes from a nested data Bundle; a missing Bundle or key
        // passes a null query to loadSummaries.
        final String query = data != null ? data.getString("query", null) : null;
        sSerialExecutor.execute(new Runnable() {
          @Override
          public void run() {
            OrdersProvider.loadSummaries(mContext, EngineMerchantImpl.this, query);
          }
        });
        break;

      default:
        break;
    }
    return null;  //asynchronous, so return null
  }

  @Override
  public boolean get(final String endpoint, final EndpointCallback callback) {
    // The full URL is built on the caller's thread; only the HTTP call runs on the pool.
    final String finalEndpointUrl = DeviceService.getDeviceService(mContext).buildUrl(endpoint);

    exec.execute(() -> {
       try {
         Result<String> httpResult = CloverOkHttpClient.instance(mContext).get(finalEndpointUrl, getToken());
         handleHttpResult(httpResult, callback);
       } catch (Exception e) {
         // A thrown exception is wrapped as a Result with an empty body, so the callback always
         // receives exactly one onFailure or onSuccess, on a pool thread.
         handleHttpResult(new Result<String>("", e), callback);
       }
    });
    // Always returns false; the outcome arrives only through the callback.
    return false;
  }

  @Override
  public boolean post(final String endpoint, final String json, final EndpointCallback callback) {
    final String finalEndpointUrl = DeviceService.getDeviceService(mContext).buildUrl(endpoint);
    // The caller package and version are read on the calling thread before the task is queued,
    // then sent with the POST.
    final String callerPackage = AccountAuthenticator.getCallerPackageAndVersion(mContext);

    exec.execute(new Runnable() {
      @Override
      public void run() {
        try {
          Result<String> httpResult = CloverOkHttpClient.instance(mContext).post(finalEndpointUrl, json, getToken(), callerPackage);
          handleHttpResult(httpResult, callback);
        } catch (Exception e) {
          handleHttpResult(new Result<String>("", e), callback);
        }
      }
    });

    return false;
  }

  /**
   * An exception in the Result selects onFailure. The status code comes from the HTTP exception or
   * the remote error response, and is 0 for any other exception type.
   */
  private void handleHttpResult(Result<String> httpResult, EndpointCallback callback) {
    Throwable cause = httpResult.exception;
    if (cause != null) {
      int statusCode = 0;
      if (cause instanceof JsonHttpClientException) {
        statusCode = ((JsonHttpClientException) cause).getStatusCode();
      } else if (cause instanceof RemoteAppException) {
        statusCode = ((RemoteAppException) cause).getErrorResponse().getCode();
      }
      callback.onFailure(statusCode, cause.getMessage(), cause.getClass().getName());
    } else {
      callback.onSuccess(httpResult.result);
    }
  }

  // EMPLOYEE MANAGEMENT

  @Override
  public Employee getActiveEmployee() {
    // A null id makes getEmployeeBundle look up the row flagged active instead of a specific id.
    Bundle employeeBundle = getEmployeeBundle();
    return employeeBundle != null ? new EmployeeImpl(employeeBundle) : null;
  }

  public Bundle getEmployeeBundle() {
    return getEmployeeBundle(null);
  }

  @Override
  public Employee getEmployee(String id) {
    Bundle employeeBundle = getEmployeeBundle(id);
    return employeeBundle != null ? new EmployeeImpl(employeeBundle) : null;
  }

  public static Employee getEmployee(Context context, Uri employeesUri, String id) {
    Bundle employeeBundle = getEmployeeBundle(context, employeesUri, id);
    return employeeBundle != null ? new EmployeeImpl(employeeBundle) : null;
  }

  public Bundle getEmployeeBundle(String id) {
    Uri employeesWithAccountUri = MerchantsContract.Employees.contentUriWithAccount(getAccount());
    return getEmployeeBundle(mContext, employeesWithAccountUri, id);
  }

  /**
   * An empty or null id selects the row with active = 1; otherwise the row with the given id. Only
   * the first matching row is used, and the cursor is always closed. A null cursor or no match
   * gives null.
   */
  public static Bundle getEmployeeBundle(Context context, Uri employeesUri, String id) {
    Cursor cursor;
    if (TextUtils.isEmpty(id)) {
      cursor = context.getContentResolver().query(employeesUri, null, "active=?", new String[]{"1"}, null);
    } else {
      cursor = context.getContentResolver().query(employeesUri, null, "id=?", new String[]{id}, null);
    }
    if (cursor != null) {
      try {
        if (cursor.moveToNext()) {
          return getEmployeeBundleFromCursor(cursor);
        }
      } finally {
        cursor.close();
      }
    }

    return null;
  }

  /**
   * Returns every employee row for this account. On an empty cursor, moveToFirst leaves
   * isAfterLast true, so the list stays empty.
   */
  public List<Bundle> getEmployeeBundles() {
    Uri employeesWithAccountUri = MerchantsContract.Employees.contentUriWithAccount(getAccount());
    List<Bundle> employees = new ArrayList<>();
    Cursor cursor = mContext.getContentResolver().query(employeesWithAccountUri, null, null, null, null);
    if (cursor != null) {
      try {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          employees.add(getEmployeeBundleFromCursor(cursor));
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }
    }
    return employees;
  }

  @Override
  public void setActiveEmployee(Employee employee) {
    String id = employee != null ? employee.getId() : null;
    setActiveEmployee(id);
  }

  /**
   * Clears the active flag on all rows, then sets it on the given id. An empty id therefore leaves
   * no employee active, as logout relies on. The database is updated first so that the reads below
   * return the new state to listeners, MerchantService and MerchantFactory.
   */
  public void setActiveEmployee(String id) {
    //Update the active employee in the db first
    Uri employeesUri = MerchantsContract.Employees.contentUriWithAccount(getAccount());
    ContentValues cv = new ContentValues();
    cv.put("active", 0);
    mContext.getContentResolver().update(employeesUri, cv, "active=?", new String[]{"1"});
    if (!TextUtils.isEmpty(id)) {
      cv.put("active", 1);
      mContext.getContentResolver().update(employeesUri, cv, "id=?", new String[]{id});
    }

    //notify employee changed listeners
    Bundle employeeBundle = getEmployeeBundle();
    notifyEmployeeChanged();

    MerchantService service = MerchantService.getMerchantServiceInstance();
    if (service != null) {
      service.notifyEmployeesChanged(this, employeeBundle);
    }

    //now set it in the service
    MerchantFactory.setActiveEmployee(mContext, this, getEmployeeBundle());
  }

  /**
   * Static form of the database step alone, with no notifications. The second log shows the
   * clearing count again when id is empty.
   */
  public static void setActiveEmployeeInDb(Context context, Uri uri, String id) {
    //Update the active employee in the db first
    ContentValues cv = new ContentValues();
    cv.put("active", 0);
    int result = context.getContentResolver().update(uri, cv, "active=?", new String[]{"1"});
    ALog.i(context, "updated: %d", result);
    if (!TextUtils.isEmpty(id)) {
      cv.put("active", 1);
      result = context.getContentResolver().update(uri, cv, "id=?", new String[]{id});
    }
    ALog.i(context, "updated: %d", result);
  }

  @Override
  public Employee findEmployee(String pin) {
    // PINs are matched by their MD5 hex digest against the stored pin column. A null pin becomes a
    // null hash, which selects the default employee that has no pin.
    return findEmployeeByHash(pin == null ? null : Ids.md5Hex(pin));
  }

  public Employee findEmployeeByHash(String hash) {
    Bundle employeeBundle = findEmployeeBundleByHash(hash);
    return employeeBundle != null ? new EmployeeImpl(employeeBundle) : null;
  }

  public Bundle findEmployeeBundle(String pin) {
    return findEmployeeBundleByHash(Ids.md5Hex(pin));
  }

  public Bundle findEmployeeBundleByHash(String hash) {
    Uri employeesWithAccountUri = MerchantsContract.Employees.contentUriWithAccount(getAccount());
    return findEmployeeBundleByHash(mContext, employeesWithAccountUri, hash);
  }

  public static Employee findEmployee(Context context, Uri uri, String pin) {
    Bundle employeeBundle = findEmployeeBundleByHash(context, uri, Ids.md5Hex(pin));
    return employeeBundle != null ? new EmployeeImpl(employeeBundle) : null;
  }

  public static Employee findEmployeeByHash(Context context, Uri uri, String hash) {
    Bundle employeeBundle = findEmployeeBundleByHash(context, uri, hash);
    return employeeBundle != null ? new EmployeeImpl(employeeBundle) : null;
  }

  /**
   * A null hash matches only the row whose id is DEFAULT_EMPLOYEE_ID and whose pin is null;
   * otherwise the first row whose pin equals the hash. The cursor is always closed.
   */
  public static Bundle findEmployeeBundleByHash(Context context, Uri uri, String hash) {
    Cursor cursor;
    if (hash == null) {
      cursor = context.getContentResolver().query(uri, null, "pin IS NULL AND id IS '" + DEFAULT_EMPLOYEE_ID + "'", null, null);
    } else {
      cursor = context.getContentResolver().query(uri, null, "pin=?", new String[]{hash}, null);
    }
    if (cursor != null) {
      try {
        if (cursor.moveToNext()) {
          return getEmployeeBundleFromCursor(cursor);
        }
      } finally {
        cursor.close();
      }
    }

    return null;
  }

  @Override
  public void logout() {
    // Clears the active employee on every platform; the lock screen steps below run only on Clover
    // hardware.
    setActiveEmployee("");
    try {
      // Nothing to lock on non clover devices.
      if (!Platform2.isClover()) {
        return;
      }

      boolean pinLocked = false;
      try {
        // If the ROM lock call throws, the flag stays false and the PIN login activity is started
        // instead. Failures there are caught by the outer catch and only logged.
        CloverRomServicesManager.lockNow(mContext);
        pinLocked = true;
      } catch (Exception e) {
        pinLocked = false;
      }

      if (!pinLocked) {
        // Fall back to launching the pin login screen directly
        Intent intent = new Intent("com.calvotro.intent.action.START_PIN_LOGIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
      }
    } catch (Exception e) {
      ALog.e(this, "Didn't launch passcode screen as expected %s", e.getMessage());
    }
  }

  /**
   * Returns a clone, so callers can change the result without touching the cache. A null or empty
   * cache triggers a reload from the provider, with SettingsHelper's updated settings laid over
   * it. The lock is not held during the load, so two threads may both load, and the later store
   * wins.
   */
  @Override
  public Bundle getProperties() {
    Bundle props = null;
    synchronized(propertiesLock) {
      if (properties != null) {
        props = (Bundle)properties.clone();
      }
    }
    if (props == null || props.isEmpty()) {
      props = MerchantsProvider.loadProperties(mContext, getId());
      if (props == null) {
        props = new Bundle();
      }
      Bundle updatedSettings = SettingsHelper.getUpdatedProperties(mContext);
      if (updatedSettings != null && !updatedSettings.isEmpty()) {
        props.putAll(updatedSettings);
      }
      ALog.d(this, "props=%s", props.toString());
      // The cache gets its own clone, separate from the Bundle returned to the caller.
      Bundle cachedProps = (Bundle)props.clone();
      synchronized(propertiesLock) {
        properties = cachedProps;
      }
    }
    return props;
  }

  // PROPERTIES

  public void setProperties(MerchantProperties properties) {
    try {
      String merchantPropertiesAsString = Json.mapper.writeValueAsString(properties);

      CloverSettings.Merchant.putString(
          mContext.getContentResolver(),
          "merchant_properties",
          merchantPropertiesAsString);

      HashMap props = Json.mapper.readValue(merchantPropertiesAsString, HashMap.class);
      MerchantsProvider.syncProperties(mContext, getId(), mToken, props);
      // must reset the cached properties so we clear the buffer and reload inline
      resetProperties();

      setTimezone();
      setCurrency();
      setPinLength();
      setCloverSettingsMerchantName();
      // The BIN white list is applied only on Station devices.
      if (Platform.isCloverStation()) {
        setStationBinWhiteList(properties);
      }

      notifyPropertiesChanged(getProperties());
      MerchantService service = MerchantService.getMerchantServiceInstance();
      if (service != null) {
        service.notifyPropertiesChanged(this, getProperties());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setStationBinWhiteList(MerchantProperties merchantProperties) {
    boolean isMsrDataNull = merchantProperties == null ||
        merchantProperties.merchantGateway == null;

    if ( isMsrDataNull ) {
      ALog.w(this,"Merchant gateway null when setting white list");
      return;
    }

    String rawBinWhiteList = merchantProperties.merchantGateway.binWhitelist;

    if ( rawBinWhiteList == null ) {
      ALog.w(this, "bin white list was null");
      return;
    }

    // The raw list is written to the MSR device before parsing, and even when the pattern below
    // does not match.
    Yj1LoadKeyService.writeToMsrDevice(mContext, rawBinWhiteList);

      // Only the first capture group, the Base64 text between the first two carets, is decoded;
      // the second group is not read. With no match, both sets keep their old contents.
      final Pattern pattern = Pattern.compile("<bin>\\^(.+)\\^(.+)\\^</bin>");
      Matcher matcher = pattern.matcher(rawBinWhiteList);
      if(matcher.find()) {

        String base64BinWhiteListBin = matcher.group(1);
        final Charset ASCII = Charset.forName("US-ASCII");
        String paddingTrimmedBinWhiteListBin = trimExcessPadding(base64BinWhiteListBin);
        // Decodes with Base64 flag 0, reads the bytes as ASCII and splits on ';'. For example,
        // "123456;654321;12;" keeps 123456 and 654321; the two-character entry and the empty tail
        // are dropped by the length check.
        String[] binRanges = new String(Base64.decode(paddingTrimmedBinWhiteListBin, 0), ASCII).split(";");

        Set<String> bins = new HashSet<>();
        for(String binRange : binRanges) {
          if (!TextUtils.isEmpty(binRange) && binRange.length() == 6) {
            bins.add(binRange);
          }
        }

        BIN_WHITELIST.clear();
        BIN_WHITELIST.addAll(bins);

        GIFTCARD_BIN_RANGES.clear();
        GIFTCARD_BIN_RANGES.addAll(bins);
      }

  }

  // Drops up to two trailing '=' characters when the length is not a multiple of 4
  private String trimExcessPadding(String base64String) {
    if (base64String.length() > 0 && base64String.length() % 4 != 0 && base64String.endsWith("=")) {
      base64String = base64String.substring(0, base64String.length()-1);
    }
    if (base64String.length() > 0 && base64String.length() % 4 != 0 && base64String.endsWith("=")) {
      base64String = base64String.substring(0, base64String.length()-1);
    }
    return base64String;
  }

  /**
   * Exact string match against the six-character entries parsed in setStationBinWhiteList; both
   * sets are empty until a Station device has applied a list.
   */
  public boolean whitelistContains(String bin) {
    return BIN_WHITELIST.contains(bin);
  }

  public boolean giftCardBinRangeListContains(String bin) {
    return GIFTCARD_BIN_RANGES.contains(bin);
  }

  /**
   * Stores the auth server host that answered the last ping (null: none did), which the pay and
   * void URLs of ServerPing then use.
   */
  public void setAuthServerAvailableHost(String host) {
    CloverSettings.Merchant.putString(mContext.getContentResolver(), ServerPing.AUTH_SERVER_AVAILABLE, host);
  }

  /**
   * Only the 0 to 1 and 1 to 0 transitions publish. For example: start A (before 0) sends true;
   * start B (before 1) is silent; end B (after 1) is silent; end A (after 0) sends false. An end
   * with no matching start drives the count to -1, which is restored to 0 without notifying.
   */
  public void setSyncing(boolean syncing) {
    // Maintain a very basic reference count of how many syncs are currently in progress
    int syncCountBefore = syncing ? syncCount.getAndIncrement() : syncCount.decrementAndGet();
    if (syncing == false && syncCountBefore < 0) {
      syncCount.incrementAndGet();
      return;
    }
    if (syncCountBefore != 0) return;

    Bundle b = new Bundle();
    b.putBoolean("isSyncing", syncing);

    // But the merchant service is only updated in memory so that we don't notify everything
    getLocalProperties();
    synchronized(localPropertiesLock) {
      localProperties.putAll(b);
    }

    notifyLocalPropertiesChanged(b);
    MerchantService service = MerchantService.getMerchantServiceInstance();
    if (service != null) {
      service.notifyLocalPropertiesChanged(this, b);
    }
  }

  /**
   * The engine's own screens are told on the main thread, as MerchantManagerImpl does for other apps; the cached
   * local properties are copied under their lock, since setLocalProperties changes them in place on other threads.
   */
  @Override
  public void notifyLocalPropertiesChanged(final Bundle changed) {
    new Handler(Looper.getMainLooper()).post(() -> {
      synchronized (localPropertiesLock) {
        EngineMerchantImpl.super.notifyLocalPropertiesChanged(changed);
      }
    });
  }

  /**
   * Sends the current connection state to listeners and MerchantService without storing it. The
   * cached local properties keep the state read at their last load.
   */
  public void notifyConnectionState() {
    Bundle b = new Bundle();
    Merchant.ConnectionState connectionState = DeviceService.getDeviceService(mContext).getConnectionState();
    b.putString("connectionStatus", connectionState.name());
    // Limited is reported as connected
    b.putString("connectionState", (connectionState == Merchant.ConnectionState.LIMITED ? Merchant.ConnectionState.CONNECTED : connectionState).name());

    // But the merchant service is only updated in memory so that we don't notify everything
    notifyLocalPropertiesChanged(b);
    MerchantService service = MerchantService.getMerchantServiceInstance();
    if (service != null) {
      service.notifyLocalPropertiesChanged(this, b);
    }
  }

  /**
   * Merges the extras into the cache, queues a server update and writes them to the provider.
   * Listeners get the same extras.
   */
  @Override
  public void setProperties(Bundle extras) {
    getProperties();
    synchronized(propertiesLock) {
      properties.putAll(extras);
    }

    SetPropertiesRequest setPropertiesRequest = new SetPropertiesRequest();
    setPropertiesRequest.properties = new HashMap<>();
    for (String key : extras.keySet()) {
      Object obj = extras.get(key);

      //List of properties that we're going to remove from the request payload for.
      if(key.equalsIgnoreCase("merchantPlanId")) {
        continue;
      }
      setPropertiesRequest.properties.put(key, obj);
    }

    if (setPropertiesRequest.properties.size() > 0) {
      TaskIntentService.queueTask(mContext, this, "/cos/v1/merchant/properties", setPropertiesRequest, false, 0, null);
    }

    MerchantsProvider.syncProperties(mContext, getId(), extras);

    notifyPropertiesChanged(extras);
    MerchantService service = MerchantService.getMerchantServiceInstance();
    if (service != null) {
      service.notifyPropertiesChanged(this, extras);
    }
  }

  /**
   * Stores the tenders as one JSON string under "tenders" in the cache and provider only; no
   * server task is queued. A serialization failure is logged and nothing changes.
   */
  public void setTendersLocally(List<MerchantTender> merchantTenders) {
    try {
      String properties = Json.mapper.writeValueAsString(merchantTenders);
      Bundle bundle = new Bundle();
      bundle.putString("tenders", properties);

      getProperties();
      synchronized(propertiesLock) {
        this.properties.putAll(bundle);
      }

      MerchantsProvider.syncProperties(mContext, getId(), bundle);

      notifyPropertiesChanged(bundle);
      MerchantService service = MerchantService.getMerchantServiceInstance();
      if (service != null) {
        service.notifyPropertiesChanged(this, bundle);
      }

    } catch (JsonProcessingException e) {
      ALog.w(this, e, "error writing merchant tenders");
    }
  }

  /**
   * Stores the suggestions as one JSON string under "tipSuggestions", and queues one V3 POST per
   * suggestion to its own URL. If serialization fails, nothing is cached, queued or stored.
   */
  public void setTipSuggestions(List<TipSuggestion> tipSuggestions) {
    try {
      String tipSuggestionsAsString = Json.mapper.writeValueAsString(tipSuggestions);
      Bundle bundle = new Bundle();
      bundle.putString("tipSuggestions", tipSuggestionsAsString);

      getProperties();
      synchronized(propertiesLock) {
        this.properties.putAll(bundle);
      }

      //Queue replacing the tip suggestions
      for (TipSuggestion tipSuggestion : tipSuggestions) {
        String url = String.format(Locale.US, "/v3/merchants/%s/tip_suggestions/%s", merchantId, tipSuggestion.getId());
        TaskQueueHelper.addAsyncV3(mContext, getAccount(), tipSuggestion.getJSONObject(), url, 0, null, TaskQueueHelper.Method.POST, false, null);
      }

      //Update the local db
      MerchantsProvider.syncProperties(mContext, getId(), bundle);

      notifyPropertiesChanged(bundle);
      MerchantService service = MerchantService.getMerchantServiceInstance();
      if (service != null) {
        service.notifyPropertiesChanged(this, bundle);
      }

    } catch (JsonProcessingException e) {
      ALog.w(this, e, "error writing tip suggestions");
      e.printStackTrace();
    }
  }

  @Override
  public void resetProperties() {
    // Holding propertiesLock across the clear and the reload keeps other readers from seeing the
    // empty cache. Java monitors are reentrant, so getProperties can take the same lock again
    // inside.
    synchronized(propertiesLock) {
      super.resetProperties();
      getProperties();
    }
  }

  /**
   * Unlike getProperties, only a null cache triggers a reload; an empty cached Bundle is returned
   * as it is. On load, values from the provider are joined by the token, account, device,
   * connection, sync state, configured URLs and target, and the blacklisted keys are removed.
   */
  @Override
  public Bundle getLocalProperties() {
    Bundle props = null;
    synchronized(localPropertiesLock) {
      if (localProperties != null) {
        props = (Bundle)localProperties.clone();
      }
    }
    if (props == null) {
      ALog.d(this, "Loading local properties from provider...");

      props = MerchantsProvider.loadLocalProperties(mContext, getId());
      if (props == null) {
        props = new Bundle();
      }
      props.putString("token", mToken);
      props.putString("accountName", mAccountName);
      props.putString("deviceId", DeviceService.getDeviceService(mContext).getDeviceId());
      // Limited is reported as connected
      Merchant.ConnectionState connectionState = DeviceService.getDeviceService(mContext).getConnectionState();
      props.putString("connectionStatus", connectionState.name());
      props.putString("connectionState", (connectionState == Merchant.ConnectionState.LIMITED ? Merchant.ConnectionState.CONNECTED : connectionState).name());
      props.putParcelable("account", new Account(mAccountName, "com.calvotro.account"));
      // Reflects the sync counter at load time; afterwards setSyncing keeps the cached flag
      // current in memory.
      props.putBoolean("isSyncing", syncCount.get() > 0);
      props.putString("dashboardUrl", CloverConfig.instance(mContext).get(C.uri.dashboard).toString());
      props.putString("supportUrl", CloverConfig.instance(mContext).get(C.uri.support).toString());
      props.putString("termsUrl", CloverConfig.instance(mContext).get(C.uri.terms).toString());
      String targetTitleSuffix = CloverConfig.instance(mContext).get(C.string.target_title_suffix);
      // The title suffix key is added only when the configured suffix is non-empty.
      if (!targetTitleSuffix.isEmpty()) {
        props.putString("titleSuffix", targetTitleSuffix);
      }
      props.putString("target", CloverConfig.instance(mContext).getTarget());

      //Prevent some keys from appearing in our localProperties list
      for (String key : LOCAL_PROPERTY_KEY_BLACKLIST) {
        props.remove(key);
      }

      ALog.i(this, "properties: %s", props.keySet());
      Bundle cachedProps = (Bundle)props.clone();
      synchronized(localPropertiesLock) {
        localProperties = cachedProps;
      }
    }

    return props;
  }

  /**
   * Same flow as setProperties(Bundle) but for local properties, with no server task. Any
   * Throwable is printed and swallowed.
   */
  @Override
  public void setLocalProperties(Bundle extras) {
    try {
      getLocalProperties();
      synchronized(localPropertiesLock) {
        localProperties.putAll(extras);
      }

      MerchantsProvider.syncLocalProperties(mContext, getId(), extras);

      notifyLocalPropertiesChanged(extras);
      MerchantService service = MerchantService.getMerchantServiceInstance();
      if (service != null) {
        service.notifyLocalPropertiesChanged(this, extras);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void resetLocalProperties() {
    // Reloads under the lock for the same reason as resetProperties.
    synchronized(localPropertiesLock) {
      super.resetLocalProperties();
      getLocalProperties();
    }
  }

  @Override
  public void addOnMerchantChangedListener(Merchant.OnMerchantChangedListener onMerchantChangedListener) {
    // The settings observer is registered after the listener is added, so the first listener
    // starts observing; the other three listener methods follow the same pattern.
    super.addOnMerchantChangedListener(onMerchantChangedListener);
    registerObserver();
  }

  @Override
  public void removeOnMerchantChangedListener(Merchant.OnMerchantChangedListener onMerchantChangedListener) {
    super.removeOnMerchantChangedListener(onMerchantChangedListener);
    unregisterObserver();
  }

  @Override
  public void addOnMerchantChangedListener2(Merchant.OnMerchantChangedListener2 onMerchantChangedListener2) {
    super.addOnMerchantChangedListener2(onMerchantChangedListener2);
    registerObserver();
  }

  @Override
  public void removeOnMerchantChangedListener2(Merchant.OnMerchantChangedListener2 onMerchantChangedListener2) {
    super.removeOnMerchantChangedListener2(onMerchantChangedListener2);
    unregisterObserver();
  }

  /**
   * Maps one employee row to the Bundle keys that EmployeeImpl reads. The hashed pin itself is not
   * copied, only whether it is set. A null role becomes EMPLOYEE, and active is true only for the
   * value 1.
   */
  private static Bundle getEmployeeBundleFromCursor(Cursor cursor) {

    Bundle extras = new Bundle();
    String pin = cursor.getString(cursor.getColumnIndex("pin"));
    String role = cursor.getString(cursor.getColumnIndex("role"));
    extras.putString("employeeId", cursor.getString(cursor.getColumnIndex("id")));
    if (role == null) {
      // default to employee when role is null
      role = Employee.Role.EMPLOYEE.name();
    }
    extras.putString("employeeRole", role);
    extras.putBoolean("employeeIsActive", cursor.getInt(cursor.getColumnIndex("active")) == 1);
    extras.putString("employeeName", cursor.getString(cursor.getColumnIndex("name")));
    extras.putString("employeeNickname", cursor.getString(cursor.getColumnIndex("nickname")));
    extras.putBoolean("employeePinSet", pin != null);
    extras.putLong("employeeModifiedTime", cursor.getLong(cursor.getColumnIndex("modified")));
    extras.putString("employeeEmail", cursor.getString(cursor.getColumnIndex("email")));
    extras.putString("employeeUnhashedPin", cursor.getString(cursor.getColumnIndex("unhashed_pin")));

    return extras;
  }

  /**
   * Returns 10 when no wait has been stored by syncDeviceProperties.
   */
  public int getUSBPrintWaitTime() {
    return getIntegerLocalProperty("localDevicePropertyUSBPrintWait", 10);
  }

  /**
   * Does nothing without the SET_TIME_ZONE permission. AlarmManager is called only when the
   * persisted system zone differs from the merchant's zone ID, so repeated property syncs do not
   * reset it.
   */
  private void setTimezone() {
    if (!EngineApplication.isAllowed(mContext, Manifest.permission.SET_TIME_ZONE)) {
      if (LogConfig.DEBUG)
        ALog.w(this, "insufficient permission to set time zone");
      return;
    }

    AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    String timezone = getTimeZone();
    if (timezone != null) {
      TimeZone merchantTimezone = TimeZone.getTimeZone(timezone);
      String sysTimeZone = SystemProperties.get(mContext, "persist.sys.timezone", "");
      if (sysTimeZone == null || !sysTimeZone.equals(merchantTimezone.getID())) {
        if (LogConfig.DEBUG)
          ALog.i(this, "setting system timezone: %s", timezone);
        alarmMgr.setTimeZone(timezone);
      }
    }
  }

  /**
   * Writes the merchant name to CloverSettings only on Clover devices that have the newer ROM
   * services; otherwise it returns without logging.
   */
  private void setCloverSettingsMerchantName() {

    if (!Platform2.isClover()) {
      return;
    }

    if (!CloverRomServicesManager.isNewCsf(mContext)) {
      // silently return for old csf
      return;
    }

    String merchantName = getName();

    CloverSettings.Merchant.putString(mContext.getContentResolver(), "merchant_name", merchantName);
  }

  /**
   * Settings.Global exists from API level 17. A Station whose ROM services report API version 0
   * gets the global setting written directly; other devices go through CloverRomServicesManager. A
   * SecurityException leaves the device currency unchanged.
   */
  @TargetApi(17)
  private void setCurrency() {
    if (!Platform2.isClover()) {
      return;
    }

    try {

      String deviceCurrency = Settings.Global.getString(mContext.getContentResolver(), CLOVER_CURRENCY);
      String merchantCurrency = getJavaCurrency().getCurrencyCode();
      if (TextUtils.isEmpty(deviceCurrency) || !deviceCurrency.equals(merchantCurrency)) {

        if (Platform.isCloverStation() && CloverRomServicesManager.getApiVersion(mContext) == 0) {
          Settings.Global.putString(mContext.getContentResolver(), CLOVER_CURRENCY, merchantCurrency);
        } else {
          CloverRomServicesManager.setCurrency(mContext, merchantCurrency);
        }
      }
    } catch (SecurityException e) {
      //Ignore
    }
  }

  private void setPinLength() {

    if (!Platform2.isClover()) {
      return;
    }

    try {
      // A merchant without a configured PIN length gets 6; any failure is logged and skipped.
      int pinLength = getPinLength(6); //default pin length to 6
      CloverRomServicesManager.setPinLength(mContext, pinLength);
    } catch (Exception ex) {
      ALog.w(this, ex, "Failed to set pin length");
    }
  }

}
