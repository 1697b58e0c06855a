package com.calvotro.common2.secureboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.calvotro.common.analytics.ALog;

public abstract class SecureBoardSignalReceiver extends BroadcastReceiver {
  /**
   * This only tracks register/unregister calls made through this object.
   */
  private boolean isRegistered;

  /**
   * Register the current receiver to listen for the CARD_INSERTED broadcast event coming from the payment verification board. 
   * 
   * @param ctx the Context in which to find resources
   * @param priority the IntentFilter priority of the broadcast receiver for handling of the secure event                 
   */
  public void register(Context ctx, int priority) {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.calvotro.intent.action.broadcast.CARD_INSERTED");
    // The priority decides this receiver's place among receivers of the same ordered broadcast.
    intentFilter.setPriority(priority);
    ctx.registerReceiver(this, intentFilter);
    isRegistered = true;
  }
  
  /**
   * Unregister the current receiver from getting card inserted broadcast event.
   * @param ctx  the Context in which to find resources
   */
  public void unregister(Context ctx) {
    // Unregistering a receiver that was never registered throws. That case is logged and not
    // rethrown.
    try {
      ctx.unregisterReceiver(this);
    } catch (Exception e) {
      ALog.e(this, e, "error unregister SecureBoardSignalReceiver. registered: %s", isRegistered);
    }
    // This is cleared even when unregistering failed, so isRegistered() reads false after any
    // unregister call.
    isRegistered = false;
  }
  
  public boolean isRegistered() {
    return isRegistered;
  }

  /** 
   * Called when the phone detects a card inserted to the payment verification board. 
   * 
   * <p> 
   *   This method is done within the broadcast receiver's BroadcastReceiver.onReceive() before the receiver returns. 
   * </p>
   * 
   * @param ctx   the Context in which to find resources
   */
  protected abstract void onCardInserted(Context ctx);
  
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // A null intent gives a null action, which falls through and is ignored.
    final String action = intent != null ? intent.getAction() : null;
    ALog.i(this, "Received action: %s", action);
    
    if ("com.calvotro.intent.action.broadcast.CARD_INSERTED".equals(action)) {
      onCardInserted(ctx);
    }
  }
  
  /**
   * Unlock the Employee Pin Entry.
   * 
   * @param ctx the Context used to start the engine service
   */
  public static void unlockDefaultEmployee(Context ctx){
    // setPackage makes the service intent explicit. startService rejects implicit service intents
    // on newer Android releases.
    ctx.startService(new Intent("com.calvotro.engine.io.UNLOCK_DEFAULT_EMPLOYEE").setPackage("com.calvotro.engine"));
  }
  
  /**
   * Turn on the screen when the card is inserted into the phone IO.
   */
  public static void turnScreenOn(Context ctx){
    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it lit for
    // a while after release. So the lock is released at once, and the finally block means it is
    // never held on.
    PowerManager powerMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = powerMgr.newWakeLock(
        PowerManager.FULL_WAKE_LOCK |
        PowerManager.ACQUIRE_CAUSES_WAKEUP |
        PowerManager.ON_AFTER_RELEASE, 
        SecureBoardSignalReceiver.class.getSimpleName());
    try{
      wakeLock.acquire();
    }
    finally{
      wakeLock.release();
    }
  }
}
