/*
 * Bridges the framework's asynchronous bind callbacks and callers that need a service object now.
 * All connection state (mService, mBound, the listener) is guarded by this object's monitor.
 * connect() starts the bind, onServiceConnected stores the interface and calls notifyAll, and
 * waitForConnection sleeps on the same monitor until then or until the timeout. Each execute
 * variant gets the service this way, hands it a fresh ResultStatus, and then turns that status
 * into exceptions or into callbacks.
 */
package com.calvotro.sdk.v1;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binds to a service of the engine for an account (action, package and interface version from the subclass)
 * and runs calls on it. execute(callable) blocks until the service is bound, so it must not run on the main
 * thread while unbound; execute(callable, callback) runs on a worker thread and answers on the main thread.
 * A call whose ResultStatus is no success throws ClientException (4xx) or ServiceException (other codes).
 */
public abstract class ServiceConnector<S extends IInterface> implements ServiceConnection {

  private static final String TAG = "ServiceConnector";
  /**
   * Wait budget in milliseconds for waitForConnection.
   */
  protected static final long SERVICE_CONNECTION_TIMEOUT = 3000L;

  /**
   * Shared by every connector in the process, so asynchronous calls from all connectors run on the
   * same growing pool of worker threads.
   */
  private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

  protected final Context mContext;
  protected final Account mAccount;
  /**
   * Posts each asynchronous result back onto the main thread.
   */
  protected final Handler mHandler = new Handler(Looper.getMainLooper());
  protected OnServiceConnectedListener mOnServiceConnectedListener;
  protected S mService;
  /**
   * True once bindService has accepted the request, which can be before the service arrives;
   * mService is set only on arrival.
   */
  private boolean mBound;

  public interface OnServiceConnectedListener {
    void onServiceConnected(ServiceConnector<? extends IInterface> connector);

    void onServiceDisconnected(ServiceConnector<? extends IInterface> connector);
  }

  public interface Callback<T> {
    void onServiceSuccess(T result, ResultStatus status);

    void onServiceFailure(ResultStatus status);

    void onServiceConnectionFailure();
  }

  public interface ServiceCallable<S, T> {
    T call(S service, ResultStatus status) throws RemoteException;
  }

  public interface ServiceRunnable<S> {
    void run(S service, ResultStatus status) throws RemoteException;
  }

  public ServiceConnector(Context context, Account account, OnServiceConnectedListener listener) {
    mContext = context;
    mAccount = account;
    mOnServiceConnectedListener = listener;
  }

  protected abstract String getServiceIntentAction();

  protected abstract String getServiceIntentPackage();

  protected abstract int getServiceIntentVersion();

  protected abstract S getServiceInterface(IBinder service);

  public Account getAccount() {
    return mAccount;
  }

  /** Starts binding; false when no service answers the bind intent. */
  public synchronized boolean connect() {
    // Repeat calls while bound return early and do not bind a second time.
    if (mBound) {
      return true;
    }
    Intent intent = new Intent(getServiceIntentAction());
    intent.setPackage(getServiceIntentPackage());
    intent.putExtra(Intents.EXTRA_ACCOUNT, mAccount);
    intent.putExtra(Intents.EXTRA_VERSION, getServiceIntentVersion());
    try {
      // bindService returns false when no service matches the intent; a SecurityException is also
      // turned into false below.
      mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      Log.w(TAG, "not allowed to bind " + getServiceIntentAction(), e);
      mBound = false;
    }
    if (!mBound) {
      Log.w(TAG, "unable to bind " + getServiceIntentAction());
    }
    return mBound;
  }

  public synchronized void disconnect() {
    // Cleared first, so connection callbacks that arrive later reach no listener.
    mOnServiceConnectedListener = null;
    if (mBound) {
      mBound = false;
      try {
        // unbindService throws IllegalArgumentException if this connection is not registered with
        // the context; the error is logged and the state is still reset.
        mContext.unbindService(this);
      } catch (IllegalArgumentException e) {
        Log.w(TAG, "service was not bound: " + getServiceIntentAction(), e);
      }
    }
    mService = null;
  }

