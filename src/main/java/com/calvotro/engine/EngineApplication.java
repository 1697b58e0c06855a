/*
 * Process-wide Application for the engine. It owns the single OrderLockPool and
 * OrderModifiedTimes, created in the constructor and handed out through getters. onCreate sets up
 * jobs, networking and configuration, registers scheduled tasks and screen and battery receivers,
 * and then branches on whether an active merchant exists. After that it starts the long-running
 * services and an account listener. The listener recreates the account when it disappears on a
 * provisioned Clover device and counts each loss. onTerminate unregisters the receivers and stops
 * the push services.
 */
package com.calvotro.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.accounts.OnAccountsUpdateListener;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.calvotro.common.AppException;
import com.calvotro.common.CommonApplication;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.util.LoadKey;
import com.calvotro.common.util.ScreenReceiver;
import com.calvotro.common2.CommonApplicationApi;
import com.calvotro.common2.CommonDependencies;
import com.calvotro.common2.LogConfig;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.CoreNetwork;
import com.calvotro.engine.analytics.AnalyticsReceiver;
import com.calvotro.engine.io.ScheduledTaskService;
import com.calvotro.engine.order.OrderLockPool;
import com.calvotro.engine.order.OrderModifiedTimes;
import com.calvotro.engine.order.OrderService;
import com.calvotro.engine.push.PushBatteryMonitorReceiver;
import com.calvotro.engine.push.PushService;
import com.calvotro.engine.services.CloverRomServicesManager;
import com.calvotro.engine.services.PrintFailedNotificationService;
import com.calvotro.engine.setplatformlogging.SetPlatformLoggingJobCreator;
import com.calvotro.engine.sync.ActivityAwareSync;
import com.calvotro.engine.tts.LangPackIntentService;
import com.calvotro.engine.usb.UsbDeviceService;
import com.calvotro.http.CloverRequester;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.taskqueue.TaskQueueReceiver;
import com.evernote.android.job.JobManager;

public class EngineApplication extends CommonApplication implements CommonApplicationApi {

  private final OrderLockPool orderLockPool;
  private final OrderModifiedTimes orderModifiedTimes;
  /**
   * Stays null until onCreate builds it, so getCoreNetwork returns null before then.
   */
  private CoreNetwork mCoreNetwork;

  private ScreenReceiver screenReceiver;
  private PushBatteryMonitorReceiver pushBatteryMonitorReceiver;

