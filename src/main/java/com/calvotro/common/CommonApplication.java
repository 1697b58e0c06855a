/*
 * Application base that, on creation, calls LogConfig.init and ALog.init, registers receivers for
 * the stop-all and engine-install-complete actions, stores itself in the static appContext and
 * creates a combos helper over an empty discount list. The static helpers read appContext, so they
 * only see this instance after onCreate has run. The system-secure and analytics flags are
 * computed on the first call and then cached in nullable Boolean fields.
 */
package com.calvotro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CombosHelper;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common2.LogConfig;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;
import com.calvotro.sdk.api.CustomDiscount;

import java.util.ArrayList;

@Deprecated
public class CommonApplication extends MerchantApplication {
  
  private static final String TAG = CommonApplication.class.getSimpleName();
  
  @Deprecated public static Context appContext;
  private Boolean analytics = null;
  private Boolean systemSecure = null;
  
  private CombosHelper mCombosHelper;
  
  /**
   * When one exists, the stop-all action destroys the merchant manager and clears the merchant
   * reference.
   */
  private final BroadcastReceiver mStopBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ALog.i(CommonApplication.this, "StopBroadcastReceiver");
      if (mMerchantManager != null) {
        mMerchantManager.destroy();
        mMerchant = null;
      }
    }
  };

  /**
   * The value returned by getMerchantManager is discarded; the call is made only for what it does
   * when the install-complete action arrives.
   */
  private final BroadcastReceiver mEngineInstalledBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ALog.i(CommonApplication.this, "EngineInstalledBroadcastReceiver");
      getMerchantManager();
     }
  };

  @Override
  public void onCreate() {
    super.onCreate();

    LogConfig.init(this);
    ALog.init(this);
    registerReceiver(mStopBroadcastReceiver, new IntentFilter("com.calvotro.intent.action.STOP_ALL"));
    registerReceiver(mEngineInstalledBroadcastReceiver, new IntentFilter("com.calvotro.intent.action.ENGINE_INSTALL_COMPLETE"));
    // getCombosHelper reads this field, so it returns null until this assignment runs.
    appContext = this;
    mCombosHelper = new CombosHelper(new ArrayList<CustomDiscount>());

    ALog.i(this, "debug enabled = %s", false);
  }

  @Override
  public void onTerminate() {
    unregisterReceiver(mEngineInstalledBroadcastReceiver);
    unregisterReceiver(mStopBroadcastReceiver);
    super.onTerminate();
  }

  public static CombosHelper getCombosHelper() {
    // Returns null before onCreate has run, or when the static context holds some other kind of
    // Context.
    if (appContext != null && appContext instanceof CommonApplication) {
      return ((CommonApplication)appContext).mCombosHelper;
    }
    return null;
  }

  @Deprecated public static Merchant getActiveMerchant() {
    return getMerchant(appContext);
  }

  /**
   * check if this is the production image or not
   * @return true if this is production. false if either userdebug, eng,
   * or not set.
   */
  public boolean isSystemSecure() {
    // Null means not read yet. A missing ro.secure property falls back to "0" and so counts as not
    // secure.
    if (systemSecure == null) {
      systemSecure = "1".equals(SystemProperties.get(this, "ro.secure", "0"));
    }
    return systemSecure;
  }

  public boolean isAnalytics() {
    if (analytics == null) {
      // Analytics starts enabled. Only a Boolean "analytics" entry in this package's manifest
      // metadata overrides it. If the package lookup throws NameNotFoundException, analytics stays
      // true.
      analytics = Boolean.TRUE;

      PackageManager packMan = this.getPackageManager();
      try {
        String pkgName = this.getPackageName();
        ApplicationInfo applicationInfo = packMan.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        if (applicationInfo.metaData != null) {
          Boolean anal = (Boolean)applicationInfo.metaData.get("analytics");
          if (anal != null) {
            analytics = anal;
          }
        }
      }
      catch (PackageManager.NameNotFoundException e) {
      }

      ALog.i(this, "analytics? %b, for package: %s", analytics, getPackageName());
    }
    return analytics;
  }

  @Deprecated
  public static CustomDiscount getCustomDiscount(String name) {
    // Returns null for every name.
    return null;
  }
}