  public synchronized boolean isConnected() {
    return mService != null;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    final OnServiceConnectedListener listener;
    // The listener is read under the lock but called after it, so its code runs without holding
    // this connector's monitor.
    synchronized (this) {
      mService = getServiceInterface(binder);
      // Wakes every thread blocked in waitForConnection.
      notifyAll();
      listener = mOnServiceConnectedListener;
    }
    if (listener != null) {
      listener.onServiceConnected(this);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    final OnServiceConnectedListener listener;
    synchronized (this) {
      mService = null;
      listener = mOnServiceConnectedListener;
    }
    if (listener != null) {
      listener.onServiceDisconnected(this);
    }
  }

  /** The bound service, binding first and waiting up to SERVICE_CONNECTION_TIMEOUT for it. */
  protected synchronized S waitForConnection() throws BindingException {
    if (mService == null && !connect()) {
      throw new BindingException("unable to bind to " + getServiceIntentAction());
    }
    // Bind callbacks arrive on the main thread, so waiting there would block the very callback
    // being waited for until the timeout.
    if (mService == null && Looper.myLooper() == Looper.getMainLooper()) {
      throw new BindingException("service " + getServiceIntentAction() + " not connected yet; call from a worker thread");
    }
    // A deadline rather than a fixed wait, because wait() can return early. After a wake-up at
    // 1200 ms the next wait is only 1800 ms.
    long end = SystemClock.elapsedRealtime() + SERVICE_CONNECTION_TIMEOUT;
    long left;
    while (mService == null && (left = end - SystemClock.elapsedRealtime()) > 0) {
      try {
        wait(left);
      } catch (InterruptedException e) {
        // Restores the interrupt flag, then falls through to the null check, which reports a
        // timeout.
        Thread.currentThread().interrupt();
        break;
      }
    }
    if (mService == null) {
      throw new BindingException("timed out binding to " + getServiceIntentAction());
    }
    return mService;
  }

  public <T> T execute(ServiceCallable<S, T> callable)
      throws RemoteException, ClientException, ServiceException, BindingException {
    S service = waitForConnection();
    // A callable that never sets the status leaves its code at 0, which throwOnFailure reports as
    // a ServiceException.
    ResultStatus status = new ResultStatus();
    T result = callable.call(service, status);
    throwOnFailure(status);
    return result;
  }

  public void execute(final ServiceRunnable<S> runnable)
      throws RemoteException, ClientException, ServiceException, BindingException {
    S service = waitForConnection();
    ResultStatus status = new ResultStatus();
    runnable.run(service, status);
    throwOnFailure(status);
  }

  public <T> void execute(final ServiceCallable<S, T> callable, final Callback<T> callback) {
    sExecutor.execute(new Runnable() {
      @Override
      public void run() {
        final ResultStatus status = new ResultStatus();
        try {
          S service = waitForConnection();
          final T result = callable.call(service, status);
          // The outcome is posted to the main thread, where status.isSuccess() chooses between the
          // two callbacks. A failing status is therefore delivered as a callback and never as an
          // exception.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              if (callback == null) {
                return;
              }
              if (status.isSuccess()) {
                callback.onServiceSuccess(result, status);
              } else {
                callback.onServiceFailure(status);
              }
            }
          });
        } catch (BindingException | RemoteException e) {
          // Binding and remote failures both end in onServiceConnectionFailure. The posted result
          // path then never runs.
          Log.w(TAG, "call to " + getServiceIntentAction() + " failed", e);
          if (callback != null) {
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                callback.onServiceConnectionFailure();
              }
            });
          }
        }
      }
    });
  }

  public void execute(final ServiceRunnable<S> runnable, final Callback<Void> callback) {
    // Adapts the runnable into a callable that returns null, so both asynchronous forms share one
    // path.
    execute(new ServiceCallable<S, Void>() {
      @Override
      public Void call(S service, ResultStatus status) throws RemoteException {
        runnable.run(service, status);
        return null;
      }
    }, callback);
  }

  private void throwOnFailure(ResultStatus status) throws ClientException, ServiceException {
    if (!status.isSuccess()) {
      int code = status.getStatusCode();
      // For example, 404 throws ClientException, while 500 or the default 0 throws
      // ServiceException. Both messages carry status.toString().
      if (code >= 400 && code < 500) {
        throw new ClientException(status.toString());
      }
      throw new ServiceException(status.toString());
    }
  }

  @Override
  public String toString() {
    // isConnected() takes the monitor, so toString can block while another thread holds it.
    return getClass().getSimpleName() + "{action=" + getServiceIntentAction() + ", connected=" + isConnected() + "}";
  }
}