  public EngineApplication() {
    orderLockPool = new OrderLockPool();
    orderModifiedTimes = new OrderModifiedTimes();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    ALog.registerExpectedException(NetworkErrorException.class);

    // register a job creator
    JobManager.create(this).addJobCreator(new SetPlatformLoggingJobCreator(this));

    mCoreNetwork = new CoreNetwork.Builder(this).build();

    // load the configuration early; a failure here is fatal
    try {
      // Loading the configuration here makes a bad config fail at startup. Any RuntimeException is
      // wrapped in AppException and rethrown, crashing the process instead of running without
      // configuration.
      ALog.i(this, "CloverConfig: target == %s", CloverConfig.instance(this).getTarget());
    } catch (RuntimeException e) {
      // re-raise so we crash
      throw new AppException("failed to load configuration", e);
    }

    ALog.i(this, "debug enabled = %s", false);
    if (LogConfig.DEBUG) {
      LoaderManager.enableDebugLogging(true);
    }

    // creates the device service on start up
    DeviceService.getDeviceService(this);

    // register the service to run scheduled tasks
    ScheduledTaskService.registerScheduledTaskService(this);

    // always start the Job Queuer.
    TaskQueueReceiver.start(this);

    // On screen off, tells the sync the screen is off. On non-Clover platforms it then clears the
    // active employee, but only if an active merchant and employee exist and that employee has a
    // PIN. Each missing piece returns early.
    screenReceiver = new ScreenReceiver(this) {
      @Override
      protected void onScreenOff() {
        ALog.d(this, "screen off");
        ActivityAwareSync.instance(getApplicationContext()).setScreenOn(false);

        // HACK: to force PIN prompt after the screen is off
        // if this is a clover device, or no PIN is set, you don't need to do anything
        if ( Platform2.isClover() ) {
          return;
        }

        Merchant m = MerchantFactory.getActive(EngineApplication.this);
        if ( m == null ) {
          return;
        }

        Employee e = m.getActiveEmployee();
        if ( e == null ) {
          return;
        }

        if ( !e.isPinSet() ) {
          return;
        }
        // Clearing the active employee is what forces the PIN prompt on next use.
        m.setActiveEmployee(null);
      }
      @Override
      protected void onScreenOn() {
        ALog.d(this, "screen on");
        ActivityAwareSync.instance(getApplicationContext()).setScreenOn(true);
      }
    };
    screenReceiver.register();
    // The battery receiver exists only on platforms with the BATTERY feature. Otherwise the field
    // stays null, which is why onTerminate checks it.
    if (Platform.supportsFeature(Platform.Feature.BATTERY)) {
      pushBatteryMonitorReceiver = new PushBatteryMonitorReceiver(EngineApplication.this);
      pushBatteryMonitorReceiver.register();
    }

    // When a merchant is active, it syncs it, starts the autostart service, starts LoadKey,
    // rechecks provisioning and starts activity-aware sync. With no merchant on Clover, it
    // recreates the account and counts "accountlost.startup" if the device was already
    // provisioned. On other platforms it asks the engine to fetch apps instead.
    EngineMerchantImpl authenticatedMerchant = MerchantFactory.getActive(this);
    if (authenticatedMerchant != null) {
      authenticatedMerchant.sync();

      // setPackage limits the action intent to the engine package.
      startService(new Intent("com.calvotro.intent.action.AUTOSTAR").setPackage("com.calvotro.engine"));
      LoadKey.start(EngineApplication.this, authenticatedMerchant.getId(), false);

      // check again whether the device is provisioned
      if (CloverRomServicesManager.isNewCsf(this) &&
              !RomUtils.isProvisioned(this)) {
        // The recheck runs only for a new CSF on a device not yet provisioned. The Handler is
        // created on the main thread, since onCreate runs there.
        RomUtils.checkIfProvisioned(this, new Handler());
      }

      // start the activity-aware sync
      ActivityAwareSync.instance(getApplicationContext()).setScreenOn();
    } else {
      if ( Platform2.isClover() ) {
        RomUtils.createCloverAccount(this);
        if (RomUtils.isProvisioned(this)) {
          Counters.instance(this).increment("accountlost.startup");
        }
      } else {
        startService(new Intent("com.calvotro.intent.action.GET_APPS").setPackage("com.calvotro.engine"));
      }
    }

    startService(new Intent(this, OrderService.class));
    startService(new Intent(this, UsbDeviceService.class));

    if (Platform.isCloverStation()) {
      startService(new Intent(this, StationSwipingService.class));
    }

    // schedule analytics
    AnalyticsReceiver.schedule(this);
    LangPackIntentService.install(this);
    // Disables the proximity sensor on a background thread, so onCreate does not wait for it.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(final Void... nothing) {
        CloverRomServicesManager.disableMobileProximitySensor(getApplicationContext());
        return null;
      }
    }.execute();

    // A null handler delivers updates on the main thread. Passing false skips an immediate
    // callback at registration.
    AccountManager.get(this).addOnAccountsUpdatedListener(mOnAccountsUpdatedListener, null, false);

    // keep the print failure listener running while the application runs
    startService(new Intent(this, PrintFailedNotificationService.class));
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // Android calls onTerminate only in emulated process environments, so this cleanup does not
    // run when a device kills the process.
    unregisterReceiver(screenReceiver);
    if (pushBatteryMonitorReceiver != null) {
      pushBatteryMonitorReceiver.unregister();
    }
    PushService.stopAll(this);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    Counters.instance(this).increment("lowMemory");
  }

  @Override
  protected Merchant getMerchant() {
    return MerchantFactory.getActive(this);
  }

  /**
   * True when either the calling process or this app holds the permission.
   */
  public static boolean isAllowed(Context context, String permission) {
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public OrderLockPool getOrderLockPool() {
    return orderLockPool;
  }

  public OrderModifiedTimes getOrderModifiedTimes() {
    return orderModifiedTimes;
  }

  public CoreNetwork getCoreNetwork() {
    return mCoreNetwork;
  }

  private OnAccountsUpdateListener mOnAccountsUpdatedListener = new OnAccountsUpdateListener() {
    @Override
    public void onAccountsUpdated(Account[] accounts) {
      Account cloverAccount = CloverAccount.getAccount(EngineApplication.this);

      // All three must hold: no Clover account, a Clover platform and a provisioned device. Only
      // then is the account recreated and "accountlost.running" counted.
      if ( cloverAccount == null &&
           Platform2.isClover() &&
           RomUtils.isProvisioned(EngineApplication.this)) {
        ALog.w(this,"clover account not found, creating...");
        RomUtils.createCloverAccount(EngineApplication.this);
        Counters.instance(EngineApplication.this).increment("accountlost.running");
      }
    }
  };

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Must run right after super.attachBaseContext and before any class from a secondary dex is
    // loaded.
    MultiDex.install(this);
  }

  @Override
  public CommonDependencies getCommonDependencies() {
    // Returns a new CommonDependencies on every call.
    return new CommonDependencies();
  }

  @Override
  public CloverRequester getCloverRequester() {
    // Always returns null.
    return null;
  }
}
