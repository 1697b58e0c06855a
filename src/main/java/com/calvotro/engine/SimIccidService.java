/*
 * Reports the SIM card's serial number (ICCID) to the server when it changes. onHandleIntent opens
 * the private preferences and clears them when no SIM serial can be read; otherwise it compares
 * the stored serial with the current one. handleIccid posts the current serial for the active
 * merchant and device and stores it only after a response, so a failed post is tried again on the
 * next run.
 */
package com.calvotro.engine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.http.DeviceHttpClient;
import com.calvotro.sdk.v3.sim.Sim;

import java.util.Locale;

public class SimIccidService extends IntentService {

  public static final String TAG = SimIccidService.class.getSimpleName();
  private static final String ICCID_KEY = "iccid";
  private static final String DEFAULT_LAST_ICCID = "default";
  private static TelephonyManager mTelephonyManager;
  /**
   * Cached per service instance by getCurrentIccid; the telephony manager is queried again only
   * while this is null.
   */
  private String mCurrIccid;
  private SharedPreferences mPrefs;
  private EngineMerchantImpl mMerchant;
  private DeviceService mDeviceService;

  @Override
  protected void onHandleIntent(final Intent intent) {
    //cleans up when there's no sim card
    mPrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
    // Clearing removes the stored serial, so a SIM that shows up later is compared against the
    // default marker and reported again.
    if (getCurrentIccid() == null) {
      clearPrefs();
      return;
    }
    final String lastKnownIccid = getLastIccid();
    mMerchant = MerchantFactory.getActive(this);
    // Without an active merchant there is no id or token for the request, so nothing is sent or
    // stored.
    if (mMerchant == null) {
      return;
    }
    mDeviceService = DeviceService.getDeviceService(this);
    handleIccid(lastKnownIccid);
  }

  public String getCurrentIccid() {
    if (mCurrIccid == null) {
      mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      mCurrIccid = mTelephonyManager.getSimSerialNumber();
    }
    return mCurrIccid;
  }

  public SimIccidService() {
    super(SimIccidService.class.getName());
  }

  private void handleIccid(String lastKnownIccid) {
    // Sends when nothing is stored yet or the stored serial differs from the SIM now present; an
    // unchanged serial causes no request.
    if (lastKnownIccid.equals(DEFAULT_LAST_ICCID) || !lastKnownIccid.equals(getCurrentIccid())) {
      //if lastKnownIccid===DEFAULT_LAST_ICCID, meaning this is the first time we are handling iccid
      final Sim sim = new Sim().setIccid(getCurrentIccid());
      final String request = DeviceHttpClient.getCloudUri(this,
          String.format(Locale.US, "/v3/merchants/%1$s/devices/%2$s/sims/", mMerchant.getId(), mDeviceService.getDeviceId())).toString();
      final String payload = sim.getJSONObject().toString();
      // Stays null if the post throws; that keeps storeIccid below from running.
      Result<String> response = null;
      try {
        response = CloverOkHttpClient.instance(this).post(request, payload, mMerchant.getToken(), null);
      } catch (NetworkErrorException e) {
        ALog.e(this, e.getMessage());
      } catch (RemoteAppException e) {
        ALog.e(this, e.getMessage());
      } catch (JsonHttpClientException e) {
        ALog.e(this, String.valueOf(e.getStatusCode()));
        ALog.e(this, e.getMessage());
      } catch (Exception e) {
        ALog.e(this, e.getMessage());
      }
      //store new iccid, so we don't send multiple requests
      if (response != null) {
        storeIccid();
      }
    }
  }

  /**
   * Removes shared preference storage
   */
  private void clearPrefs() {
    mPrefs.edit().clear().apply();
  }

  private void storeIccid() {
    // Saves the serial that was just posted, so later runs with the same SIM skip the request.
    mPrefs.edit().putString(ICCID_KEY, getCurrentIccid()).apply();
  }

  private String getLastIccid() {
    // Returns the default marker when nothing has been stored, which handleIccid treats as the
    // first run.
    return mPrefs.getString(ICCID_KEY, DEFAULT_LAST_ICCID);
  }
}
