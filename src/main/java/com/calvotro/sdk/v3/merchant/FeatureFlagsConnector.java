package com.calvotro.sdk.v3.merchant;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.UnstableContentResolverClient;
import com.calvotro.common2.CommonActivityApi;
import com.calvotro.common2.SetupTasks;
import com.calvotro.sdk.util.CloverAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide cache of feature-flag settings. Reads use featureFlagsMap, or
 * developerModeFeatureFlagsMap while developer mode is on. Refetches run on a private handler
 * thread and are triggered by changes seen on the held cursor.
 */
public class FeatureFlagsConnector extends BaseSettingsConnector {

  private static final String FEATURE_FLAG_SELECTION = "category = ?";
  public static final String FEATURE_FLAG_FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FeatureFlags/feature_flags.json";
  private static final String FF_ROOT_TAG = "featureFlags";
  private static final String FF_NAME_TAG = "name";
  private static final String FF_VALUE_TAG = "value";

  /**
   * Volatile so reader threads see a map swapped in on the handler thread without taking a lock.
   */
  private volatile Map<String, Setting> developerModeFeatureFlagsMap;

  private volatile Map<String, Setting> featureFlagsMap;
  /**
   * Kept open so the content observer stays registered on it. It is closed and replaced on every
   * fetch.
   */
  private volatile Cursor featureFlagsCursor;
  private Object featureFlagsLock = new Object();

  /*
    Private looper fields
   */
  private static final int FETCH_FEATURE_FLAGS = 100;
  /**
   * Starts its own HandlerThread as soon as the instance is created.
   */
  private FeatureFlagLooperThreadHelper looperThread = new FeatureFlagLooperThreadHelper();
  private volatile boolean observeDatabaseChanges = true;
  private volatile boolean isDeveloperMode = false;
  private Object devModeLock = new Object();
  /**
   * With a null handler, onChange arrives on a binder thread. It only queues a message, so the
   * query itself runs on the handler thread.
   */
  private final FeatureFlagContentObserver contentObserver = new FeatureFlagContentObserver(null);

  /*
   * Protected constructor: instances are obtained through getInstance()
   * */
  protected FeatureFlagsConnector(Context c) {
    super(c, SettingsContract.AUTHORITY_URI);
  }

  // Singleton implementation.
  private volatile static FeatureFlagsConnector connectorInstance;

  /**
   * Double-checked locking, relying on connectorInstance being volatile. Only the application
   * context is kept, and the first caller's context is the one used.
   */
  public static FeatureFlagsConnector getInstance(Context context) {
    if(connectorInstance == null) {
      synchronized(FeatureFlagsConnector.class) {
        if(connectorInstance == null) {
          connectorInstance = new FeatureFlagsConnector(context.getApplicationContext());
        }
      }
    }
    return connectorInstance;
  }

  public boolean isObserveDatabaseChanges() {
    return observeDatabaseChanges;
  }

  /*
    Setting this to false will unregister the DB content observer from the cursor. Turning this back on
    will reregister the DB content observer if the cursor is not null.
   */
  public void setObserveDatabaseChanges(boolean observeDatabaseChanges) {
    // Holding featureFlagsLock keeps register and unregister consistent with fetchFeatureFlags
    // swapping the cursor.
    synchronized (featureFlagsLock) {
      final boolean oldValue = this.observeDatabaseChanges;
      this.observeDatabaseChanges = observeDatabaseChanges;

      if(featureFlagsCursor == null) {
        // There is no cursor to work with yet
        return;
      }

      // Only acts on a change of value, so setting the same value twice never registers the
      // observer twice.
      if(!oldValue && observeDatabaseChanges) {
        featureFlagsCursor.registerContentObserver(contentObserver);
      } else if (oldValue && !observeDatabaseChanges) {
        featureFlagsCursor.unregisterContentObserver(contentObserver);
      }
    }
  }

  public SetupTasks.SetupCallable getSetupTask(CommonActivityApi activityApi) {
    return new FeatureFlagSetupTask(activityApi);
  }

  /*
    Callback used to see when a fetch of the Feature Flag data has completed
   */
  public interface FetchFeatureFlagsCallback {
    void onCompleteFetchFeatureFlags();
  }

