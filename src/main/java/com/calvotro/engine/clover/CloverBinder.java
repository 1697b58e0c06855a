/*
 * Exposes one merchant account's settings, property-change notifications, HTTP pass-through and
 * app-catalogue syncing to other processes as an ICloverService binder. Most entry points first
 * run isCallerClover, which writes 403 into the caller's ResultStatus and returns early if the
 * permission check fails. Otherwise they set a status code and delegate to the EngineMerchantImpl
 * looked up for the account at construction. Merchant property changes reach two listener lists.
 * The first gets a freshly built Clover snapshot at once on NotifyExecutor; the second gets the
 * changed Bundle after a 250 ms debounce through a main-looper Handler. Async get/post calls run
 * on a shared thread pool and answer through IEndpointCallback, while the sync variants map
 * failures onto the status; destroy detaches everything.
 */
package com.calvotro.engine.clover;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.ICloverListener;
import com.calvotro.common2.clover.ICloverListener2;
import com.calvotro.common2.clover.ICloverService;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.email.Email;
import com.calvotro.core.api.email.requests.SupportEmailRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.NotifyExecutor;
import com.calvotro.engine.apps.v3.AppsBinder;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.AppsProvider;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.internal.util.Strings;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.apps.App;
import com.calvotro.sdk.v3.apps.AppCarousel;
import com.calvotro.sdk.v3.merchant.TipSuggestion;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CloverBinder extends ICloverService.Stub implements Merchant.OnMerchantChangedListener2 {
  private final Context context;
  /**
   * A NotifyHandler on the main looper, used only to debounce and post the listeners2 property
   * broadcasts.
   */
  private final Handler handler;
  /**
   * Assigned once in the constructor and never null afterwards, because the constructor throws
   * instead.
   */
  private EngineMerchantImpl merchantImpl;
  private final Account account;

  public CloverBinder(Context context, Account account) {
    this.context = context;
    handler = new NotifyHandler(this);
    this.account = account;
    // A missing merchant throws here, so no method needs to null-check merchantImpl.
    merchantImpl = MerchantFactory.getByAccount(context, account);
    if (merchantImpl == null) {
      throw new IllegalArgumentException("unable to obtain merchant for account: " + account);
    }
    // Subscribes this binder to merchant changes; the subscription lasts until destroy removes it.
    merchantImpl.addOnMerchantChangedListener2(this);
  }

  /**
   * Shared by every instance: up to eight HTTP requests from get, post and postWithAppTracking run
   * at once, with further tasks queued. The synchronous calls do not use it.
   */
  private static final Executor exec = java.util.concurrent.Executors.newFixedThreadPool(8,
      new NamingThreadFactory(CloverBinder.class.getName()));

  /**
   * Legacy listeners, which receive a whole Clover snapshot on each change. When a listener's
   * process dies, the super call drops it from the list, and its PID entry is then removed on
   * NotifyExecutor.
   */
  private final RemoteCallbackList<ICloverListener> listeners = new RemoteCallbackList<ICloverListener>() {
    @Override
    public void onCallbackDied(final ICloverListener callback) {
      super.onCallbackDied(callback);

      NotifyExecutor.getInstance().execute(new Runnable() {
        @Override public void run() {
          mListenerPidMap.remove(callback.asBinder());
        }
      });
    }
  };

  /**
   * Second-generation listeners, which receive only the changed Bundle. Dead-process cleanup works
   * the same way as for listeners, using mListenerPidMap2.
   */
  private final RemoteCallbackList<ICloverListener2> listeners2 = new RemoteCallbackList<ICloverListener2>() {
    @Override
    public void onCallbackDied(final ICloverListener2 callback) {
      super.onCallbackDied(callback);

      NotifyExecutor.getInstance().execute(new Runnable() {
        @Override public void run() {
          mListenerPidMap2.remove(callback.asBinder());
        }
      });
    }
  };
  /**
   * Binder-to-PID maps keyed by asBinder(), so the same remote listener always maps to one entry.
   * They are read only to log which PID a broadcast goes to.
   */
  final Map<IBinder, Integer> mListenerPidMap = new HashMap<IBinder, Integer>();
  final Map<IBinder, Integer> mListenerPidMap2 = new HashMap<IBinder, Integer>();

  @Override
  public Clover getClover(ResultStatus status) throws RemoteException {
    // On a failed permission check the caller gets null and a 403 status.
    if (!isCallerClover(status)) {
      return null;
    }
    status.setStatusCode(200);
    Bundle props = merchantImpl.getProperties();
    Bundle localProps = merchantImpl.getLocalProperties();
    // The account and the configured web base URL are added to the local properties before both
    // bundles are wrapped in the returned Clover.
    localProps.putParcelable("account", account);
    localProps.putString("baseWebUrl", CloverConfig.instance(context).get(C.uri.pretty).toString());
    return new Clover(props, localProps);
  }

  @Override
  public void setSignatureThreshold(String currencyCode, long signatureThreshold, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    //Convert currencyCode to a common currency code
    Currency currency = com.calvotro.sdk.Currency.valueOf(java.util.Currency.getInstance(currencyCode).getCurrencyCode());
    merchantImpl.setSignatureThreshold(currency, signatureThreshold);
  }

  @Override
  public void setOrderTitle(OrderTitle orderTitle, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setOrderTitle(orderTitle);
  }

  @Override
  public void setOrderTitleMax(int orderTitleMax, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setOrderTitleMax(orderTitleMax);
  }

  @Override
  public void setResetOnReportingTime(boolean enabled, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setResetOnReportingTime(enabled);
  }

  @Override
  public void setTestMode(boolean testMode, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setTestMode(testMode);
    // Leaving test mode also queues a POST to the merchant's delete_all_tests endpoint, built from
    // the merchant id.
    if(!testMode) {
      String path = "/v2/merchant/" + merchantImpl.getId() + "/orders/delete_all_tests";
      TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), path, 0, null);
    }
  }

  @Override
  public void setCashManagementEnabled(boolean enabled, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setCashManagementEnabled(enabled);
  }


  @Override
  public void submitEmail(String to, String name, String subject, String message, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    // Status is set to 200 only after the support-email POST has been queued, so an exception from
    // the queue leaves it unset.
    Email email = new Email();
    email.name = name;
    email.emailAddress = to;
    email.body = message;
    email.subject = subject;

    SupportEmailRequest request = SupportEmailRequest.newInstance(email);
    String path = "/v2/merchant/" + merchantImpl.getId() + "/email/support";
    TaskQueueHelper.addPostBlocking(context, request, path, 0, null);
    status.setStatusCode(200);
  }

  @Override
  public void addListener(ICloverListener l, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    // Binder.getCallingPid is meaningful only during the incoming transaction, so the PID is
    // recorded here on the binder thread. The Object passed to register is an unused cookie.
    mListenerPidMap.put(l.asBinder(), Binder.getCallingPid());
    listeners.register(l, new Object());
    status.setStatusCode(200);
  }

  @Override
  public void removeListener(ICloverListener l, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    // Unregisters by binder identity, so a different proxy for the same remote listener still
    // matches.
    mListenerPidMap.remove(l.asBinder());
    listeners.unregister(l);
    status.setStatusCode(200);
  }

  /**
   * kill() unregisters every callback in both lists and makes later register calls on them fail.
   * The merchant subscription is dropped so the merchant no longer calls back into this instance.
   */
  public void destroy() {
    listeners.kill();
    listeners2.kill();
    merchantImpl.removeOnMerchantChangedListener2(this);
  }

  @Override
  public void onActiveEmployeeChanged() {
    // Only logged; neither listener list is notified of employee changes.
    ALog.i(this, "active employee changed");
  }

  @Override
  public void onMerchantPropertiesChanged(Bundle properties) {
    ALog.i(this, "properties changed");
    // Debounce: any pending props message is cancelled before a new one is queued, so a burst
    // collapses into one broadcast carrying the last bundle. For example, changes at 0, 100 and
    // 200 ms produce a single listeners2 broadcast at about 450 ms with the third bundle.
    handler.removeMessages(NotifyHandler.MSG_NOTIFY_PROPS);
    Message m = handler.obtainMessage(NotifyHandler.MSG_NOTIFY_PROPS, properties);
    handler.sendMessageDelayed(m, 250);

    // Legacy listeners are not debounced: each change triggers its own snapshot broadcast.
    NotifyExecutor.getInstance().execute(new Runnable() {
      @Override public void run() {
        notifyOnCloverChangedListenersOld();
      }
    });
  }

  @Override
  public void onMerchantLocalPropertiesChanged(Bundle properties) {
    ALog.i(this, "local properties changed");
    // Same debounce as onMerchantPropertiesChanged, but on its own message code, so local-property
    // and property bursts do not cancel each other.
    handler.removeMessages(NotifyHandler.MSG_NOTIFY_LOCAL_PROPS);
    Message m = handler.obtainMessage(NotifyHandler.MSG_NOTIFY_LOCAL_PROPS, properties);
    handler.sendMessageDelayed(m, 250);

    NotifyExecutor.getInstance().execute(new Runnable() {
      @Override public void run() {
        notifyOnCloverChangedListenersOld();
      }
    });
  }

  /**
   * Builds one Clover through getClover and sends it to every legacy listener. getClover runs the
   * same isCallerClover check, and if that fails, clover is null and each listener receives null.
   */
  private void notifyOnCloverChangedListenersOld() {
    ResultStatus status = new ResultStatus();
    // beginBroadcast must always be paired with finishBroadcast, which is why finishBroadcast sits
    // outside the if and also runs when there are zero listeners.
    int instances = listeners.beginBroadcast();
    if (instances > 0) {
      ALog.i(this, "beginning broadcast to %d listeners ...", instances);
      try {
        Clover clover = getClover(status);
        for (int i = 0; i < instances; i++) {
          ICloverListener listener = listeners.getBroadcastItem(i);
          ALog.i(this, "calling on PID: %s", mListenerPidMap.get(listener.asBinder()));
          try {
            // Each listener's RemoteException is caught, so one dead process does not stop
            // delivery to the rest. The counter key is the class name plus the exception name, for
            // example CloverBinder.exception.DeadObjectException.
            listener.onCloverChanged(clover);
          } catch (RemoteException e) {
            e.printStackTrace();
            Counters.instance(context)
                .increment(CloverBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
          }
        }
      } catch (RemoteException e) {
        // Only reached if getClover itself throws its declared RemoteException, in which case no
        // listener is called.
        e.printStackTrace();
        Counters.instance(context)
            .increment(CloverBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      }
    }
    listeners.finishBroadcast();
  }

  /**
   * action is the handler message code: 1 (MSG_NOTIFY_PROPS) goes to onPropertiesChanged and any
   * other value to onLocalPropertiesChanged. bundle must be non-null whenever listeners exist,
   * because its keys are logged.
   */
  private void notifyOnCloverChangedListeners(int action, Bundle bundle) {
    int instances = listeners2.beginBroadcast();
    if (instances > 0) {
      ALog.i(this, "beginning broadcast to %d listeners ... changed properties: %s", instances,
          Arrays.toString(bundle.keySet().toArray()));

      for (int i = 0; i < instances; i++) {
        ICloverListener2 listener = listeners2.getBroadcastItem(i);
        ALog.i(this, "broadcasting to PID: %s", mListenerPidMap2.get(listener.asBinder()));
        try {

          if (action == 1) {
            listeners2.getBroadcastItem(i).onPropertiesChanged(bundle);
          } else {
            listeners2.getBroadcastItem(i).onLocalPropertiesChanged(bundle);
          }
        } catch (RemoteException e) {
          e.printStackTrace();
          Counters.instance(context)
              .increment(CloverBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
        }
      }
    }
    listeners2.finishBroadcast();
  }

  @Override
  public Bundle request(Bundle request, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return null;
    }
    status.setStatusCode(200);
    // Passes the raw request bundle straight to the merchant and returns its reply.
    return merchantImpl.request(request);
  }

  @Override
  public boolean get(final String path, final IEndpointCallback cb, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return false;
    }
    // The URL is resolved on the binder thread and the request runs on the pool. The method always
    // returns false and sets 200 once the task is queued, and the real outcome reaches cb later.
    final String url = DeviceService.getDeviceService(context).buildUrl(path);
    exec.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The token is read on the pool thread when the task runs, not when the call arrives.
          handleHttpResult(CloverOkHttpClient.instance(context).get(url, merchantImpl.getToken()), cb);
        } catch (Exception e) {
          // Any thrown exception is wrapped as a Result with an empty body, so handleHttpResult
          // reports it through onFailure.
          handleHttpResult(new Result<>("", e), cb);
        }
      }
    });
    status.setStatusCode(200);
    return false;
  }

  @Override
  public String getSync(final String path, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return null;
    }
    final String url = DeviceService.getDeviceService(context).buildUrl(path);
    try {
      Result<String> result;
      result = CloverOkHttpClient.instance(context).get(url, merchantImpl.getToken());
      status.setStatusCode(200);
      return result.result;
    } catch (RemoteAppException e) {
      status.setStatusCode(e.getErrorResponse().getCode());
      status.setStatusMessage(e.getErrorResponse().getMessage());
    } catch (JsonHttpClientException e) {
      status.setStatusCode(e.getStatusCode());
      status.setStatusMessage(e.getMessage());
    } catch (Exception e) {
      status.setStatusCode(-1);
      String message = e.getMessage();
      status.setStatusMessage(TextUtils.isEmpty(message) ? e.getClass().getName() : message);
    }
    return null;
  }

  @Override
  public boolean post(String path, final String data, final IEndpointCallback cb, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return false;
    }
    final String url = DeviceService.getDeviceService(context).buildUrl(path);
    // The package tag is computed on the incoming thread, before the task is handed to the pool.
    final String packageName = AccountAuthenticator.getCallerPackageAndVersion(context);
    exec.execute(new Runnable() {
      @Override
      public void run() {
        try {
          handleHttpResult(CloverOkHttpClient.instance(context).post(url, data, merchantImpl.getToken(), packageName), cb);
        } catch (Exception e) {
          handleHttpResult(new Result<>("", e), cb);
        }
      }
    });
    status.setStatusCode(200);
    return false;
  }

  /**
   * A uid shared by several packages yields several names, and only the first is used. It returns
   * null when the uid maps to no package.
   */
  private String getCallerPackageName() {
    int callerUID = android.os.Binder.getCallingUid();
    String[] packages = context.getPackageManager().getPackagesForUid(callerUID);
    return packages != null && packages.length != 0 ? packages[0] : null;
  }

  @Override
  public boolean postWithAppTracking(String path, final String data, final IEndpointCallback callback,
                                     String appTracking, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return false;
    }
    final String url = DeviceService.getDeviceService(context).buildUrl(path);
    // Binder.getCallingUid reports the remote caller only during the incoming transaction.
    // Resolving the name here, rather than in the pool task, keeps it from becoming this process's
    // own uid.
    final String packageName = getCallerPackageName();
    exec.execute(new Runnable() {
      @Override
      public void run() {
        try {
          handleHttpResult(CloverOkHttpClient.instance(context).post(url, data, merchantImpl.getToken(), packageName), callback);
        } catch (Exception e) {
          handleHttpResult(new Result<>("", e), callback);
        }
      }
    });
    status.setStatusCode(200);
    return false;
  }

  @Override
  public String postSync(String path, String data, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return null;
    }
    final String url = DeviceService.getDeviceService(context).buildUrl(path);
    final String packageName = AccountAuthenticator.getCallerPackageAndVersion(context);
    try {
      Result<String> result;
      result = CloverOkHttpClient.instance(context).post(url, data, merchantImpl.getToken(), packageName);
      status.setStatusCode(200);
      return result.result;
    } catch (RemoteAppException e) {
      status.setStatusCode(e.getErrorResponse().getCode());
      status.setStatusMessage(e.getErrorResponse().getMessage());
    } catch (JsonHttpClientException e) {
      status.setStatusCode(e.getStatusCode());
      status.setStatusMessage(e.getMessage());
    } catch (Exception e) {
      status.setStatusCode(-1);
      String message = e.getMessage();
      status.setStatusMessage(TextUtils.isEmpty(message) ? e.getClass().getName() : message);
    }
    return null;
  }

  /**
   * Turns a finished Result into a single callback: onFailure when it carries an exception,
   * onSuccess with the body otherwise.
   */
  private void handleHttpResult(Result<String> result, IEndpointCallback cb) {
    if (result.exception != null) {
      int statusCode;
      // Status code for onFailure: the HTTP status for JsonHttpClientException, the server error
      // code for RemoteAppException, and 0 for any other exception type.
      if (result.exception instanceof JsonHttpClientException) {
        statusCode = ((JsonHttpClientException) result.exception).getStatusCode();
      } else if (result.exception instanceof RemoteAppException) {
        statusCode = ((RemoteAppException) result.exception).getErrorResponse().getCode();
      } else {
        statusCode = 0;
      }
      try {
        // A RemoteException here usually means the caller went away; it is only printed, because
        // there is nobody left to report to.
        cb.onFailure(statusCode, result.exception.getMessage(), result.exception.getClass().getName());
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      try {
        cb.onSuccess(result.result);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void setCardSwiper(String swiper, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setCardSwiper(swiper);
  }

  /**
   * The app methods delegate to private helpers and do not run the isCallerClover check.
   */
  @Override
  public List<App> getApps(ResultStatus status) {
    return getApps(context, status);
  }

  @Override
  public void syncApps(ResultStatus status) {
    // Runs the HTTP fetch and database sync synchronously on the calling binder thread.
    syncApps(context, merchantImpl.getId(), merchantImpl.getToken(), status);
  }

  @Override
  public void syncSemiIntegratedApps(ResultStatus status) {
    syncSemiIntegratedApps(context, merchantImpl.getToken(), status);
  }

  @Override
  public App getAppById(String appId, ResultStatus status) {
    return getAppById(context, status, appId);
  }

  @Override
  public App getAppByPackageName(String packageName, ResultStatus status) {
    return getAppByPackageName(context, status, packageName);
  }

  @Override
  public void setMarketingEnabled(boolean enabled, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setMarketingEnabled(enabled);
  }

  @Override
  public void setMarketingPrefText(String text, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setMarketingPrefText(text);
  }

  @Override
  public void setAddress1(String address, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setAddress1(address);
  }

  @Override
  public void setAddress2(String address, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setAddress2(address);
  }

  @Override
  public void setAddress3(String address, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setAddress3(address);
  }

  @Override
  public void setCity(String city, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setCity(city);
  }

  @Override
  public void setState(String state, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setState(state);
  }

  @Override
  public void setZip(String zip, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setZip(zip);
  }

  @Override
  public void setCountry(String country, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setCountry(country);
  }

  @Override
  public void setPhoneNumber(String phone, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setPhoneNumber(phone);
  }

  @Override
  public void setWebsite(String website, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setWebsite(website);
  }

  @Override
  public void setNotesOnOrder(boolean enabled, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setNotesOnOrder(enabled);
  }

  @Override
  public void setDeleteOrders(boolean deleteOrders, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setDeleteOrders(deleteOrders);
  }

  @Override
  public void setStayInCategory(boolean stayInCategory, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setStayInCategory(stayInCategory);
  }

  @Override
  public void setAutoLogout(boolean autoLogout, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setAutoLogout(autoLogout);
  }

  @Override
  public void setRemoveTaxEnabled(boolean removeTaxEnabled, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setRemoveTaxEnabled(removeTaxEnabled);
  }

  @Override
  public void setGroupLineItems(boolean groupLineItems, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setGroupLineItems(groupLineItems);
  }

  @Override
  public void setOnPaperTipSignatures(boolean onPaperTipSignatures, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setOnPaperTipSignatures(onPaperTipSignatures);
  }

  @Override
  public void setTipsEnabled(boolean tipsEnabled, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setTipsEnabled(tipsEnabled);
  }

  @Override
  public void setAllowsAlternateInventoryNames(boolean allowsAlternateInventoryNames, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setAllowsAlternateInventoryNames(allowsAlternateInventoryNames);
  }

  @Override
  public void setAllowClockOutWithOpenOrders(boolean allowClockOutWithOpenOrders, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setAllowClockOutWithOpenOrders(allowClockOutWithOpenOrders);
  }

  @Override
  public void setPromptForClockInAfterLogIn(boolean promptForClockInAfterLogIn, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }

    status.setStatusCode(200);
    merchantImpl.setPromptForClockInAfterLogIn(promptForClockInAfterLogIn);
  }

  @Override
  public void setAutoPrint(boolean autoPrint, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setAutoPrint(autoPrint);
  }

  @Override
  public void setSendCloseoutEmail(boolean sendCloseoutEmail, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setSendCloseoutEmail(sendCloseoutEmail);
  }

  @Override
  public void enableSelfService(String selfServiceConfig, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.enableSelfService(selfServiceConfig);
  }

  @Override
  public void setReceiptProperties(ReceiptProperties rp, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setReceiptProperties(rp);
  }

  @Override
  public void syncCarouselApps(ResultStatus status) {
    syncCarouselApps(context, merchantImpl.getId(), merchantImpl.getToken(), status);
  }

  /**
   * A null status is replaced by a local one so the body can write to it freely; that result is
   * then discarded. A null or empty list sets 401 but is still returned as is.
   */
  private List<App> getApps(Context context, ResultStatus status) {
    if (status == null) {
      status = new ResultStatus();
    }
    List<App> apps = AppsBinder.getLocalApps(context, merchantImpl);
    if (apps != null && !apps.isEmpty()) {
      status.setStatus(200, "Returning apps");
    } else {
      status.setStatus(401, "get apps failed");
    }
    return apps;
  }

  /**
   * Generic parser for an elements-style JSON response. T must have a public constructor taking a
   * JSONObject, which create finds by reflection. Subclasses decide in syncApps where the parsed
   * items are stored.
   */
  abstract class AppsResult<T> {
    private Class<T> clazz;

    public AppsResult(Class<T> clazz) {
      this.clazz = clazz;
    }

    private List<T> handleAppsResult(Result<String> result) {
      if (result != null && !Strings.isNullOrEmpty(result.result)) {
        List<T> apps = new ArrayList<>();
        long token = Binder.clearCallingIdentity();
        try {
          // Each JSON element becomes a T. A construction failure is logged and rethrown, which
          // abandons the whole list at the catch below; apps then stays the empty list created
          // above, and nothing is synced.
          apps = Utils.elementsResponseToList(result.result, new StdConverter<JSONObject, T>() {
            @Override public T convert(JSONObject jsonObj) {
              try {
                T t = create(jsonObj);
                return t;
              } catch (Exception e) {
                ALog.e(this, e, "could not create instance of %s", clazz);
                throw new RuntimeException(e);
              }
            }
          });
          // Only a non-empty parse is persisted, and an empty one becomes null so callers see a
          // single no-data value.
          if (apps != null && !apps.isEmpty()) {
            syncApps(apps);
          } else {
            apps = null;
          }
        } catch (Exception e) {
          ALog.e(this, e, "get apps failed");
        }
        Binder.restoreCallingIdentity(token);
        return apps;
      } else {
        // Reached when the response body is null or empty; any transport exception attached to the
        // result is printed.
        if (result.exception != null) {
          result.exception.printStackTrace();
        }
        return null;
      }
    }

    private T create(JSONObject jsonObj)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
      // Throws NoSuchMethodException when T lacks a public JSONObject constructor, and convert
      // wraps this into a RuntimeException.
      return clazz.getConstructor(new Class[] {JSONObject.class}).newInstance(new Object[] {jsonObj});
    }

    abstract void syncApps(List<T> apps);
  }

  /**
   * Fetches uri with token, then parses and persists the result through appsResult. status is
   * changed only on success (200) or exception (-1); an empty or unparseable response leaves
   * whatever the caller passed in.
   */
  private ResultStatus syncAppByUri(Context context, String uri, String token, AppsResult appsResult, ResultStatus status) {
    if (status == null) {
      status = new ResultStatus();
    }
    try {
      String appServiceURI = DeviceService.getDeviceService(context)
          .buildUrl(uri);
      Result<String> result = CloverOkHttpClient.instance(context)
          .get(appServiceURI, token);

      List<?> apps = appsResult.handleAppsResult(result);

      if (apps != null && !apps.isEmpty()) {
        status.setStatus(200, "Returning apps");
      }
    } catch (Exception e) {
      ALog.e(this, e, "get apps failed");
      status.setStatus(-1, "get apps failed");
    }
    return status;
  }

  private ResultStatus syncApps(Context context, String mId, String token, ResultStatus status) {
    // With mId "M1" this formats to
    // /v3/merchants/M1/apps?expand=availableSubscriptions,...,appLocales&limit=1000. Locale.US
    // keeps the %d digits ASCII whatever the device locale is.
    String appURI = "/v3/merchants/%s/apps?expand=%s&limit=%d";
    String expandParams =
        "availableSubscriptions,currentSubscription,availableMetereds,androidVersion.releaseNote,androidPermissions,deviceTypes,usbDevices,modules,screenshots,appLocales";

    String appsUri = String.format(Locale.US, appURI, mId, expandParams, 1000);

    return syncAppByUri(context, appsUri, token, new AppsResult<App>(App.class) {
      @Override void syncApps(List<App> apps) {
        // This override belongs to the anonymous AppsResult, not the outer syncApps. It writes the
        // apps to AppsProvider along with the merchant's country.
        AppsProvider.syncApps(context, apps, merchantImpl.getCountry());
      }
    }, status);
  }

  private ResultStatus syncSemiIntegratedApps(Context context, String token, ResultStatus status) {
    // A fixed URI with no merchant id: it fetches up to 1000 semi-integrated apps whose
    // applicationId is set.
    String appsUri = "/v3/semi_integrated_apps?expand=applicationId&filter=applicationId!=null&limit=1000";
    return syncAppByUri(context, appsUri, token, new AppsResult<App>(App.class) {
      @Override void syncApps(List<App> apps) {
        AppsProvider.syncSemiIntegratedApps(context, apps, merchantImpl.getCountry());
      }
    }, status);
  }

  @Override
  public void setTipSuggestion(List<TipSuggestion> tipSuggestions, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    // A null list is rejected with 400 and nothing is stored; an empty list is accepted and
    // stored.
    if (tipSuggestions == null) {
      status.setStatus(400, "tip suggestion is null");
    } else {
      status.setStatusCode(200);
      merchantImpl.setTipSuggestions(tipSuggestions);
    }
  }

  @Override
  public void setCashBackEnabled(boolean enabled, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    merchantImpl.setCashBackEnabled(enabled);
  }

  @Override
  public void setCashBackOptions(String options, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    status.setStatusCode(200);
    // null is stored as an empty string, so the merchant never receives null options.
    merchantImpl.setCashBackOptions(options != null ? options: "");
  }

  /**
   * status is set to 200 only when the app is found locally; on a miss it returns null and leaves
   * status as passed in.
   */
  private App getAppById(Context context, ResultStatus status, String appId) {
    if (status == null) {
      status = new ResultStatus();
    }
    App app = AppsBinder.getLocalAppById(context, merchantImpl, appId);
    if (app != null) {
      status.setStatusCode(200);
    }
    return app;
  }

  private App getAppByPackageName(Context context, ResultStatus status, String packageName) {
    if (status == null) {
      status = new ResultStatus();
    }
    App app = AppsBinder.getLocalAppByPackageName(context, merchantImpl, packageName);
    if (app != null) {
      status.setStatusCode(200);
    }
    return app;
  }

  /**
   * Only a SecurityException from checkCallerClover counts as a denial, which writes 403 and
   * returns false; any other exception propagates to the caller. status must be non-null, because
   * it is written only on denial.
   */
  private boolean isCallerClover(ResultStatus status) {
    try {
      AccountAuthenticator.checkCallerClover(context);
      return true;
    } catch (SecurityException e) {
      ALog.e(this, e, "Calling process doesn't have appropriate permission");
      status.setStatus(403, "App doesn't have required permission");
      return false;
    }
  }

  @Override
  public void addListener2(ICloverListener2 l, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    // Same registration pattern as addListener, using the second list and PID map.
    mListenerPidMap2.put(l.asBinder(), Binder.getCallingPid());
    listeners2.register(l, new Object());
    status.setStatusCode(200);
  }

  @Override
  public void removeListener2(ICloverListener2 l, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    mListenerPidMap2.remove(l.asBinder());
    listeners2.unregister(l);
    status.setStatusCode(200);
  }

  private ResultStatus syncCarouselApps(Context context, String mId, String token, ResultStatus status) {
    String appURI = "";
    // The country is compared case-insensitively with "us". For mId M1 and country US the URI is
    // /v3/app_collections/mcc?mId=M1&clientCountry=US&limit=1000, and other countries drop the
    // /mcc segment.
    if (merchantImpl.getCountry().equalsIgnoreCase("us")) {
      ALog.d(this, "US merchant therefore populating MCC carousels in DB");
      appURI = "/v3/app_collections/mcc?mId=" + mId + "&clientCountry=" + merchantImpl.getCountry()
          + "&limit=" + 1000;
    } else {
      ALog.d(this, "US merchant therefore NOT populating MCC carousels in DB");
      appURI = "/v3/app_collections?mId=" + mId + "&clientCountry=" + merchantImpl.getCountry()
          + "&limit=" + 1000;
    }
    // Carousel results are parsed as AppCarousel and stored through AppsProvider.syncCarouselApps,
    // with no country passed.
    return syncAppByUri(context, appURI, token, new AppsResult<AppCarousel>(AppCarousel.class) {
      @Override void syncApps(List<AppCarousel> apps) {
        AppsProvider.syncCarouselApps(context, apps);
      }
    }, status);
  }

  @Override
  public void setMerchantPlanId(String merchantPlanId, ResultStatus status) throws RemoteException {
    if (!isCallerClover(status)) {
      return;
    }
    // A null or empty plan id is ignored without setting any status code.
    if (!TextUtils.isEmpty(merchantPlanId)) {
      status.setStatusCode(200);
      merchantImpl.setMerchantPlanId(merchantPlanId);
    }
  }


  /**
   * Static, with only a weak reference to the binder, so delayed messages do not keep it alive. If
   * it has been collected, the broadcast is dropped. Message codes 1 and 2 match the action check
   * in notifyOnCloverChangedListeners.
   */
  private static class NotifyHandler extends Handler {
    public static final int MSG_NOTIFY_PROPS = 1;
    public static final int MSG_NOTIFY_LOCAL_PROPS = 2;
    private final WeakReference<CloverBinder> mCloverBinderWeakReference;

    public NotifyHandler(CloverBinder cloverBinder) {
      // Bound to the main looper, so the delay timing and message cancellation happen on one
      // thread, while the broadcast itself is moved to NotifyExecutor.
      super(Looper.getMainLooper());
      mCloverBinderWeakReference = new WeakReference<>(cloverBinder);
    }

    @Override
    public void handleMessage(Message msg) {
      //make sure broadcasts come from the background
      int action = msg.what;
      Bundle obj = (Bundle) msg.obj;
      // what and obj are copied into locals first, because the Looper recycles the Message after
      // handleMessage returns and the lambda runs later.
      NotifyExecutor.getInstance().execute(() -> {
        CloverBinder cloverBinder = mCloverBinderWeakReference.get();
        if (cloverBinder != null) {
          cloverBinder.notifyOnCloverChangedListeners(action, obj);
        }
      });
    }
  }

}
