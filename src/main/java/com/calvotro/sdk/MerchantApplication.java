/*
 * Holds one merchant manager and a cached active merchant for the process, and static helpers
 * reach them from any Context through its application context. getMerchantManager calls
 * MerchantManagerImpl.get with this application whenever the field is null or unbound. In this
 * class only onMerchantManagerReady assigns the field; it also drops the cached merchant, moves
 * the change listener to the new manager and passes readiness on to registered listeners.
 * getMerchant fills the cache lazily from a bound manager, and change and removal events keep it
 * current.
 */
package com.calvotro.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvotro.impl.MerchantManagerImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application base that keeps the process's merchant manager and active merchant. The manager binds to the
 * engine's merchant service on first use; listeners hear when it is ready (at once when it already is).
 */
public class MerchantApplication extends Application
    implements MerchantManager.OnMerchantManagerReadyListener, MerchantManager.OnActiveMerchantChangedListener {

  protected MerchantManager mMerchantManager;
  protected Merchant mMerchant;
  private final List<MerchantManager.OnMerchantManagerReadyListener> mReadyListeners =
      new CopyOnWriteArrayList<MerchantManager.OnMerchantManagerReadyListener>();

  /**
   * Null whenever the application class is not a MerchantApplication, which makes every static
   * helper return null or do nothing.
   */
  private static MerchantApplication from(Context context) {
    Context app = context.getApplicationContext();
    return app instanceof MerchantApplication ? (MerchantApplication) app : null;
  }

  /** The active merchant, or null when there is none yet or the application is no MerchantApplication. */
  public static Merchant getMerchant(Context context) {
    MerchantApplication app = from(context);
    return app != null ? app.getMerchant() : null;
  }

  /** The bound merchant manager, or null while it binds. */
  public static MerchantManager getMerchantManager(Context context) {
    MerchantApplication app = from(context);
    return app != null ? app.getMerchantManager() : null;
  }

  public static void addOnMerchantManagerReadyListener(Context context,
      final MerchantManager.OnMerchantManagerReadyListener listener) {
    final MerchantApplication app = from(context);
    if (app == null) {
      return;
    }
    // The listener is stored before the bound check so it also hears any later readiness; when the
    // manager is already bound, it is called once more, posted to the main thread rather than
    // called inline.
    app.mReadyListeners.add(listener);
    if (app.mMerchantManager != null && app.mMerchantManager.isBound()) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // Skips the posted call when the listener was removed between posting and running.
          if (app.mReadyListeners.contains(listener)) {
            listener.onMerchantManagerReady(app.mMerchantManager);
          }
        }
      });
    }
  }

  public static void removeOnMerchantManagerReadyListener(Context context,
      MerchantManager.OnMerchantManagerReadyListener listener) {
    MerchantApplication app = from(context);
    if (app != null) {
      app.mReadyListeners.remove(listener);
    }
  }

  protected Merchant getMerchant() {
    MerchantManager manager = getMerchantManager();
    // Filled only from a bound manager; if getActive gives null the cache stays null and the next
    // call asks again.
    if (mMerchant == null && manager != null && manager.isBound()) {
      mMerchant = manager.getActive();
    }
    return mMerchant;
  }

  protected MerchantManager getMerchantManager() {
    // While the manager is missing or unbound, every call asks for it again and returns whatever
    // the field holds meanwhile, which may be null.
    if (mMerchantManager == null || !mMerchantManager.isBound()) {
      MerchantManagerImpl.get(this, this);
    }
    return mMerchantManager;
  }

  @Override
  public void onMerchantManagerReady(MerchantManager merchantManager) {
    // Unhooks this application from a replaced manager so its events no longer change the cache.
    if (mMerchantManager != null && mMerchantManager != merchantManager) {
      mMerchantManager.removeOnActiveMerchantChangedListener(this);
    }
    mMerchantManager = merchantManager;
    mMerchant = null;
    if (merchantManager != null) {
      merchantManager.addOnActiveMerchantChangedListener(this);
    }
    // The CopyOnWriteArrayList lets a listener remove itself during this callback without
    // disturbing the loop.
    for (MerchantManager.OnMerchantManagerReadyListener listener : mReadyListeners) {
      listener.onMerchantManagerReady(merchantManager);
    }
  }

  @Override
  public void onActiveMerchantChanged(Merchant merchant) {
    mMerchant = merchant;
  }

  @Override
  public void onMerchantAdded(Merchant merchant) {
  }

  @Override
  public void onMerchantRemoved(String merchantId, String merchantName) {
    // Matched by id since the removal event carries only id and name; removing another merchant
    // leaves the cache alone.
    if (mMerchant != null && merchantId != null && merchantId.equals(mMerchant.getId())) {
      mMerchant = null;
    }
  }
}