  /*
    Fetches the feature flag data on a separate looper thread and returns the callback on the main looper thread.
    If the data has already been fetched, the callback is called right away.
   */
  public void asyncFetchFeatureFlags (final FetchFeatureFlagsCallback callback) {
    asyncFetchFeatureFlags(callback, new Handler(context.getMainLooper()));
  }

  /*
    Fetches the feature flag data on a separate looper thread.
    Callback is called on the callback handler. Both the callback and the callback handler are required.
    If the data has already been fetched, the callback is called right away on the calling thread.
   */
  public void asyncFetchFeatureFlags(final FetchFeatureFlagsCallback callback, Handler callbackHandler) {
    // Throws IllegalArgumentException if either argument is null.
    if(callback == null || callbackHandler == null) {
      throw new IllegalArgumentException("For Method " + "asyncFetchFeatureFlags");
    }

    // A non-null map means a fetch has finished. The callback then runs synchronously on the
    // calling thread, not on callbackHandler.
    if(featureFlagsMap != null) {
      callback.onCompleteFetchFeatureFlags();
    } else {
      sendFetchMessageToLooperThread(callback, callbackHandler);
    }
  }

  /*
    Block the current thread to fetch the feature flags from the database. This should only be called on a background thread.
    Consider using the asynchronous call instead.
   */
  public void blockingFetchFeatureFlags () {
    if(featureFlagsMap != null) {
      return; // the data was already fetched, don't requery it
    }
    fetchFeatureFlags(getContentUriWithAccount(context));
  }

  public boolean isFeatureFlagEnabled(String name) {
    Setting featureFlag = getFeatureFlag(name);
    if (featureFlag == null) return false;
    String featureFlagValue = featureFlag.getValue();
    // Accepts "true" in any case, or "1". Any other value reads as disabled, and so does a missing
    // flag.
    return featureFlagValue.equalsIgnoreCase(Boolean.TRUE.toString()) || featureFlagValue.equalsIgnoreCase("1");
  }

  public static final String METHOD_GET_FEATURE_FLAG = "METHOD_GET_FEATURE_FLAG";

  public String getFeatureFlagValue(String name) {
    Setting featureFlag = getFeatureFlag(name);
    if (featureFlag == null) return null;
    return featureFlag.getValue();
  }

  public SortedMap<String, String> getAllFeatureFlagValues() {
    Map<String,Setting> mapToRead = featureFlagsMap;

    // While developer mode is on, only the developer map is consulted. If that map is null, the
    // result is null.
    if(isDeveloperMode) {
      mapToRead = developerModeFeatureFlagsMap;
    }

    if(mapToRead == null) {
      return null;
    }

    SortedMap<String, String> ffValuesMap = new TreeMap<>();
    // Returns a TreeMap snapshot sorted by flag name. Later changes to the maps do not show up in
    // it.
    for (String featureFlagKey : mapToRead.keySet()) {
      ffValuesMap.put(featureFlagKey, mapToRead.get(featureFlagKey).getValue());
    }
    return ffValuesMap;
  }

  public boolean isDeveloperMode() {
    return isDeveloperMode;
  }

  /*
    Setting this value to true will allow for the modification of feature flags through the local developer hashmap,
    which is built from a copy of the fetched feature flags and the external JSON file containing the Feature Flags.
    The getters will read the local developer hashmap. Setting this to false will DESTROY the developer hashmap,
    and prevent modification of the feature flags. Only available when the app is debuggable.
   */
  public void setDeveloperMode(boolean isDeveloperMode) throws IOException, JSONException {
    // Throws IllegalStateException in non-debuggable builds, for both true and false.
    if(!isAppInDebugMode(context)) {
      throw new IllegalStateException("Developer mode only available in Debug Mode");
    }

    synchronized (devModeLock) {
      this.isDeveloperMode = isDeveloperMode;
      if(this.isDeveloperMode) {
        // Each call with true rebuilds the developer map from the fetched flags plus the JSON
        // file, discarding earlier developer edits.
        updateDeveloperMapWithFeatureFlagData();
      } else {
        developerModeFeatureFlagsMap = null;
      }
    }
  }

