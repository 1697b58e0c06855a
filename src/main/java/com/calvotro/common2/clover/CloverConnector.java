/*
 * Binds to a remote service through ServiceConnector and passes the merchant-setting changes it
 * reports on to local listeners. getClover fetches a snapshot and keeps it. Each change callback
 * merges its bundle into that snapshot and posts it to every listener that is still reachable, on
 * mHandler. The first addOnCloverChangedListener call registers a single binder listener with the
 * service. Removing the last local listener, or calling disconnect, unregisters that binder
 * listener and destroys it. Until getClover has run, the clover field is null and incoming changes
 * are dropped.
 */
package com.calvotro.common2.clover;

import android.accounts.Account;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.CommonFragment;
import com.calvotro.common2.OrdersImpl;
import com.calvotro.sdk.Orders;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.apps.App;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloverConnector extends ServiceConnector<ICloverService> {

  /**
   * Only getClover sets this field, and the binder callbacks update it in place.
   */
  private Clover clover;
  /**
   * Weak references keep listeners, often fragments, from being held alive. The copy-on-write list
   * lets the binder thread iterate over it while listeners are added or removed.
   */
  private final List<WeakReference<OnCloverChangedListener>> mOnCloverChangedListeners =
      new CopyOnWriteArrayList<WeakReference<OnCloverChangedListener>>();
  /**
   * Reads and writes of this field are done under synchronized(this).
   */
  private OnCloverListenerParent mListener;
  final Orders orders;
  /**
   * True only when the listener passed in is a CommonFragment running on a secondary display. In
   * that case fragments that are not resumed still receive changes.
   */
  private boolean isModernBehavior;

  @Deprecated
  public CloverConnector(Context context, Account account, OnServiceConnectedListener onServiceConnectedListener) {
    super(context, account, onServiceConnectedListener);
    this.orders = new OrdersImpl(this);

    if (onServiceConnectedListener instanceof CommonFragment) {
      isModernBehavior = ((CommonFragment) onServiceConnectedListener).isRunningOnSecondaryDisplay();
    }
  }

  private void postOnCloverChanged(final Clover params, final OnCloverChangedListener onCloverChangedListener) {
    // The fragment checks run when the runnable executes on the handler, not at the time it is
    // posted. A fragment that detaches in between is therefore skipped.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // Skip fragments without an activity or detached ones; without modern behavior also skip
        // fragments that are not resumed. Dismissed CommonFragments are skipped as well.
        if (onCloverChangedListener instanceof Fragment) {
          if (((Fragment) onCloverChangedListener).getActivity() == null) {
            return;
          }
          if (((Fragment) onCloverChangedListener).isDetached()) {
            return;
          }
          if (!isModernBehavior && !((Fragment) onCloverChangedListener).isResumed()) {
            return;
          }
        }
        if (onCloverChangedListener instanceof CommonFragment) {
          if (((CommonFragment) onCloverChangedListener).isDismissed()) {
            return;
          }
        }
        onCloverChangedListener.onCloverChanged(params);
      }
    });
  }

  public interface OnCloverChangedListener {
    void onCloverChanged(Clover clover);
  }

  @Override
  protected ICloverService getServiceInterface(IBinder service) {
    return ICloverService.Stub.asInterface(service);
  }

  @Override
  public void disconnect() {
    // The list is cleared first so that later change callbacks find no listeners to post to.
    mOnCloverChangedListeners.clear();

    synchronized (this) {
      if (mListener != null) {
        if (mService != null) {
          try {
            mService.removeListener2(mListener, new ResultStatus());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
        // destroy nulls the back reference even when the service is unbound, so binder callbacks
        // that arrive late return early.
        mListener.destroy();
        mListener = null;
      }
    }
    super.disconnect();
  }

  private static abstract class CloverCallable<T> implements ServiceConnector.ServiceCallable<ICloverService, T> {

  }

  public Clover getClover() throws RemoteException, ClientException, ServiceException, BindingException {
    return execute(new CloverCallable<Clover>() {

      @Override
      public Clover call(ICloverService service, ResultStatus status) throws RemoteException {
        // The newest snapshot replaces the cached one, and later property changes are merged into
        // this snapshot.
        clover = service.getClover(status);
        return clover;
      }
    });
  }

  /**
   * Sends a raw request bundle to the service.
   *
   * @param inBundle request data
   * @param callback receives the response bundle
   */
  public void request(Bundle inBundle, Callback<Bundle> callback) {
    // The call is asynchronous, and the response bundle or failure is delivered through callback.
    execute(new CloverCallable<Bundle>() {

      @Override
      public Bundle call(ICloverService service, ResultStatus status) throws RemoteException {
        return service.request(inBundle, status);
      }
    }, callback);
  }

  public void addOnCloverChangedListener(OnCloverChangedListener onCloverChangedListener) {
    // Only a call that finds the list empty schedules registration. The null check under the lock
    // keeps a second scheduled run from registering another binder listener.
    if (mOnCloverChangedListeners.isEmpty()) {
      execute(new CloverRunnable() {

        @Override
        public void run(ICloverService service, ResultStatus status) throws RemoteException {
          synchronized (CloverConnector.this) {
            if (mListener == null) {
              mListener = new OnCloverListenerParent(CloverConnector.this);
              service.addListener2(mListener, status);
            }
          }
        }
      }, new CloverCallback());
    }
    // Adding the same listener twice creates two entries, so that listener gets each change twice.
    mOnCloverChangedListeners.add(new WeakReference<OnCloverChangedListener>(onCloverChangedListener));
  }

  public void removeOnCloverChangedListener(OnCloverChangedListener onCloverChangedListener) {
    if (mOnCloverChangedListeners != null && !mOnCloverChangedListeners.isEmpty()) {
      WeakReference<OnCloverChangedListener> ref = null;
      // Matching is by identity, and only the first match is removed. Cleared references are not
      // pruned here.
      for (WeakReference<OnCloverChangedListener> r : mOnCloverChangedListeners) {
        OnCloverChangedListener l = r.get();
        if (l != null && l == onCloverChangedListener) {
          ref = r;
          break;
        }
      }
      if (ref != null) {
        mOnCloverChangedListeners.remove(ref);
      }
      if (mOnCloverChangedListeners.isEmpty()) {
        synchronized (this) {
          // If the service is not connected, mListener is kept. If removeListener2 throws,
          // mListener is also kept, because destroy runs only after a successful removal.
          if (this.isConnected() && mListener != null) {
            try {
              mService.removeListener2(mListener, new ResultStatus());

              mListener.destroy();
              mListener = null;
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * The service calls these methods on a binder thread. Each one updates the connector's cached
   * Clover and then fans the change out.
   */
  private static class OnCloverListenerParent extends ICloverListener2.Stub {
    private CloverConnector mConnector;

    private OnCloverListenerParent(CloverConnector connector) {
      mConnector = connector;
    }

    @Override
    public void onPropertiesChanged(Bundle extras) throws RemoteException {
      // Copying the reference to a local keeps a concurrent destroy from nulling it between the
      // check and its use.
      CloverConnector connector = mConnector;
      if (connector == null) {
        return;
      }
      if (connector.clover != null) {
        connector.clover.put(extras);
        onCloverChanged(connector, connector.clover);
      }
    }

    @Override
    public void onLocalPropertiesChanged(Bundle extras) throws RemoteException {
      CloverConnector connector = mConnector;
      if (connector == null) {
        return;
      }
      if (connector.clover != null) {
        connector.clover.putLocal(extras);
        onCloverChanged(connector, connector.clover);
      }
    }

    /**
     * The same Clover instance is posted to every listener, and cleared weak references are
     * skipped without being removed.
     */
    private void onCloverChanged(CloverConnector connector, Clover params) {
      if (connector.mOnCloverChangedListeners != null
          && !connector.mOnCloverChangedListeners.isEmpty()) {
        for (Iterator<WeakReference<OnCloverChangedListener>> i =
             connector.mOnCloverChangedListeners.iterator(); i.hasNext(); ) {
          WeakReference<OnCloverChangedListener> r = i.next();
          OnCloverChangedListener l = r.get();
          if (l != null) {
            connector.postOnCloverChanged(params, l);
          }
        }
      }
    }

    /**
     * Clears the connector reference to avoid leaking it.
     */
    public void destroy() {
      mConnector = null;
    }
  }

  private static abstract class CloverRunnable implements ServiceConnector.ServiceRunnable<ICloverService> {
  }

  /**
   * Only logs the outcome. addOnCloverChangedListener passes an instance of it when registering
   * the binder listener.
   */
  public static class CloverCallback<T> implements Callback<T> {

    @Override
    public void onServiceSuccess(T result, ResultStatus status) {
      ALog.d(this, "on service success: %s", status);
    }

    @Override
    public void onServiceFailure(ResultStatus status) {
      ALog.w(this, "on service failure: %s", status);
    }

    @Override
    public void onServiceConnectionFailure() {
      ALog.w(this, "on service connect failure");
    }
  }

  /**
   * This runs synchronously through execute and throws if binding or the remote call fails.
   */
  public void syncApps() throws RemoteException, ServiceException, BindingException, ClientException {
    execute(new CloverRunnable() {
      @Override
      public void run(ICloverService service, ResultStatus status) throws RemoteException {
        service.syncApps(status);
      }
    });
  }

  public App getAppsByPackageName(final String packageName) throws RemoteException,
      ServiceException, BindingException, ClientException {

    return execute(new CloverCallable<App>() {
      @Override
      public App call(ICloverService service, ResultStatus status) throws RemoteException {
        return service.getAppByPackageName(packageName, status);
      }
    });
  }

  @Override
  protected int getServiceIntentVersion() {
    return 1;
  }

  /**
   * Together with the action and version below, this selects the service intent that
   * ServiceConnector binds to.
   */
  @Override
  protected String getServiceIntentPackage() {
    return "com.calvotro.engine";
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.common.intent.action.CLOVER_SERVICE";
  }
}
