/*
 * Handles the start request sent when a card is inserted. On its worker thread it reads the
 * card-inserted-action setting and, only when that is true, unlocks the default employee, turns
 * the screen on and launches whatever activity handles the card-inserted action. Launch failures
 * are logged, not thrown.
 */
package com.calvotro.engine.io;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.secureboard.SecureBoardSignalReceiver;
import com.calvotro.common2.settings.Settings;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

public class EngineSecureBoardSignalService extends IntentService {

  public EngineSecureBoardSignalService() {
    super(EngineSecureBoardSignalService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SettingsConnector sc = new SettingsConnector(this);
    
    Setting setting = sc.getSetting(SettingName.CARD_INSERTED_ACTION_ENABLED.name());
    if (Settings.convertToBoolean(setting.getValue())) {
      startActivityForCardInsertedAction();
    }
  }

  private void startActivityForCardInsertedAction() {
    // Unlock the default employee and turn the screen on before starting the activity
    SecureBoardSignalReceiver.unlockDefaultEmployee(this);
    SecureBoardSignalReceiver.turnScreenOn(this);
    
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service, which has
    // no task of its own.
    Intent intent = new Intent("com.calvotro.intent.action.CARD_INSERTED").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      startActivity(intent);
      ALog.i(this, "Started activity for intent: %s", intent);
    } catch (ActivityNotFoundException e) {
      ALog.i(this, e, "No activity found to handle intent: %s", intent);
    } catch (Exception e) {
      // Any other launch failure is logged at info level as well, so the service never fails on
      // it.
      ALog.i(this, e, "Unable to start activity for intent: %s (are app switches blocked?)", intent);
    }
  }
  
  

}