  /*
    Set the feature flag value in the developer hashmap, creating the feature flag if it is missing.
    Returns false if developer mode is not active.
   */
  public boolean setFeatureFlagValue(String key, String value) {
    // Flags created here carry only a name and a value. Id, category and the scope references stay
    // unset.
    if(!isDeveloperMode || (developerModeFeatureFlagsMap == null)) {
      return false;
    }
    synchronized (devModeLock) {
      if (!developerModeFeatureFlagsMap.containsKey(key)) {
        // Create a new feature flag setting based on the value passed in
        Setting newFF = new Setting();
        newFF.setName(key);
        developerModeFeatureFlagsMap.put(key, newFF);
      }
      developerModeFeatureFlagsMap.get(key).setValue(value);
      return true;
    }
  }

  protected void fetchFeatureFlags(Uri contentURI) {
    // The previous cursor is closed before a new query, so only one cursor at a time holds the
    // observer.
    synchronized (featureFlagsLock) {
      if(this.featureFlagsCursor != null) {
        this.featureFlagsCursor.close(); // release the memory from this cursor if it is not equal to null
        this.featureFlagsCursor = null; // clean up the cursor for the GC
      }

      FeatureFlagData ffData = getAllFeatureFlags(context, contentURI);
      this.featureFlagsCursor = ffData.dataCursor;
      // The map reference is replaced whole. Readers that already hold the old reference keep a
      // consistent view.
      this.featureFlagsMap = ffData.featureFlagMap;

      // Now that we set the cursor, lets register the content observer to it
      if(observeDatabaseChanges && this.featureFlagsCursor != null) {
        this.featureFlagsCursor.registerContentObserver(contentObserver);
      }
    }

    // Runs outside featureFlagsLock. In debuggable builds with the JSON file present, every
    // refetch rebuilds the developer map and overwrites values set through setFeatureFlagValue.
    autoSetDeveloperMode();
  }

  /*
    If the debug app is being used, and a feature flag json file exists on the device, then this
    will automatically start the developer feature flags mode for the developer.
    This runs each time the fetchFeatureFlags method is called.
   */
  private void autoSetDeveloperMode() {
    if(!isAppInDebugMode(context)) {
      return;
    }

    // IO and JSON errors are only logged. By the time they are raised, isDeveloperMode is already
    // true and the developer map may be partly filled.
    if(isFeatureFlagExternalFileExists()) {
      try{
        setDeveloperMode(true);
      } catch (IOException ie) {
        ALog.d(this, ie, "Encountered issues while trying to parse " + FEATURE_FLAG_FILE_NAME);
      } catch (JSONException je) {
        ALog.d(this, je, "Encountered issues while trying to parse " + FEATURE_FLAG_FILE_NAME);
      }
    }
  }

  protected Setting getFeatureFlag(final String name) {
    // A null name throws IllegalArgumentException rather than returning null.
    checkForNullArgument(name);

    Map<String,Setting> mapToRead = featureFlagsMap;

    if(isDeveloperMode) {
      mapToRead = developerModeFeatureFlagsMap;
    }

    if(mapToRead == null) {
      return null;
    }

    return mapToRead.get(name);
  }

  /**
   * A null contentURI falls back to the account-scoped settings URI. Only rows whose category is
   * FEATURE_FLAG are queried.
   */
  protected static FeatureFlagData getAllFeatureFlags(Context context, Uri contentURI) {
    if(contentURI == null) {
      contentURI = getContentUriWithAccount(context);
    }

    Cursor cursor = new UnstableContentResolverClient(
      context.getContentResolver(),
      contentURI
    ).query(
      null,
      FEATURE_FLAG_SELECTION,
      new String[] {SettingCategoryType.FEATURE_FLAG.name()},
      null);

    // Convert List of all feature flags to rows, keeping the most specific scope:
    //  1. Device specified setting
    //  2. Merchant specified setting
    //  3. Global setting
    HashMap<String, Setting> featureFlagsMap = new HashMap<>(20);
    FeatureFlagData ffData = new FeatureFlagData(cursor, featureFlagsMap);
    // A null cursor still yields an empty, non-null map. Later fetch requests then treat the data
    // as already fetched.
    if(cursor == null) {
      return ffData;
    }

    if (cursor.moveToFirst()) {
      do {
        Setting ff = getSetting(cursor);

        if(featureFlagsMap.containsKey(ff.getName())) {
          Setting oldFF = featureFlagsMap.get(ff.getName());
          // The higher scope wins: device (3) over merchant (2) over global (1). On equal scope,
          // the row read first is kept. For example, a global "false" followed by a device "true"
          // leaves "true".
          int oldScope = FeatureFlagsConnector.getSettingScope(oldFF);
          int newScope = FeatureFlagsConnector.getSettingScope(ff);

          // Check the priority of the feature flag scope
          if(newScope > oldScope) {
            featureFlagsMap.put(ff.getName(), ff);
          }

        } else {
          featureFlagsMap.put(ff.getName(), ff);
        }
      } while (cursor.moveToNext());
    }

    return ffData;
  }

