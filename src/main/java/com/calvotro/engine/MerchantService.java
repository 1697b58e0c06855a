/*
 * Runs merchant requests sent by intent and relays merchant change events to bound clients.
 * onHandleIntent resolves an EngineMerchantImpl from the intent's extras, runs the "request"
 * bundle against it and returns the reply through an optional ResultReceiver. Clients register
 * IMerchantManagerCallback objects through MerchantServiceBinder. The notify methods hand each
 * event to the shared exec pool, where synchronized broadcasts deliver it to every registered
 * callback, and for properties and employees also send a V1 broadcast. handleHttpResult turns an
 * HTTP Result into onSuccess or onFailure on an endpoint callback.
 */
package com.calvotro.engine;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.engine.employee.v1.V1EmployeeBinder;
import com.calvotro.engine.merchant.v1.V1MerchantBinder;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.service.IMerchantManager;
import com.calvotro.sdk.service.IMerchantManagerCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MerchantService extends IntentService {

  /**
   * Shared pool of eight named threads that runs the notify broadcasts and the binder's HTTP and
   * merchant-creation tasks, so at most eight such jobs run at once.
   */
  static final ExecutorService exec = Executors.newFixedThreadPool(8, new NamingThreadFactory(MerchantService.class.getName()));

  private static final String TAG = MerchantService.class.getSimpleName();

  /**
   * Set in onCreate and cleared in onDestroy, so getMerchantServiceInstance yields null while no
   * service is alive.
   */
  static MerchantService instance = null;

  public MerchantService() {
    super(TAG);
  }

  /**
   * Holds the callbacks that clients register through the binder. RemoteCallbackList drops a
   * callback when its hosting process dies, and every pass over it must sit between beginBroadcast
   * and finishBroadcast.
   */
  final RemoteCallbackList<IMerchantManagerCallback> mCallbacks = new RemoteCallbackList<IMerchantManagerCallback>();

  private final IMerchantManager.Stub mBinder = new MerchantServiceBinder(this);

  @Override
  public IBinder onBind(Intent intent) {
    // Every bind, whatever its intent, receives the same binder instance.
    return this.mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    this.instance = this;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    this.instance = null;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService calls this on its worker thread, one intent at a time. The merchant is looked
    // up by merchantId, then by token, then by account, and each step runs only while no merchant
    // has been found; for example, an empty merchantId with a non-empty token resolves through
    // getByToken.
    if (null != intent) {
      Bundle command = intent.getBundleExtra("request");
      EngineMerchantImpl merchant = null;

      if (intent.hasExtra("merchantId")) {
        String merchantId = intent.getStringExtra("merchantId");

        if (!TextUtils.isEmpty(merchantId)) {
          merchant = MerchantFactory.getByMerchantId(this, merchantId);
        }
      }

      if (merchant == null && intent.hasExtra("token")) {
        String token = intent.getStringExtra("token");

        if (!TextUtils.isEmpty(token)) {
          merchant = MerchantFactory.getByToken(this, token);
        }
      }

      if (merchant == null && intent.hasExtra("account")) {
        // Any exception while reading or looking up the account is printed and dropped, leaving
        // merchant null.
        try {
          Account account = intent.getParcelableExtra("account");
          merchant = MerchantFactory.getByAccount(this, account);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      ALog.d(this, "request: %s", command);
      Bundle reply = null;

      // With no resolved merchant the command is not run and the receiver, if any, gets no reply.
      if (null != merchant) {
        ResultReceiver callback = intent.getParcelableExtra("callback");
        reply = merchant.request(command);

        if (null != callback) {
          callback.send(0, reply);
        }
      }
    }
  }

  public void notifyActiveChanged(final Merchant merchant) {
    // Id and name are read on the caller's thread, and the broadcast runs on exec so the caller
    // does not wait on client IPC.
    final String merchantId = merchant.getId();
    final String accountName = merchant.getName();

    exec.execute( new Runnable() {
      @Override
      public void run() {
        doNotifyActiveChanged(merchantId, accountName);
      }
    });
  }

  public void notifyPropertiesChanged(final Merchant merchant, final Bundle data) {
    final String merchantId = merchant.getId();
    exec.execute( new Runnable() {
      @Override
      public void run() {
        doNotifyPropertiesChanged(merchantId, data);
      }
    });
  }

  public void notifyLocalPropertiesChanged(final Merchant merchant, final Bundle data) {
    final String merchantId = merchant.getId();
    exec.execute( new Runnable() {
      @Override
      public void run() {
        doNotifyLocalPropertiesChanged(merchantId, data);
      }
    });
  }

  public void notifyEmployeesChanged(final Merchant merchant, final Bundle data) {
    final String merchantId = merchant.getId();
    exec.execute( new Runnable() {
      @Override
      public void run() {
        doNotifyEmployeesChanged(merchantId, data);
      }
    });
  }

  /**
   * Synchronized because RemoteCallbackList allows one broadcast at a time while exec may run
   * several notifications in parallel; a second beginBroadcast before finishBroadcast throws
   * IllegalStateException.
   */
  private synchronized void doNotifyActiveChanged(String merchantId, String accountName) {
    final int N = mCallbacks.beginBroadcast();
    ALog.i(this, "callbacks: %d, name: %s", N, accountName);

    for (int i=0; i<N; i++) {
      // DeadObjectException, a RemoteException subclass, is caught first and ignored. Any other
      // remote failure is counted under a key such as
      // MerchantService.exception.TransactionTooLargeException.
      try {
        mCallbacks.getBroadcastItem(i).onActiveChanged(merchantId, accountName);
      }
      catch (DeadObjectException dox) {
        // ignore dead objects.
      }
      catch (RemoteException rex) {
        rex.printStackTrace();
        Counters.instance(this.getContext()).increment(MerchantService.class.getSimpleName() + ".exception." + rex.getClass().getSimpleName());
      }
    }

    // Ends the broadcast after the loop, failures included, so that later broadcasts can begin.
    mCallbacks.finishBroadcast();
  }


  private synchronized void doNotifyPropertiesChanged(String merchantId, Bundle properties) {
    final int N = mCallbacks.beginBroadcast();
    ALog.i(this, "callbacks: %d, properties: %s", N, properties);

    for (int i=0; i<N; i++) {
      try {
        mCallbacks.getBroadcastItem(i).onMerchantPropertiesChanged(merchantId, properties);
      }
      catch (DeadObjectException dox) {
        // ignore dead objects.
      }
      catch (RemoteException rex) {
        rex.printStackTrace();
        Counters.instance(this.getContext()).increment(MerchantService.class.getSimpleName() + ".exception." + rex.getClass().getSimpleName());
      }
    }

    mCallbacks.finishBroadcast();

    // After the client callbacks, the merchant is reloaded by id to build an account of type
    // com.calvotro.account for the V1 merchant-changed broadcast.
    EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(this, merchantId);
    Account account = new Account(merchant.getAccountName(), "com.calvotro.account");
    V1MerchantBinder.broadcastMerchantChanged(this, merchant.getId(), account);
  }

  private synchronized void doNotifyLocalPropertiesChanged(String merchantId, Bundle properties) {
    final int N = mCallbacks.beginBroadcast();
    ALog.i(this, "callbacks: %d, properties: %s", N, properties);

    for (int i=0; i<N; i++) {
      try {
        mCallbacks.getBroadcastItem(i).onMerchantLocalPropertiesChanged(merchantId, properties);
      }
      catch (DeadObjectException dox) {
        // ignore dead objects.
      }
      catch (RemoteException rex) {
        rex.printStackTrace();
        Counters.instance(this.getContext()).increment(MerchantService.class.getSimpleName() + ".exception." + rex.getClass().getSimpleName());
      }
    }
    mCallbacks.finishBroadcast();
  }


  public synchronized void doNotifyEmployeesChanged(String merchantId, Bundle employee) {
    final int N = mCallbacks.beginBroadcast();
    ALog.d(this, "callbacks: %d, employee: %s", N, employee);

    for (int i=0; i<N; i++) {
      // Here every RemoteException, from a dead peer or not, is dropped without a counter.
      try {
        mCallbacks.getBroadcastItem(i).onMerchantEmployeesChanged(merchantId, employee);
      }
      catch (RemoteException rex) {
        // the registered peer process has died; ignore.
      }
    }
    mCallbacks.finishBroadcast();

    EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(this, merchantId);
    Account account = new Account(merchant.getAccountName(), "com.calvotro.account");
    // The employee id comes from the bundle's employeeId key, or is null when no bundle was given.
    V1EmployeeBinder.broadcastActiveEmployeeChanged(this, employee != null ? employee.getString("employeeId") : null, account);
  }

  public static MerchantService getMerchantServiceInstance() {
    return instance;
  }

  /**
   * A non-null result.exception means failure. The status code is the HTTP status for a
   * JsonHttpClientException, the error response code for a RemoteAppException, and 0 otherwise;
   * for example, an IOException becomes onFailure(0, its message, "java.io.IOException"). A
   * RemoteException from the callback is printed and counted, never rethrown.
   */
  final void handleHttpResult(final Result<String> result, final IEndpointCallback callback, String apiToken) {
    final Throwable exception = result.exception;

    if (exception != null) {
      int statusCode = 0;

      try {
        if (exception instanceof JsonHttpClientException) {
          JsonHttpClientException jhe = (JsonHttpClientException)exception;
          statusCode = jhe.getStatusCode();
        }
        else if (exception instanceof RemoteAppException) {
          RemoteAppException rae = (RemoteAppException)exception;
          statusCode = rae.getErrorResponse().getCode();
        }
        callback.onFailure(statusCode, exception.getMessage(), exception.getClass().getName());
      }
      catch (RemoteException rex) {
        rex.printStackTrace();
        Counters.instance(this.getContext()).increment(MerchantService.class.getSimpleName() + ".exception." + rex.getClass().getSimpleName());
      }
    }
    else {
      try {
        callback.onSuccess(result.result);
      }
      catch (RemoteException rex) {
        rex.printStackTrace();
        Counters.instance(this.getContext()).increment(MerchantService.class.getSimpleName() + ".exception." + rex.getClass().getSimpleName());
      }
    }
  }

  /**
   * Returns the service itself, which serves as the Context for Counters.
   */
  final Context getContext() {
    return this;
  }
}