  /*
    This method grabs the looper thread from the thread handler and sends the request to fetch the feature flags out of the DB. This
    request will then be sent to the callback if one is provided.
   */
  private void sendFetchMessageToLooperThread(final FetchFeatureFlagsCallback callback, Handler callbackHandler) {
    // Messages are handled one at a time on the handler thread, so fetches started this way never
    // overlap each other.
    looperThread.mHandler.obtainMessage(FETCH_FEATURE_FLAGS, new CallbackParams(callback, callbackHandler)).sendToTarget();
  }

  protected class FeatureFlagLooperThreadHelper {

    private HandlerThread handlerThread;
    public Handler mHandler;

    public FeatureFlagLooperThreadHelper() {
      handlerThread = new HandlerThread("Feature Flags Handler Thread");
      handlerThread.start();

      mHandler = new Handler(handlerThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
          if(msg.what != FETCH_FEATURE_FLAGS) {
            super.handleMessage(msg);
          } else  {
            if(msg.obj == null) {
              // A null obj removes every queued fetch. With an obj, only queued messages carrying
              // that same object are removed.
              removeMessages(msg.what);
            } else {
              removeMessages(msg.what, msg.obj);
            }

            fetchFeatureFlags(getContentUriWithAccount(context));

            final CallbackParams callbackParams = (CallbackParams)msg.obj;

            // Post the callback if one was provided
            if(callbackParams != null && callbackParams.callback != null) {
              // A callback with no handler is posted to the main looper.
              Handler callbackHandler = callbackParams.callbackHandler == null ? new Handler(context.getMainLooper()) : callbackParams.callbackHandler;

              callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                  callbackParams.callback.onCompleteFetchFeatureFlags();
                }
              });
            }
          }
        }
      };
    }
  }

  protected static class FeatureFlagData {
    public FeatureFlagData(Cursor dataCursor, HashMap<String, Setting> map) {
      this.dataCursor = dataCursor;
      this.featureFlagMap = map;
    }

    public Cursor dataCursor;
    public HashMap<String, Setting> featureFlagMap;
  }

  protected class FeatureFlagSetupTask extends SetupTasks.SetupCallable {
    protected FeatureFlagSetupTask(CommonActivityApi commonActivityApi) {
      super(commonActivityApi);
    }

    @Override
    protected Boolean callInternal(CommonActivityApi commonActivityApi) {
      // Swapping in an empty map empties the current view for every reader until the fetch swaps
      // in a new one.
      if(featureFlagsMap != null) {
        // clear the map
        featureFlagsMap = new HashMap<>();
      }
      fetchFeatureFlags(getContentUriWithAccount(context));
      return true;
    }
  }

  protected class FeatureFlagContentObserver extends ContentObserver {

    public FeatureFlagContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // Every content change queues a full refetch that has no callback.
      sendFetchMessageToLooperThread(null, null);
    }
  }

  private static class CallbackParams {
    CallbackParams(FetchFeatureFlagsCallback callback, Handler callbackHandler) {
      this.callback = callback;
      this.callbackHandler = callbackHandler;
    }

    FetchFeatureFlagsCallback callback;
    Handler callbackHandler;
  }

  /**
   * Ranks a setting by which reference ids are present: none means global, a merchant id alone
   * means merchant, and any device id means device.
   */
  private static int getSettingScope(Setting setting) {
    // If merchant and device are null, the feature flag is global.
    if(setting.getMerchantRef().getId() == null && setting.getDevice().getId() == null) {
      return FeatureFlagsConnector.GLOBAL_SCOPE;
    }

    // If only the merchant is not null, it is a merchant feature flag
    if(setting.getMerchantRef().getId() != null && setting.getDevice().getId() == null) {
      return FeatureFlagsConnector.MERCHANT_SCOPE;
    }

    // If the merchant and the device is not null, its a device feature flag
    if(setting.getMerchantRef() != null && setting.getDevice().getId() != null) {
      return FeatureFlagsConnector.DEVICE_SCOPE;
    }

    return FeatureFlagsConnector.GLOBAL_SCOPE;
  }

  private static final int GLOBAL_SCOPE = 1;
  private static final int MERCHANT_SCOPE = 2;
  private static final int DEVICE_SCOPE = 3;

  /*
    This method creates a hashmap map for feature flag environment that will have the feature flag key
    set to value attached to it. It is a COPY of the feature flag map as well.
   */
  private void updateDeveloperMapWithFeatureFlagData() throws IOException, JSONException {
    // Entries are copied through copyChanges, so developer edits leave the fetched settings
    // untouched.
    if(!isDeveloperMode) {
      return;
    }

    // reset the hashmap just incase
    developerModeFeatureFlagsMap = new HashMap<>();

    Map<String,Setting> mapToCopy = featureFlagsMap;
    if(mapToCopy != null) {
      // create a copy of the real feature flags map into the dev map
      for(String key : mapToCopy.keySet()) {
        developerModeFeatureFlagsMap.put(key, mapToCopy.get(key).copyChanges());
      }
    }

    updateDeveloperMapWithExternalFileContent();
  }

  /*
    This method will update the developerModeFeatureFlag map with the JSON file on the device
   */
  private void updateDeveloperMapWithExternalFileContent() throws IOException, JSONException {
    // Expects {"featureFlags":[{"name":...,"value":...}]}. Each entry overrides or adds a flag by
    // name. An empty file changes nothing. A missing "featureFlags", "name" or "value" key throws
    // JSONException.
    if(developerModeFeatureFlagsMap == null) {
      return;
    }

    if(!isFeatureFlagExternalFileExists()) {
      // No feature flag json file for this environment exists
      return;
    }

    // Read the JSON and update the map
    File file = new File(FEATURE_FLAG_FILE_NAME);
    BufferedReader br = new BufferedReader(new FileReader(file));

    StringBuilder sb = new StringBuilder(1024);
    String textLine;
    // readLine drops line breaks, so lines are joined with no separator. This does not affect the
    // JSON structure.
    while((textLine = br.readLine()) != null) {
      sb.append(textLine);
    }
    br.close();
    if(sb.length() == 0) {
      return;
    }

    JSONObject featureFlagsJSONObject = new JSONObject(sb.toString());
    JSONArray featureFlagsJSONArray = featureFlagsJSONObject.getJSONArray(FF_ROOT_TAG);
    if(featureFlagsJSONArray == null) {
      return;
    }

    for(int i =0; i < featureFlagsJSONArray.length(); i++) {
      JSONObject jsonFeatureFlag = featureFlagsJSONArray.getJSONObject(i);
      String ffName = jsonFeatureFlag.getString(FF_NAME_TAG);
      String ffValue = jsonFeatureFlag.getString(FF_VALUE_TAG);

      Setting ffSetting = developerModeFeatureFlagsMap.get(ffName);

      if(ffSetting == null) {
        ffSetting = new Setting();
        developerModeFeatureFlagsMap.put(ffName, ffSetting);
      }

      ffSetting.setName(ffName);
      ffSetting.setValue(ffValue);
    }
  }

  /**
   * Adds the account name and type as query parameters only when CloverAccount returns an account.
   * Otherwise the plain content URI is used.
   */
  private static Uri getContentUriWithAccount(Context context) {
    Account account = CloverAccount.getAccount(context);
    Uri.Builder builder = SettingsContract.Setting.CONTENT_URI.buildUpon();
    if (account != null) {
      builder.appendQueryParameter("account_name", account.name);
      builder.appendQueryParameter("account_type", account.type);
    }

    return builder.build();
  }

  private static boolean isFeatureFlagExternalFileExists() {
    File file = new File(FEATURE_FLAG_FILE_NAME);
    return file.exists();
  }

  private static boolean isAppInDebugMode(Context context) {
    // True only when the app's manifest marks it debuggable.
    return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
  }
}
