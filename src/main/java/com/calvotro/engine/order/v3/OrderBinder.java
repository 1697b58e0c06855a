/*
 * Implements the order service binder, through which other processes read, create and edit orders
 * and their line items, discounts, modifications, service charges, payments, credits and refunds.
 * A mutating call checks the caller with hasPermission or isCallerClover, then takes the per-order
 * lock from mOrderLocks and loads the order from OrderCache. It edits the order in memory and
 * posts each piece to OrderEndpoints, then usually finishes with refreshAndUpdateOrder, which
 * recomputes state and total, saves the order to the cache and notifies listeners. Listeners in
 * two RemoteCallbackList sets are called on NotifyExecutor with a selfChange flag that compares
 * the pid each listener registered from with the pid of the call that made the change. Results use
 * HTTP-like codes (200, 202, 400, 403, 500, 501) written into the caller's ResultStatus, and
 * several operations also send system broadcasts.
 */
package com.calvotro.engine.order.v3;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LruCache;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.CashEvent;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.paymentprophylactic.PaymentProphylactic;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.cashmanagement.CashManagementHelper;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.v3.ObjectConverter;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.orders.v3.TaxRateHelper;
import com.calvotro.common2.payments.PaymentDevice;
import com.calvotro.common2.payments.PaymentUtils;
import com.calvotro.common2.payments.TransactionEvents;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.refunds.requests.RefundRequest;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.NotifyExecutor;
import com.calvotro.engine.R;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.clover.CloverBinder;
import com.calvotro.engine.inventory.v3.V3InventoryBinder;
import com.calvotro.engine.order.IOrderBinder;
import com.calvotro.engine.printer.v1.V1PrinterBinder;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.provider.OrdersContract;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.CashDrawer;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener2;
import com.calvotro.sdk.v3.order.IOrderService;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardTransactionState;
import com.calvotro.sdk.v3.payments.CardTransactionType;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.LineItemPayment;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binder methods run on binder threads of the hosting process, possibly several at once. For that
 * reason each read-modify-write of a cached order in this class happens inside the lock for that
 * order id. Listener bookkeeping and callbacks are instead posted to NotifyExecutor.
 */
public class OrderBinder extends IOrderService.Stub implements IOrderBinder {

  public static final boolean DEBUG = false;

  /**
   * Permission names handed to AccountAuthenticator.checkPermission through hasPermission. Read
   * paths such as getOrder need ORDERS_R, and order-editing paths need ORDERS_W.
   */
  public static final String ORDERS_R = "ORDERS_R";
  public static final String ORDERS_W = "ORDERS_W";

  private final Context mContext;
  private final Account mAccount;
  private final EngineMerchantImpl mMerchantImpl;
  private final CloverBinder mCloverBinder;
  private final V3InventoryBinder mInventoryBinder;
  private final V1PrinterBinder mPrinterBinder;

  private final OrderEndpoints mEndpoints;
  private final OrderCache mCache;

  /**
   * Maps each first-set listener's binder to the pid of the process that registered it.
   * notifyOrderUpdated compares that pid with the pid of the change's caller to set selfChange.
   * Every access to this map in this class happens inside a task posted to NotifyExecutor.
   */
  private final Map<IBinder, Integer> mListenerPidMap = new HashMap<IBinder, Integer>();

  /**
   * RemoteCallbackList calls onCallbackDied when a registered listener's process dies. The
   * override also drops the pid entry, posting that removal to NotifyExecutor so the map is
   * touched from the same executor as its other accesses.
   */
  private final RemoteCallbackList<IOnOrderUpdateListener> mListeners = new RemoteCallbackList<IOnOrderUpdateListener>() {
    @Override
    public void onCallbackDied(final IOnOrderUpdateListener callback) {
      super.onCallbackDied(callback);
      NotifyExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
              mListenerPidMap.remove(callback.asBinder());
            }
          });
    }
  };

  /**
   * Pid bookkeeping for the second listener set. It plays the same role for notifyChange that
   * mListenerPidMap plays for notifyOrderUpdated.
   */
  private final Map<IBinder, Integer> mListenerPidMap2 = new HashMap<IBinder, Integer>();

  /**
   * Listeners of the second kind receive event-specific callbacks, such as created, deleted, line
   * items added or payment processed. Each notifyChange call picks which callback through its
   * UpdateRunner.
   */
  private final RemoteCallbackList<IOnOrderUpdateListener2> mListeners2 =
      new RemoteCallbackList<IOnOrderUpdateListener2>() {
        @Override
        public void onCallbackDied(final IOnOrderUpdateListener2 callback) {
          super.onCallbackDied(callback);
          NotifyExecutor.getInstance().execute(new Runnable() {
            @Override public void run() {
              mListenerPidMap2.remove(callback.asBinder());
            }
          });
        }
      };

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs OrderBinder, so
   * onChange runs on that thread and not on a binder thread.
   */
  private ContentObserver mContentObserver = new
      ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri _uri) {
          // The order id is taken from the last path segment of the notified uri. Under the
          // constructor's registration, a uri such as .../u/ABC?remote=true yields ABC.
          String orderId = _uri.getLastPathSegment();
          // Only notifications flagged remote=true act; one without the parameter defaults to
          // false and is ignored.
          boolean isRemote = _uri.getBooleanQueryParameter("remote", false);
          if (!TextUtils.isEmpty(orderId) && isRemote) {
            // The cached copy is dropped so that the next mCache.load fetches the remotely changed
            // order afresh, rather than returning the stale in-memory copy.
            mCache.drop(orderId);
            // Passes 0 as the caller pid, so selfChange is true only for a listener whose recorded
            // registering pid is 0. Only the first listener set hears about remote changes.
            notifyOrderUpdated(orderId, 0);
          }
        }
      };

  /**
   * Holds at most 16 lock objects keyed by order id. get creates one through create when the id is
   * not held, and the least recently used entry is evicted once a seventeenth id is requested.
   */
  private final LruCache<String, Object> mOrderLocks = new LruCache<String, Object>(16) {
    // LruCache calls create outside its own lock when a key is missing. Two racing first gets for
    // an id can each build an object, and LruCache then keeps the one stored first.
    @Override public Object create(final String orderId) {
      return new Object() {
        @Override public String toString() {
          // The order id appears in the lock's string form, so a printed lock, for example in a
          // thread dump, shows which order it guards.
          return String.format("<OrderLock uuid=%s, this=%s>", orderId, super.toString());
        }
      };
    }
  };

  /**
   * The accountId parameter is not read. Each helper binder is built for the same Account, so all
   * reads and writes target one merchant account.
   */
  public OrderBinder(Context context, Account _account, String accountId) {
    mContext = context;
    mAccount = _account;

    // mMerchantImpl supplies device id, currency, VAT and testing flags, the active employee,
    // delete permission, order types and connection status to the methods below.
    mMerchantImpl = MerchantFactory.getByAccount(context, mAccount);
    mCloverBinder = new CloverBinder(mContext, mAccount);
    mInventoryBinder = new V3InventoryBinder(mContext, mAccount);
    mPrinterBinder = new V1PrinterBinder(mContext, mAccount);
    mEndpoints = new OrderEndpoints(context, mAccount);
    mCache = new OrderCache(context, mAccount, mMerchantImpl);

    // Appending "u" to the account's OrdersV3 uri gives the parent path for update notifications.
    // Passing true for notifyForDescendants at registration makes a child such as .../u/<orderId>
    // also reach onChange.
    Uri orderUpdatedUri = OrdersContract.OrdersV3.contentUriWithAccount(mAccount).buildUpon().appendPath("u").build();
    mContext.getContentResolver().registerContentObserver(orderUpdatedUri, true, mContentObserver);
  }

  /**
   * Registration is asynchronous: the listener is registered only when the posted task runs, so a
   * change notified right after this returns may not reach it.
   */
  @Override
  public void addOnOrderUpdatedListener(final IOnOrderUpdateListener listener) throws RemoteException {
    // The pid must be read here, while the binder call is still on its binder thread. Read inside
    // the executor task, Binder.getCallingPid would report this process instead.
    final int callerPid = Binder.getCallingPid();
    // A null listener is ignored without any error being reported to the caller.
    if (listener != null) {
      NotifyExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
              // The pid is stored before register, so by the time broadcasts can see this listener
              // its pid entry already exists.
              mListenerPidMap.put(listener.asBinder(), callerPid);
              mListeners.register(listener);
            }
          });
    }
  }

  /**
   * Removal is also posted to NotifyExecutor, so it runs after any add posted earlier for the same
   * listener.
   */
  @Override
  public void removeOnOrderUpdatedListener(final IOnOrderUpdateListener listener) throws RemoteException {
    if (listener != null) {
      NotifyExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
              mListenerPidMap.remove(listener.asBinder());
              mListeners.unregister(listener);
            }
          });
    }
  }

  /**
   * Same pattern as addOnOrderUpdatedListener, but for the second listener set that notifyChange
   * drives.
   */
  @Override
  public void addOnOrderUpdatedListener2(final IOnOrderUpdateListener2 listener) throws RemoteException {
    final int callerPid = Binder.getCallingPid();
    if (listener != null) {
      NotifyExecutor.getInstance().execute(new Runnable() {
        @Override public void run() {
          mListenerPidMap2.put(listener.asBinder(), callerPid);
          mListeners2.register(listener);
        }
      });
    }
  }

  /**
   * Undoes addOnOrderUpdatedListener2 for this binder; the pid entry and the registration are
   * removed together on the executor.
   */
  @Override
  public void removeOnOrderUpdatedListener2(final IOnOrderUpdateListener2 listener)
      throws RemoteException {
    if (listener != null) {
      NotifyExecutor.getInstance().execute(new Runnable() {
        @Override public void run() {
          mListenerPidMap2.remove(listener.asBinder());
          mListeners2.unregister(listener);
        }
      });
    }
  }

  /**
   * Tears down what the constructor set up: the content observer, the cache and the helper
   * binders. mListeners.kill unregisters every first-set listener and rejects later register calls
   * on that list.
   */
  @Override
  public void destroy() {
    if (LogConfig.DEBUG) {
      ALog.i(this, "+destroy");
    }
    // Unregistering first stops remote-change notifications from reaching a cache that is about to
    // be destroyed.
    mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    mCache.destroy();
    mCloverBinder.destroy();
    mInventoryBinder.destroy();
    mListeners.kill();
    if (LogConfig.DEBUG) {
      ALog.i(this, "-destroy");
    }
  }

  /**
   * Fans an order-changed event out to the first listener set on NotifyExecutor. callingPid is the
   * pid of the process whose call made the change, and each listener gets selfChange true only
   * when it registered from that same pid.
   */
  public void notifyOrderUpdated(final String orderId, final int callingPid) {
    NotifyExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        // beginBroadcast takes a snapshot of the live listeners and returns its size.
        // finishBroadcast must follow before another broadcast can begin on this list.
        final int N = mListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
          try {
            IOnOrderUpdateListener listener = mListeners.getBroadcastItem(i);
            // If no pid entry exists for the binder, unboxing the null Integer throws
            // NullPointerException. The generic catch counts it and the loop moves on to the next
            // listener.
            int listenerPid = mListenerPidMap.get(listener.asBinder());
            // For example, an app with pid 4200 that called updateOrder gets selfChange true,
            // while an app with pid 4300 listening to the same order gets false.
            boolean selfChange = (listenerPid == callingPid);
            listener.onOrderUpdated(orderId, selfChange);
          } catch (DeadObjectException dox) {
          } catch (Exception e) {
            e.printStackTrace();
            // Failures are tallied under keys such as
            // "OrderBinder.exception.NullPointerException", one counter per exception class. A
            // DeadObjectException is not counted, because the listener's process is gone.
            Counters.instance(mContext).increment(
                OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
          }
        }
        // Must run even when callbacks throw; every exception is caught inside the loop, so
        // control always reaches this line.
        mListeners.finishBroadcast();
      }
    });
  }

  /**
   * Fans an event out to the second listener set. The UpdateRunner decides which callback to
   * invoke on each listener, and selfChange is derived exactly as in notifyOrderUpdated, from
   * mListenerPidMap2.
   */
  public void notifyChange(final int callingPid, final UpdateRunner updateRunner) {
    NotifyExecutor.getInstance().execute(new Runnable() {
      @Override public void run() {
        final int N = mListeners2.beginBroadcast();
        for (int i = 0; i < N; i++) {
          try {
            IOnOrderUpdateListener2 listener = mListeners2.getBroadcastItem(i);
            int listenerPid = mListenerPidMap2.get(listener.asBinder());
            boolean selfChange = (listenerPid == callingPid);
            // The runner is called once per live listener, on the executor thread. A
            // RemoteException it throws is either swallowed (DeadObjectException) or counted.
            updateRunner.executeUpdate(listener, selfChange);
          } catch (DeadObjectException ignored) {
          } catch (Exception e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(
                OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
          }
        }
        mListeners2.finishBroadcast();
      }
    });
  }

  /**
   * Returns the monitor object for an order id, creating it through mOrderLocks.create when
   * absent. A null id would make LruCache throw.
   */
  private Object getLock(String orderId) {
    return mOrderLocks.get(orderId);
  }

  /**
   * Returns the cached or loaded order. A nonempty id sets 200 even when mCache.load returns null,
   * so a missing order comes back as null with status 200. An empty or null id returns null and
   * leaves the status untouched.
   */
  @Override public Order getOrder(
      final String orderId,
      final ResultStatus resultStatus) throws RemoteException {
    // hasPermission writes 403 into resultStatus itself, so the null return here already carries
    // the reason.
    if (!hasPermission(ORDERS_R, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+getOrder id: %s", orderId);

    Order order = null;

    if (!TextUtils.isEmpty(orderId)) {
      order = mCache.load(orderId);
      resultStatus.setStatusCode(200);
    }

    if (LogConfig.DEBUG) ALog.i(this, "-getOrder id: %s, order: %s, resultStatus: %s",
        orderId, (order == null ? null : order), resultStatus);

    return order;
  }

  /**
   * Each id goes through getOrder, so the read permission is rechecked per id. Ids not found add
   * null entries, and resultStatus ends up holding whatever the last getOrder set.
   */
  @Override
  public List<Order> getOrders(
      final List<String> orderIds,
      final ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_R, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+");

    List<Order> orders = new ArrayList<>();
    // orderIdsToGet may be replaced below, while the caller's list itself is never modified.
    List<String> orderIdsToGet = orderIds;

    // If no order ids were specified, then get the 50 most recently created orders.
    if (orderIdsToGet == null || orderIdsToGet.isEmpty()) {
      orderIdsToGet = lookupRecentOrders();
    }

    // lookupRecentOrders returns null when the query yields no cursor, and an empty list when
    // there are no rows. Both skip the loop and give an empty result.
    if (orderIdsToGet != null && !orderIdsToGet.isEmpty()) {
      for (String orderId : orderIdsToGet) {
        orders.add(getOrder(orderId, resultStatus));
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- resultStatus: %s", resultStatus);

    return orders;
  }

  /**
   * Reads up to 50 order ids from the summaries table, newest created_time first. It returns null
   * if the resolver returns no cursor.
   */
  private List<String> lookupRecentOrders() {
    Uri uri = OrdersContract.Summaries.contentUriWithAccount(mAccount);
    String[] projection = new String[] { "id" };
    // The LIMIT rides inside the sort-order argument, so the 50-row cap works only if the provider
    // appends this string at the end of its SQL.
    String sortOrder = "created_time DESC" + " LIMIT 50";

    Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, sortOrder);
    List<String> orderIds = null;
    if (cursor != null) {
      orderIds = new ArrayList<String>();
      int summariesUuidIndex = -1;
      // The column index is looked up once the cursor is on its first row and then reused for
      // every row.
      if (cursor.moveToFirst()) {
        summariesUuidIndex = cursor.getColumnIndex("id");
        while (!cursor.isAfterLast()) {
          String orderId = cursor.getString(summariesUuidIndex);
          orderIds.add(orderId);
          cursor.moveToNext();
        }
      }
      // The cursor is closed after reading. An exception thrown while reading would skip this
      // close, since there is no finally.
      cursor.close();
    }
    return orderIds;
  }

  /**
   * Creates a new order from a caller-supplied template. The template may set only fields that
   * hasValidChanges allows, and this method fills in id, device, currency, flags, times, total and
   * employee.
   */
  @Override public Order createOrder(Order order, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s", (order == null ? null : order));

    // The caller's pid is saved before clearCallingIdentity, because after that call
    // Binder.getCallingPid returns this process's pid.
    int callingPid = Binder.getCallingPid();
    // Clearing the identity makes the provider, endpoint and broadcast calls below run as this
    // process rather than as the calling app. restoreCallingIdentity at the end puts it back.
    long callingId = Binder.clearCallingIdentity();

    // A template that fails validate gets 400 with validate's message. A null template gets a bare
    // 400.
    if (order == null || !validate(order, resultStatus)) {
      resultStatus.setStatusCode(400);
    } else if (hasValidChanges(order, resultStatus)) {
      final String orderId = Ids.nextBase32Id();
      order.setId(orderId);
      order.setDevice(new Reference().setId(mMerchantImpl.getDeviceId()));
      order.setCurrency(mMerchantImpl.getCurrency().name());
      order.setIsVat(mMerchantImpl.isVat());
      order.setGroupLineItems(mMerchantImpl.isGroupLineItems());
      order.setTestMode(mMerchantImpl.isTesting());
      order.setCreatedTime(System.currentTimeMillis());
      order.setClientCreatedTime(System.currentTimeMillis());
      order.setTaxRemoved(false);
      // A manualTransaction flag the caller set is kept; otherwise it defaults to false.
      if (!order.isNotNullManualTransaction()) {
        order.setManualTransaction(false);
      }
      // A new order has no line items yet, so its total starts at 0.
      order.setTotal(0L);
      updateOrderEmployee(order);
      // Resetting the change log here means the full order goes to createOrder, and the later
      // refresh posts only fields it actually changes.
      order.resetChangeLog();
      mEndpoints.createOrder(orderId, order);
      // updateCachedOrder saves the order, notifies the first listener set and sets 202. It does
      // not run refreshOrder, so state and title stay as they are until a later refresh.
      order = updateCachedOrder(order, resultStatus, callingPid);

      // The ORDER_CREATED broadcast goes out before the second-set onOrderCreated callbacks are
      // queued. Both carry only the new id.
      broadcastOrderCreated(orderId);
      notifyChange(callingPid, new UpdateRunner() {
        @Override
        public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
            throws RemoteException {
          listener.onOrderCreated(orderId);
        }
      });
    }

    // Restored on every path that reached clearCallingIdentity, including the 400 paths above.
    Binder.restoreCallingIdentity(callingId);

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, resultStatus: %s", (order == null ? null : order), resultStatus);

    return order;
  }

  /**
   * Applies a partial update. Only fields changed on orderToUpdate are merged onto the cached
   * order, and hasValidChanges rejects server-controlled fields first.
   */
  @Override
  public Order updateOrder(final Order orderToUpdate, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s", (orderToUpdate == null ? null : orderToUpdate));

    Order order = null;

    // A validation failure writes 400 and returns null without touching the cache.
    if (orderToUpdate == null || !validate(orderToUpdate, resultStatus)) {
      resultStatus.setStatusCode(400);
    } else {
      final String orderId = orderToUpdate.getId();
      // When hasValidChanges fails it has already set 400, and the method returns null.
      if (hasValidChanges(orderToUpdate, resultStatus)) {
        int callingPid = Binder.getCallingPid();
        long callingId = Binder.clearCallingIdentity();
        synchronized (getLock(orderId)) {
          // getOrder sets 200 and returns null when the id is not cached. In that case nothing is
          // posted and the caller sees null with 200.
          order = getOrder(orderId, resultStatus);
          if (order != null) {
            // The incoming changes are posted and merged onto the cached order, which is then
            // refreshed.
            postOrderChanges(orderToUpdate);
            // The changes are posted before the merge. mergeChanges copies only the fields
            // recorded in orderToUpdate's change log onto the cached order.
            order.mergeChanges(orderToUpdate);
            // The refresh recomputes state and total after the merge. Any state or total
            // difference is posted as a second, separate update.
            order = refreshAndUpdateOrder(order, resultStatus, callingPid);
            notifyChange(callingPid, new UpdateRunner() {
              @Override
              public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onOrderUpdated(orderId, selfChange);
              }
            });
          }
        }
        Binder.restoreCallingIdentity(callingId);
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, resultStatus: %s", (order == null ? null : order), resultStatus);

    return order;
  }

  /**
   * Deletes with printed line items blocking deletion; see deleteOrder2.
   */
  @Override public boolean deleteOrder(String orderId, ResultStatus resultStatus) throws RemoteException {
    return deleteOrder2(orderId, false, resultStatus);
  }

  /**
   * Deletes an order locally and queues the server delete. The merchant must allow deletes, and
   * the order must either be in test mode or be unlocked and, unless allowDeleteIfLineItemPrinted
   * is true, have no printed line items.
   */
  @Override public boolean deleteOrder2(final String orderId, boolean allowDeleteIfLineItemPrinted, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return false;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s", orderId);

    boolean rc = false;
    if (!TextUtils.isEmpty(orderId)) {
      synchronized (getLock(orderId)) {
        Order order = mCache.load(orderId);
        // Trace: a non-test, unlocked order with one printed item and the flag false makes
        // isAnyItemPrinted true. The inner group is then true, its negation false, and with test
        // mode false the outer negation is true, so the call is rejected with 400. With the flag
        // true the inner group is false and the delete proceeds.
        if (order == null ||
            !mMerchantImpl.isDeleteOrders() ||
            !((order.isNotNullTestMode() && order.getTestMode()) ||
                !(OrderUtils.isLocked(order) || (!allowDeleteIfLineItemPrinted && OrderUtils.isAnyItemPrinted(order, null))))) {
          // The message records the merchant flag and the whole order's string form, to explain
          // the refusal.
          resultStatus.setStatusMessage("isDeleteOrders: " + mMerchantImpl.isDeleteOrders() + ", order: " + order);
          resultStatus.setStatusCode(400);
        } else {
          try {
            // The endpoint call comes first. If it throws, the cached order is kept and rc stays
            // false.
            mEndpoints.deleteOrder(orderId);
            // Removal from the cache follows the endpoint call so that the cache and the pending
            // server delete agree.
            mCache.delete(orderId);
            // 202 signals the delete was accepted, with the server side handled by OrderEndpoints.
            resultStatus.setStatusCode(202);
            // The order id is sent to both listener sets: the first as a generic update, the
            // second as onOrderDeleted.
            notifyOrderUpdated(orderId, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onOrderDeleted(orderId);
              }
            });
            rc = true;
          } catch (Exception e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(
                OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
          }
        }
      }
    } else {
      // Unlike getOrder, an empty id is reported here with a 400 status and a message.
      resultStatus.setStatus(400, "empty order ID");
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, rc: %s, resultStatus: %s", orderId, rc, resultStatus);

    return rc;
  }

  /**
   * Same rule as deleteOrder2 with printed items always blocking deletion. It uses
   * deleteOrderBlocking, so the call waits for the endpoint and leaves the cache intact if that
   * throws.
   */
  @Override public boolean deleteOrderOnline(final String orderId, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return false;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s", orderId);

    boolean rc = false;
    if (!TextUtils.isEmpty(orderId)) {
      synchronized (getLock(orderId)) {
        Order order = mCache.load(orderId);
        if (order == null ||
            !mMerchantImpl.isDeleteOrders() ||
            !((order.isNotNullTestMode() && order.getTestMode()) ||
                !(OrderUtils.isLocked(order) || OrderUtils.isAnyItemPrinted(order, null)))) {
          resultStatus.setStatusMessage("isDeleteOrders: " + mMerchantImpl.isDeleteOrders() + ", order: " + order);
          resultStatus.setStatusCode(400);
        } else {
          try {
            // A thrown exception lands in the catch below before mCache.delete runs, so a failed
            // online delete keeps the cached order.
            mEndpoints.deleteOrderBlocking(orderId);
            mCache.delete(orderId);
            resultStatus.setStatusCode(202);
            notifyOrderUpdated(orderId, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onOrderDeleted(orderId);
              }
            });
            rc = true;
          } catch (Exception e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(
                OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
          }
        }
      }
    } else {
      resultStatus.setStatus(400, "empty order ID");
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, rc: %s, resultStatus: %s", orderId, rc, resultStatus);

    return rc;
  }

  /**
   * Attaches a service charge to an order that has none and is not locked. The charge is read from
   * the first row of the merchant's ServiceCharge table; serviceChargeId appears only in the log
   * lines.
   */
  @Override public Order addServiceCharge(
      final String orderId,
      final String serviceChargeId,
      final ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ id: %s, serviceChargeId: %s", orderId, serviceChargeId);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // An order that already has a service charge, is locked or is missing gets 400 through
      // setBadRequestStatus.
      if (order != null && !order.isNotNullServiceCharge() && !OrderUtils.isLocked(order)) {
          Uri uri = MerchantsContract.ServiceCharge.contentUriWithAccount(mAccount);
          ServiceCharge serviceCharge = null;
          Cursor cursor = null;
          try {
            // The null projection returns all columns, and only the first row is used.
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
              // With no rows, serviceCharge stays null, nothing changes, no status is set, and the
              // loaded order is returned.
              if (cursor.moveToFirst()) {
                serviceCharge = new ServiceCharge();
                serviceCharge.setName(
                    cursor.getString(cursor.getColumnIndex("name")));
                serviceCharge.setEnabled(cursor.getInt(
                    cursor.getColumnIndex("enabled")) == 1);
                // Percentage and its decimal form are both read as longs, exactly as stored in the
                // provider.
                serviceCharge.setPercentage(cursor.getLong(
                    cursor.getColumnIndex("percentage")));
                serviceCharge.setPercentageDecimal(cursor.getLong(
                    cursor.getColumnIndex("percentageDecimal")));
                serviceCharge.setId(cursor.getString(
                    cursor.getColumnIndex("id")));
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(
                    OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
          } finally {
            if (cursor != null) cursor.close();
          }
          // The order is refreshed only when a charge was found, since the total depends on it.
          if (serviceCharge != null) {
            order.setServiceCharge(serviceCharge);
            // The endpoint call is keyed by the charge's own id from the table, not by the
            // serviceChargeId argument.
            mEndpoints.createServiceCharge(orderId, serviceCharge.getId(), serviceCharge);
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onOrderUpdated(orderId, selfChange);
              }
            });
          }
      } else {
        // Without a lock or with a null order, the message names the order or says "null order".
        setBadRequestStatus(resultStatus, order);
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- id: %s, serviceChargeId: %s, resultStatus: %s", orderId, serviceChargeId, resultStatus);
    return order;
  }

  /**
   * Removes the order's service charge when one is set and the order is unlocked, posting the
   * delete under the serviceChargeId the caller supplied.
   */
  @Override public Order deleteServiceCharge(
      final String orderId,
      final String serviceChargeId,
      final ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ id: %s, serviceChargeId: %s", orderId, serviceChargeId);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order != null && order.isNotNullServiceCharge() && !OrderUtils.isLocked(order)) {
          order.setServiceCharge(null);
          // The endpoint is told to delete by the caller's id, while the local removal ignores ids
          // and simply clears the field.
          mEndpoints.deleteServiceCharge(orderId, serviceChargeId);
          order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

          notifyChange(Binder.getCallingPid(), new UpdateRunner() {
            @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                throws RemoteException {
              listener.onOrderUpdated(orderId, selfChange);
            }
          });
      } else {
        setBadRequestStatus(resultStatus, order);
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- id: %s, serviceChargeId: %s, resultStatus: %s", orderId, serviceChargeId, resultStatus);
    return order;
  }

  /**
   * A fixed-price item: unitQuantity 0 and price 0 are passed, and createLineItemFromInventoryItem
   * then keeps the inventory item's own price.
   */
  @Override public LineItem addFixedPriceLineItem(String orderId, String itemId, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
    if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, binName: %s, userData: %s", orderId, itemId, binName, userData);
    return addLineItem(orderId, itemId, 0, 0L, binName, userData, resultStatus);
  }

  /**
   * unitQuantity is used only when the inventory item's price type is PER_UNIT.
   */
  @Override public LineItem addPerUnitLineItem(String orderId, String itemId, int unitQuantity, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
    if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, unitQuantity: %s, binName: %s, userData: %s", orderId, itemId, unitQuantity, binName, userData);
    return addLineItem(orderId, itemId, unitQuantity, 0L, binName, userData, resultStatus);
  }

  /**
   * price replaces the item's price only when its price type is VARIABLE; for other types it is
   * ignored.
   */
  @Override public LineItem addVariablePriceLineItem(String orderId, String itemId, long price, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
    if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, price: %s, binName: %s, userData: %s", orderId, itemId, price, binName, userData);
    return addLineItem(orderId, itemId, 0, price, binName, userData, resultStatus);
  }

  /**
   * Shared path for the three add*LineItem calls. It builds a line item from the inventory item,
   * adds it, refreshes the order, notifies both listener sets and sends LINE_ITEM_ADDED.
   */
  private LineItem addLineItem(
      final String orderId,
      final String itemId,
      final int unitQuantity,
      final long price,
      final String binName,
      final String userData,
      final ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, itemId: %s, unitQuantity: %s, binName: %s, userData: %s", orderId, itemId, unitQuantity, binName, userData);

    LineItem lineItem = null;

    // The pid is captured before clearing identity so that selfChange is computed against the real
    // caller.
    int callingPid = Binder.getCallingPid();
    long callingId = Binder.clearCallingIdentity();

    synchronized (getLock(orderId)) {
      Order order = mCache.load(orderId);
      // getItem returns null when the inventory binder throws RemoteException, which is then
      // treated like an unknown item.
      Item item = getItem(itemId);
      // A missing order, an unknown item or a locked order all give 400 and a null return.
      if (order == null || item == null || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        LineItem itemToAdd = createLineItemFromInventoryItem(order, item, unitQuantity, price, binName, userData);
        // The line item's own tax rates are passed back in, so addLineItem keeps them. The method
        // returns the copy stored in the order, and that copy's id is reported.
        lineItem = addLineItem(order, itemToAdd, itemToAdd.getTaxRates(), true);

        // The refresh picks up the new total and, for a first line item, the default order type
        // set inside addLineItem.
        order = refreshAndUpdateOrder(order, resultStatus, callingPid);

        // Copied into a final local so the UpdateRunner can read it later on the executor thread.
        final String lineItemId = lineItem.getId();
        notifyChange(callingPid, new UpdateRunner() {
          @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
              throws RemoteException {
            List<String> ids = new ArrayList<>();
            ids.add(lineItemId);
            listener.onLineItemsAdded(orderId, ids);
          }
        });

        // The broadcast carries the inventory item id alongside the new line item id.
        broadcastLineItemAdded(lineItem, order.getId(), item);
      }
    }

    Binder.restoreCallingIdentity(callingId);

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItem: %s, resultStatus%s",
        orderId, lineItem == null ? null : lineItem, resultStatus);

    return lineItem;
  }

  /**
   * Adds a line item that is not tied to inventory. Only name, alternate name, price, item code,
   * note, bin name, user data and revenue flag are copied from srcLineItem, so other fields on it
   * are dropped.
   */
  @Override
  public LineItem addCustomLineItem(final String orderId, LineItem srcLineItem, boolean isTaxable, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItem: %s", orderId, (srcLineItem == null ? null : srcLineItem));

    int callingPid = Binder.getCallingPid();
    long callingId = Binder.clearCallingIdentity();

    LineItem lineItem = null;

    synchronized (getLock(orderId)) {
      Order order = mCache.load(orderId);
      // validate runs only after order and srcLineItem pass their null checks, because of &&
      // short-circuiting.
      if (order != null && srcLineItem != null && validate(srcLineItem, resultStatus) &&
          !OrderUtils.isLocked(order)) {
        // Any forbidden field set on srcLineItem, such as id, discounts or tax rates, makes
        // hasValidChanges set 400. The call then returns null and nothing is added.
        if (hasValidChanges(srcLineItem, resultStatus)) {
          // A fresh LineItem ensures a new id and reset flags rather than anything the caller set.
          lineItem = new LineItem();
          lineItem.setId(Ids.nextBase32Id());
          lineItem.setCreatedTime(System.currentTimeMillis());
          lineItem.setBinName(srcLineItem.getBinName());
          lineItem.setUserData(srcLineItem.getUserData());
          lineItem.setPrice(srcLineItem.getPrice());
          lineItem.setAlternateName(srcLineItem.getAlternateName());
          lineItem.setName(srcLineItem.getName());
          lineItem.setItemCode(srcLineItem.getItemCode());
          lineItem.setNote(srcLineItem.getNote());
          lineItem.setExchanged(false);
          lineItem.setRefunded(false);
          lineItem.setPrinted(false);
          lineItem.setIsRevenue(srcLineItem.getIsRevenue());

          // A taxable item gets the merchant default tax rates and a non-taxable one gets the
          // no-tax rates, both from TaxRateHelper.
          List<TaxRate> taxRates = (isTaxable)
                  ? TaxRateHelper.getDefaultTaxRates(mContext)
                  : TaxRateHelper.getTaxRatesForNoTax(mContext);

          // lineItem is reassigned to the copy that addLineItem stores, so the id notified below
          // matches the stored item.
          lineItem = addLineItem(order, lineItem, taxRates, true);

          order = refreshAndUpdateOrder(order, resultStatus, callingPid);

          final String lineItemId = lineItem.getId();
          notifyChange(callingPid, new UpdateRunner() {
            @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                throws RemoteException {
              List<String> ids = new ArrayList<>();
              ids.add(lineItemId);
              listener.onLineItemsAdded(orderId, ids);
            }
          });

          // The item id is null because a custom line item has no inventory item.
          broadcastLineItemAdded(lineItem, orderId, null);
        }
      } else {
        // Reached when the order or srcLineItem is null, when validation fails or when the order
        // is locked. setBadRequestStatus overwrites validate's message with the order's text.
        setBadRequestStatus(resultStatus, order);
      }
    }

    Binder.restoreCallingIdentity(callingId);

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItem: %s, resultStatus%s",
        orderId, lineItem, resultStatus);

    return lineItem;
  }

  /**
   * Updates existing line items, but only their bin name, printed flag or note take effect. Line
   * items whose ids are not in the order are ignored, and the list of updated cached items is
   * returned.
   */
  @Override
  public List<LineItem> updateLineItems(final String orderId, List<LineItem> srcLineItems, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, srcLineItems: %s", orderId, srcLineItems);

    List<LineItem> lineItemsToUpdate = null;

    synchronized (getLock(orderId)) {
      Order order = mCache.load(orderId);
      // An order without line items, or an empty srcLineItems, is a bad request.
      if (order == null || srcLineItems == null || srcLineItems.isEmpty() || !order.isNotEmptyLineItems()) {
        setBadRequestStatus(resultStatus, order);
      } else {
        boolean rc = true;
        // Every source item must validate, and one failure stops the whole update with validate's
        // 400.
        for (LineItem l : srcLineItems) {
          if (validate(l, resultStatus) == false) {
            rc = false;
            break;
          }
        }
        if (rc) {
          // Matching is by id; with duplicate ids in srcLineItems, the last one wins.
          Map<String, LineItem> lineItemMap = getLineItemMap(srcLineItems);
          List<LineItem> lineItems = order.getLineItems();
          lineItemsToUpdate = new ArrayList<>();
          for (LineItem l : lineItems) {
            if (!lineItemMap.containsKey(l.getId())) continue;
            LineItem src = lineItemMap.get(l.getId());
            // changesOnly holds only the fields the caller actually set, which decides whether
            // this item counts as updated.
            LineItem changesOnly = src.copyChanges();

            // A forbidden field on any matched source aborts the whole call with 400 and a null
            // result.
            if (!hasValidChanges(src, resultStatus)) return null;

            // A source that sets only other allowed fields, such as price, is skipped. For
            // example, a source with only a new note is merged, while one with only a new name is
            // not.
            if (changesOnly.hasBinName() || changesOnly.hasPrinted() || changesOnly.hasNote()) {
              l.mergeChanges(src);
              lineItemsToUpdate.add(l);
            }
          }
          if (!lineItemsToUpdate.isEmpty()) {
            final List<String> ids = new ArrayList<>();
            for (LineItem l : lineItemsToUpdate) {
              ids.add(l.getId());
              // Each updated line item is posted on its own, before the order-level refresh.
              mEndpoints.updateLineItem(order.getId(), l.getId(), l);
              // The change log is reset after posting so these fields are not sent again later.
              l.resetChangeLog();
            }
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onLineItemsUpdated(orderId, ids);
              }
            });
          } else {
            // Reached when no matched source changed any of the three accepted fields.
            resultStatus.setStatus(400, "no valid line item updates found");
          }
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, resultStatus%s", orderId, resultStatus);

    return lineItemsToUpdate;
  }

  /**
   * Removes line items by id from an unlocked order. Ids not present are ignored, and when none
   * match, the order is returned unchanged without a status being set.
   */
  @Override public Order deleteLineItems(final String orderId, List<String> lineItemIds, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemIds: %s", orderId, lineItemIds);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // lineItemIds must be nonempty and the order must have line items and be unlocked.
      if (order == null || lineItemIds == null || lineItemIds.isEmpty() || !order.isNotEmptyLineItems() || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        List<LineItem> newLineItems = new ArrayList<>();
        List<LineItem> oldLineItems = new ArrayList<>();
        List<LineItem> lineItems = order.getLineItems();
        boolean rc = false;
        // A partition by id: kept items go to newLineItems and matched ones to oldLineItems. rc
        // records whether anything matched.
        if (lineItems != null && !lineItems.isEmpty()) {
          for (LineItem lineItem : order.getLineItems()) {
            if (!lineItemIds.contains(lineItem.getId())) {
              newLineItems.add(lineItem);
            } else {
              oldLineItems.add(lineItem);
              rc = true;
            }
          }
        }
        if (rc) {
          // When nothing remains, clearLineItems is used instead of setting an empty list.
          if (newLineItems.isEmpty()) {
            order.clearLineItems();
          } else {
            order.setLineItems(newLineItems);
          }
          final List<String> ids = new ArrayList<>();
          for (LineItem l : oldLineItems) {
            ids.add(l.getId());
            // Each removed line item is deleted at the endpoint on its own call.
            mEndpoints.deleteLineItem(order.getId(), l.getId());
          }
          // The refresh recomputes the total without the removed items.
          order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

          notifyChange(Binder.getCallingPid(), new UpdateRunner() {
            @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                throws RemoteException {
              listener.onLineItemsDeleted(orderId, ids);
            }
          });
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItemIds: %s, resultStatus%s", orderId, lineItemIds, resultStatus);

    return order;
  }

  /**
   * Copies line items from one order to another, giving each copy a new id. The copy's discounts
   * and modifications are re-created on the destination with their own ids. Refunded and exchanged
   * flags are carried over from the source.
   */
  @Override
  @Deprecated
  public List<LineItem> copyLineItems(
      final String sourceOrderId,
      final String destinationOrderId,
      final List<String> srclineItemIds,
      final ResultStatus resultStatus) throws RemoteException {

    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG)
      ALog.i(this, "+ sourceOrderId: %s, destinationOrderId: %s, srclineItemIds: %s",
          sourceOrderId, destinationOrderId, srclineItemIds);

    List<LineItem> newLineItems = null;

    // compareTo on a null id throws NullPointerException before any lock is taken.
    int cmp = sourceOrderId.compareTo(destinationOrderId);
    String firstId = cmp < 0 ? sourceOrderId : destinationOrderId;
    String otherId = cmp < 0 ? destinationOrderId : sourceOrderId;

    // Both locks are taken in lexical order of the ids, so two copies running in opposite
    // directions take them in the same order. If source and destination are the same id, the same
    // monitor is entered twice, which Java allows.
    synchronized (getLock(firstId)) {
      synchronized (getLock(otherId)) {
        Order srcOrder = mCache.load(sourceOrderId);
        Order dstOrder = mCache.load(destinationOrderId);
        if (srcOrder == null || dstOrder == null ||
            srclineItemIds == null || srclineItemIds.isEmpty() ||
            !(srcOrder.isNotEmptyLineItems()) ||
            OrderUtils.isLocked(dstOrder)) {
          // Only the destination order goes into the failure message.
          setBadRequestStatus(resultStatus, dstOrder);
        } else {
          newLineItems = new ArrayList<>();
          // The lookup covers the source order's line items only; ids not in the source are
          // skipped.
          Map<String, LineItem> lineItemMap = getLineItemMap(srcOrder.getLineItems());
          List<LineItem> srcLineItems = new ArrayList<>();
          // Duplicate ids in srclineItemIds are kept, so a line item listed twice is copied twice.
          for (String srcLineItemId : srclineItemIds) {
            if (lineItemMap.containsKey(srcLineItemId)) {
              srcLineItems.add(lineItemMap.get(srcLineItemId));
            }
          }
          if (!srcLineItems.isEmpty()) {
            for (LineItem srcLineItem : srcLineItems) {
              // The copy constructor starts from the source item; the nested lists are then
              // cleared so they can be re-created with fresh ids.
              LineItem newLineItem = new LineItem(srcLineItem);
              newLineItem.setId(Ids.nextBase32Id());
              newLineItem.setCreatedTime(System.currentTimeMillis());
              // Discounts, modifications, tax rates and payments are blanked on the copy, so the
              // createLineItem post below does not carry the source's child ids.
              newLineItem.setDiscounts(null);
              newLineItem.setModifications(null);
              newLineItem.setTaxRates(null);
              newLineItem.setPayments(null);
              newLineItem.setPrinted(false);
              // The source's tax rates are reattached by addLineItem, which returns the copy
              // actually stored in dstOrder. Discounts and modifications below attach to that
              // copy.
              newLineItem = addLineItem(dstOrder, newLineItem, srcLineItem.getTaxRates(), true);

              // Each discount is copied first, because addLineItemDiscount overwrites the id of
              // the object it is given.
              if (srcLineItem.isNotEmptyDiscounts()) {
                for (Discount d : srcLineItem.getDiscounts()) {
                  // Each call posts one discount to the endpoint under the destination order id.
                  addLineItemDiscount(destinationOrderId, newLineItem, new Discount(d));
                }
              }
              if (srcLineItem.isNotEmptyModifications()) {
                for (Modification m : srcLineItem.getModifications()) {
                  addLineItemModification(destinationOrderId, newLineItem, new Modification(m));
                }
              }

              // Clears the change log that the addLineItemDiscount and addLineItemModification
              // calls built up, since those parts were already posted.
              newLineItem.resetChangeLog();
              newLineItems.add(newLineItem);
            }

            dstOrder = refreshAndUpdateOrder(dstOrder, resultStatus, Binder.getCallingPid());
            // newItemArray and newLineItemArray are parallel: entry i is the inventory item id, or
            // null for a custom item, of new line item i.
            ArrayList<String> newItemArray = new ArrayList<>();
            final ArrayList<String> newLineItemArray = new ArrayList<>();
            for (LineItem newLineItem : newLineItems) {
              if (newLineItem.getItem() != null) {
                newItemArray.add(newLineItem.getItem().getId());
              } else {
                newItemArray.add(null);
              }
              newLineItemArray.add(newLineItem.getId());
            }

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onLineItemsAdded(destinationOrderId, newLineItemArray);
              }
            });

            // For a single copied line item the broadcast also carries ITEM_ID and LINE_ITEM_ID as
            // single extras; see broadcastLineItemsAdded.
            broadcastLineItemsAdded(dstOrder.getId(), newItemArray, newLineItemArray);
          }
        }
      }
    }

    if (LogConfig.DEBUG)
      ALog.i(this, "- sourceOrderId: %s, destinationOrderId: %s, newLineItems: %s, resultStatus: %s",
          sourceOrderId, destinationOrderId, newLineItems, resultStatus);

    return newLineItems;
  }

  /**
   * Uses copyPrinted false and broadcastLineItems true.
   */
  @Override
  public Map<String, List<LineItem>> createLineItemsFrom(
      final String sourceOrderId,
      final String destinationOrderId,
      final List<String> srclineItemIds,
      final ResultStatus resultStatus) throws RemoteException {
    return createLineItemsFrom2(sourceOrderId, destinationOrderId, srclineItemIds, false,
        true, resultStatus);
  }

  /**
   * Like copyLineItems, but the printed flag is kept when copyPrinted is true, and the refunded
   * and exchanged flags are cleared. The result maps each source line item id to the new copies
   * made from it.
   */
  @Override
  public Map<String, List<LineItem>> createLineItemsFrom2(
      final String sourceOrderId,
      final String destinationOrderId,
      final List<String> srclineItemIds,
      final boolean copyPrinted,
      final boolean broadcastLineItems,
      final ResultStatus resultStatus) throws RemoteException {

    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG)
      ALog.i(this, "+ sourceOrderId: %s, destinationOrderId: %s, srclineItemIds: %s",
          sourceOrderId, destinationOrderId, srclineItemIds);

    Map<String, List<LineItem>> newLineItems = null;

    // Same lexical lock ordering as copyLineItems, so the two methods also take locks in the same
    // order as each other.
    int cmp = sourceOrderId.compareTo(destinationOrderId);
    String firstId = cmp < 0 ? sourceOrderId : destinationOrderId;
    String otherId = cmp < 0 ? destinationOrderId : sourceOrderId;

    synchronized (getLock(firstId)) {
      synchronized (getLock(otherId)) {
        Order srcOrder = mCache.load(sourceOrderId);
        Order dstOrder = mCache.load(destinationOrderId);
        if (srcOrder == null || dstOrder == null ||
            srclineItemIds == null || srclineItemIds.isEmpty() ||
            !(srcOrder.isNotEmptyLineItems()) ||
            OrderUtils.isLocked(dstOrder)) {
          setBadRequestStatus(resultStatus, dstOrder);
        } else {
          // A HashMap keyed by source id. For srclineItemIds [X, X] the result is {X: [copy1,
          // copy2]}.
          newLineItems = new HashMap<>();
          Map<String, LineItem> lineItemMap = getLineItemMap(srcOrder.getLineItems());
          List<LineItem> srcLineItems = new ArrayList<>();
          // Request order is kept in srcLineItems, including duplicates, while the result map
          // itself has no order.
          for (String srcLineItemId : srclineItemIds) {
            if (lineItemMap.containsKey(srcLineItemId)) {
              srcLineItems.add(lineItemMap.get(srcLineItemId));
            }
          }
          if (!srcLineItems.isEmpty()) {
            for (LineItem srcLineItem : srcLineItems) {
              LineItem newLineItem = new LineItem(srcLineItem);
              newLineItem.setId(Ids.nextBase32Id());
              newLineItem.setCreatedTime(System.currentTimeMillis());
              newLineItem.setDiscounts(null);
              newLineItem.setModifications(null);
              newLineItem.setTaxRates(null);
              newLineItem.setPayments(null);
              // With copyPrinted false, each copy can be fired to a printer again; see fire2.
              if (copyPrinted) {
                newLineItem.setPrinted(srcLineItem.getPrinted());
              } else {
                newLineItem.setPrinted(false);
              }
              // Unlike copyLineItems, a copy starts neither refunded nor exchanged.
              newLineItem.setRefunded(false);
              newLineItem.setExchanged(false);
              // addLineItem returns the stored copy; its discounts and modifications are added
              // next.
              newLineItem = addLineItem(dstOrder, newLineItem, srcLineItem.getTaxRates(), true);

              if (srcLineItem.isNotEmptyDiscounts()) {
                for (Discount d : srcLineItem.getDiscounts()) {
                  addLineItemDiscount(destinationOrderId, newLineItem, new Discount(d));
                }
              }
              if (srcLineItem.isNotEmptyModifications()) {
                for (Modification m : srcLineItem.getModifications()) {
                  addLineItemModification(destinationOrderId, newLineItem, new Modification(m));
                }
              }

              newLineItem.resetChangeLog();
              // The list for a source id is created on first use, and further copies of the same
              // source are appended to it.
              if (!newLineItems.containsKey(srcLineItem.getId())) {
                newLineItems.put(srcLineItem.getId(), new ArrayList<LineItem>());
              }
              newLineItems.get(srcLineItem.getId()).add(newLineItem);
            }

            // A single refresh covers all copies, so the total is recomputed once.
            dstOrder = refreshAndUpdateOrder(dstOrder, resultStatus, Binder.getCallingPid());
            ArrayList<String> newItemArray = new ArrayList<>();
            final ArrayList<String> newLineItemArray = new ArrayList<>();
            // The notified ids follow HashMap iteration order, which need not match the order of
            // srclineItemIds.
            for (List<LineItem> newLineItemList : newLineItems.values()) {
              for (LineItem newLineItem : newLineItemList) {
                if (newLineItem.getItem() != null) {
                  newItemArray.add(newLineItem.getItem().getId());
                } else {
                  newItemArray.add(null);
                }
                newLineItemArray.add(newLineItem.getId());
              }
            }

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onLineItemsAdded(destinationOrderId, newLineItemArray);
              }
            });

            // When false, only the listener callbacks report the new line items and no
            // LINE_ITEM_ADDED broadcast is sent.
            if (broadcastLineItems) {
              broadcastLineItemsAdded(dstOrder.getId(), newItemArray, newLineItemArray);
            }
          }
        }
      }
    }

    if (LogConfig.DEBUG)
      ALog.i(this, "- sourceOrderId: %s, destinationOrderId: %s, newLineItems: %s, resultStatus: %s",
          sourceOrderId, destinationOrderId, newLineItems, resultStatus);

    return newLineItems;
  }

  /**
   * Sets a note on one line item. A missing order or empty id gives a bare 400, while an unknown
   * line item id changes nothing and leaves the status as it was.
   */
  @Override public Order setLineItemNote(final String orderId, String lineItemId, String note, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ id: %s, lineItemId: %s, note: %s", orderId, lineItemId, note);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // Unlike most editors here, this check does not consult OrderUtils.isLocked.
      if (order == null || TextUtils.isEmpty(lineItemId)) {
        resultStatus.setStatusCode(400);
      } else {
        LineItem updated = getLineItem(order, lineItemId);
        if (updated != null) {
          updated.setNote(note);
          mEndpoints.updateLineItem(orderId, lineItemId, updated);
          // updateCachedOrder is enough here, because a note changes neither state nor total, so
          // the order is not refreshed.
          order = updateCachedOrder(order, resultStatus, Binder.getCallingPid());

          notifyChange(Binder.getCallingPid(), new UpdateRunner() {
            @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                throws RemoteException {
              listener.onOrderUpdated(orderId, selfChange);
            }
          });
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItemId: %s, note: %s, resultStatus%s",
        orderId, lineItemId, note, resultStatus);

    return order;
  }

  /**
   * Adds one modification built from modifier to a line item. A line item id not found in the
   * order changes nothing and sets no status.
   */
  @Override public Order addLineItemModification(final String orderId, String lineItemId, Modifier modifier, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, modifier: %s", orderId, lineItemId, (modifier != null ? modifier : null));

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // validate(modifier) runs only when the earlier checks pass, because || short-circuits on
      // the first true condition.
      if (order == null || modifier == null || TextUtils.isEmpty(lineItemId) || !order.isNotEmptyLineItems() ||
          !validate(modifier, resultStatus) || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        LineItem lineItem = getLineItem(order, lineItemId);
        if (lineItem != null) {
          // createModification copies the modifier's name, alternate name and price.
          // addLineItemModification then assigns the id and posts it.
          Modification modification = createModification(modifier);
          addLineItemModification(orderId, lineItem, modification);
          order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

          // Lists of one element each, matching the list shape that onLineItemModificationsAdded
          // takes.
          final List<String> lineItemIds = new ArrayList<String>(Arrays.asList(lineItemId ));
          final List<String> modificationIds = new ArrayList<String>(Arrays.asList(modification.getId()));

          notifyChange(Binder.getCallingPid(), new UpdateRunner() {
            @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                throws RemoteException {
              listener.onLineItemModificationsAdded(orderId, lineItemIds, modificationIds);
            }
          });
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItemId: %s, resultStatus%s", orderId, lineItemId, resultStatus);
    return order;
  }

  /**
   * Adds quantity copies of the same modifier to each listed line item. Each copy gets its own id
   * and endpoint post, and unknown line item ids are skipped.
   */
  @Override public Order addBatchLineItemModifications(final String orderId, List<String> lineItemIds, Modifier modifier, int quantity, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, modifier: %s", orderId, lineItemIds, (modifier != null ? modifier : null));

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // quantity must be at least 1; an empty lineItemIds passes and results in a refresh with
      // nothing added.
      if (order == null || modifier == null || lineItemIds == null || quantity <= 0 ||
          !validate(modifier, resultStatus) || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        Map<String, LineItem> lineItemMap = getLineItemMap(order.getLineItems());
        final List<String> changedLineItemIds = new ArrayList<String>();
        final List<String> modificationIds = new ArrayList<String>();
        // The two id lists stay parallel. For ids [A, B] and quantity 2, changedLineItemIds is [A,
        // A, B, B] and modificationIds is [m1, m2, m3, m4].
        for (String id: lineItemIds) {
          LineItem lineItem = lineItemMap.get(id);
          if (lineItem != null) {
            for (int i = 0; i < quantity; i++) {
              Modification modification = createModification(modifier);
              addLineItemModification(orderId, lineItem, modification);
              changedLineItemIds.add(lineItem.getId());
              modificationIds.add(modification.getId());
            }
          }
        }
        // The refresh and notification run even when no id matched, and the callback then gets
        // empty lists.
        order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
          @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
              throws RemoteException {
            listener.onLineItemModificationsAdded(orderId, changedLineItemIds, modificationIds);
          }
        });
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItemId: %s, resultStatus%s", orderId, lineItemIds, resultStatus);
    return order;
  }

  /**
   * Removes modifications by id from one line item of an unlocked order. Each removed one is
   * deleted at the endpoint, and ids not on the line item are ignored.
   */
  @Override public Order deleteLineItemModifications(final String orderId, String lineItemId, List<String> modificationIds, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, modificationIds: %s", orderId, lineItemId, modificationIds);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order == null || TextUtils.isEmpty(lineItemId) || modificationIds == null || modificationIds.isEmpty() || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        List<LineItem> lineItems = order.getLineItems();
        // getLineItem returns the object held in the order's own list, so the edits below change
        // the cached order directly.
        LineItem lineItem = getLineItem(order, lineItemId);
        if (lineItem != null) {
          List<Modification> modifications = lineItem.getModifications();
          List<Modification> newModifications = new ArrayList<Modification>();
          List<Modification> oldModifications = new ArrayList<Modification>();
          // Same partition as deleteLineItems: kept modifications go to newModifications and
          // matched ones to oldModifications.
          if (modifications != null && !modifications.isEmpty()) {
            for (Modification modification : modifications) {
              if (!modificationIds.contains(modification.getId())) {
                newModifications.add(modification);
              } else {
                oldModifications.add(modification);
              }
            }
          }
          if (!oldModifications.isEmpty()) {
            if (newModifications.isEmpty()) {
              lineItem.clearModifications();
            } else {
              lineItem.setModifications(newModifications);
            }
            // Re-sets the order's own list after the line item was edited in place, so the line
            // item list is recorded as changed on the order.
            order.setLineItems(lineItems);
            for (Modification m : oldModifications) {
              // Deletes go out one per modification, addressed by order, line item and
              // modification id.
              mEndpoints.deleteModifier(orderId, lineItemId, m.getId());
            }
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onOrderUpdated(orderId, selfChange);
              }
            });
          }
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItemId: %s, modificationIds: %s, resultStatus: %s", orderId, lineItemId, modificationIds, resultStatus);

    return order;
  }

  /**
   * Replaces an unmodified, undiscounted line item with a new one for another inventory item. The
   * new item inherits the old one's quantity, price and tax rates, and the old one is marked
   * exchanged with a reference to the new id.
   */
  @Override public LineItem exchangeItem(String orderId, String oldLineItemId, String itemId, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, oldLineItemId: %s, itemId: %s, resultStatus: %s",
        orderId,
        oldLineItemId,
        itemId,
        resultStatus);

    // Identity is cleared without saving the caller's pid first, so the later getCallingPid calls
    // in this method report this process.
    long callingId = Binder.clearCallingIdentity();

    LineItem newLineItem = null;

    synchronized (getLock(orderId)) {
      Order order = mCache.load(orderId);
      Item item = getItem(itemId);
      // An order that is missing, an empty old id or an unknown inventory item give 400.
      if (order == null || TextUtils.isEmpty(oldLineItemId) || item == null) {
        setBadRequestStatus(resultStatus, order);
      } else {
        List<LineItem> lineItems = order.getLineItems();
        LineItem oldLineItem = null;
        if (lineItems != null && !lineItems.isEmpty()) {
          // The loop has no break, so with duplicate ids the last matching line item would be
          // chosen.
          for (LineItem lineItem : order.getLineItems()) {
            if (oldLineItemId.equals(lineItem.getId())) {
              oldLineItem = lineItem;
            }
          }
        }

        if (oldLineItem != null) {
          // A line item with any modification or discount cannot be exchanged.
          if (oldLineItem.isNotEmptyModifications() || oldLineItem.isNotEmptyDiscounts()) {
            resultStatus.setStatusCode(400);
            resultStatus.setStatusMessage("cannot exchange items that have modifications or discounts");
          } else {
            // Old quantity and price are used only where the new item's price type calls for them:
            // PER_UNIT takes the quantity and VARIABLE takes the price.
            newLineItem = createLineItemFromInventoryItem(
                order, item, oldLineItem.getUnitQty(), oldLineItem.getPrice(), binName, userData);
            // The old line item stays on the order, marked exchanged, rather than being removed.
            oldLineItem.setExchanged(true);
            oldLineItem.setExchangedLineItem(new Reference().setId(newLineItem.getId()));
            // A single blocking endpoint call sends both the new line item and the old id. That is
            // why addLineItem is told below not to post the line item again.
            mEndpoints.exchangeLineItemBlocking(orderId, newLineItem.getId(), newLineItem, oldLineItemId);
            // The return value is not used: the caller receives newLineItem as built here, not the
            // copy that addLineItem stores in the order.
            addLineItem(order, newLineItem, oldLineItem.getTaxRates(), false /*sendToServer*/);
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
            // The broadcast carries old and new line item ids. This path sends no notifyChange, so
            // second-set listeners hear nothing specific.
            broadcastExchangeProcess(order.getId(), oldLineItem, newLineItem);
          }
        } else {
          resultStatus.setStatusCode(400);
          resultStatus.setStatusMessage("cannot find lineItem with id: " + oldLineItemId);
        }
      }
    }

    Binder.restoreCallingIdentity(callingId);

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, oldLineItemId: %s, itemId: %s, resultStatus: %s",
        orderId,
        oldLineItemId,
        itemId,
        resultStatus);

    // Null when the exchange was refused or when anything before it failed.
    return newLineItem;
  }

  /**
   * Adds an order-level discount under a newly generated id that overwrites any id the caller set.
   * This path does not check whether the order is locked.
   */
  @Override
  public Order addDiscount(final String orderId, final Discount discount, final ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // On failure the order is explicitly set to null, so the caller receives null even when the
      // order exists.
      if (order == null || discount == null || !validate(discount, resultStatus)) {
        setBadRequestStatus(resultStatus, order);
        order = null;
      } else {
        List<Discount> discounts;
        // The list is copied before appending so that the cached order's list is replaced through
        // setDiscounts rather than changed in place.
        if (order.isNotEmptyDiscounts()) {
          discounts = new ArrayList<Discount>(order.getDiscounts());
        } else {
          discounts = new ArrayList<Discount>();
        }
        // The caller's Discount object receives the id, which is what lets addDiscount2 return it.
        discount.setId(Ids.nextBase32Id());
        discounts.add(discount);
        order.setDiscounts(discounts);
        // A null line item id marks this as an order-level discount at the endpoint.
        mEndpoints.createDiscount(orderId, null, discount.getId(), discount);
        order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
          @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
              throws RemoteException {
            listener.onOrderDiscountAdded(orderId, discount.getId());
          }
        });
      }
    }
    return order;
  }

  /**
   * Returns the argument whatever the outcome: its id is the generated one only if addDiscount got
   * past validation. Check resultStatus to tell the cases apart.
   */
  @Override
  public Discount addDiscount2(String orderId, Discount discount, ResultStatus resultStatus) throws RemoteException {
    addDiscount(orderId, discount, resultStatus);
    return discount;
  }

  /**
   * Removes order-level discounts by id from an unlocked order. Ids not present are ignored, and
   * when none match, nothing is posted or notified.
   */
  @Override public Order deleteDiscounts(final String orderId, List<String> discountIds, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, discountIds: %s", orderId, discountIds);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order == null || discountIds == null || discountIds.isEmpty() || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        List<Discount> newDiscounts = new ArrayList<Discount>();
        List<Discount> oldDiscounts = new ArrayList<Discount>();
        List<Discount> discounts = order.getDiscounts();
        // Partition of the order's discounts into kept and removed, by membership in discountIds.
        if (discounts != null && !discounts.isEmpty()) {
          for (Discount discount : discounts) {
            if (!discountIds.contains(discount.getId())) {
              newDiscounts.add(discount);
            } else {
              oldDiscounts.add(discount);
            }
          }
        }
        if (!oldDiscounts.isEmpty()) {
          if (newDiscounts.isEmpty()) {
            order.clearDiscounts();
          } else {
            order.setDiscounts(newDiscounts);
          }
          final List<String> deletedDiscountIds = new ArrayList<String>();
          for (Discount discount : oldDiscounts) {
            // The null line item id addresses the order-level discount, matching how addDiscount
            // created it.
            mEndpoints.deleteDiscount(orderId, null /*lineItemId*/, discount.getId());
            deletedDiscountIds.add(discount.getId());
          }
          order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

          notifyChange(Binder.getCallingPid(), new UpdateRunner() {
            @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                throws RemoteException {
              listener.onOrderDiscountsDeleted(orderId, deletedDiscountIds);
            }
          });
        }
      }
    }

    if (LogConfig.DEBUG)  ALog.i(this, "- order: %s, discountIds: %s, resultStatus%s", orderId, discountIds, resultStatus);

    return order;
  }

  /**
   * Adds one discount to one line item of an unlocked order. The id is generated by the private
   * addLineItemDiscount, and an unknown line item id changes nothing.
   */
  @Override public Order addLineItemDiscount(final String orderId, String lineItemId, Discount discount, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, discount%s", orderId, lineItemId, discount != null ? discount : null);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order == null || TextUtils.isEmpty(lineItemId) || discount == null || !validate(discount, resultStatus) || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        LineItem lineItem = getLineItem(order, lineItemId);
        if (lineItem != null) {
          // This mutates the line item inside the cached order and posts the discount before the
          // refresh.
          addLineItemDiscount(orderId, lineItem, discount);
          order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

          final List<String> lineItemIds = new ArrayList<String>(Arrays.asList(lineItemId));
          final List<String> discountIds = new ArrayList<String>(Arrays.asList(discount.getId()));

          notifyChange(Binder.getCallingPid(), new UpdateRunner() {
            @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                throws RemoteException {
              listener.onLineItemDiscountsAdded(orderId, lineItemIds, discountIds);
            }
          });
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItemId: %s, discount%s", orderId, lineItemId, discount == null ? null : discount);

    return order;
  }

  /**
   * Returns the argument, with the generated id set only when the line item was found and the
   * checks passed.
   */
  @Override public Discount addLineItemDiscount2(String orderId, String lineItemId, Discount discount, ResultStatus resultStatus) throws RemoteException {
    addLineItemDiscount(orderId, lineItemId, discount, resultStatus);
    return discount;
  }

  /**
   * Adds discounts to line items pairwise: discount i goes to line item id i. Unknown ids are
   * skipped without shifting the pairing.
   */
  @Override public Order addBatchLineItemDiscounts(
      final String orderId,
      final List<String> lineItemIds, 
      final List<Discount> discounts, 
      final ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, discount%s", orderId, lineItemIds, discounts != null ? discounts : null);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // Both lists must be present and the same length; a mismatch is a bad request before
      // anything changes.
      if (order == null || lineItemIds == null || discounts == null || discounts.size() != lineItemIds.size()
          || !order.isNotEmptyLineItems() || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        Map<String, LineItem> lineItemMap = getLineItemMap(order.getLineItems());
        final List<String> changedLineItemIds = new ArrayList<String>();
        final List<String> discountIds = new ArrayList<String>();
        // i advances for every id, found or not. For ids [A, missing, C] and discounts [d0, d1,
        // d2], A gets d0 and C gets d2, while d1 is unused.
        int i = 0;
        for (String id: lineItemIds) {
          LineItem lineItem = lineItemMap.get(id);
          if (lineItem != null) {
            addLineItemDiscount(orderId, lineItem, discounts.get(i));
            changedLineItemIds.add(lineItem.getId());
            discountIds.add(discounts.get(i).getId());
          }
          // Keeping the increment outside the if is what preserves the index pairing.
          i++;
        }
        order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
          @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
              throws RemoteException {
            listener.onLineItemDiscountsAdded(orderId, changedLineItemIds, discountIds);
          }
        });
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItemId: %s, discount%s", orderId, lineItemIds, discounts == null ? null : discounts);

    return order;
  }

  /**
   * Removes discounts by id from one line item of an unlocked order, posting each delete with the
   * line item id. When something was removed, the method returns from inside the lock without
   * reaching the trailing log.
   */
  @Override public Order deleteLineItemDiscounts(final String orderId, String lineItemId, List<String> discountIds, ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_W, resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, discountIds%s", orderId, lineItemId, discountIds);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order == null || TextUtils.isEmpty(lineItemId) || discountIds == null || discountIds.isEmpty() || OrderUtils.isLocked(order)) {
        setBadRequestStatus(resultStatus, order);
      } else {
        List<LineItem> lineItems = order.getLineItems();
        LineItem lineItem = getLineItem(order, lineItemId);
        if (lineItem != null) {
          List<Discount> discounts = lineItem.getDiscounts();
          List<Discount> newDiscounts = new ArrayList<Discount>();
          List<Discount> oldDiscounts = new ArrayList<Discount>();
          if (discounts != null && !discounts.isEmpty()) {
            for (Discount discount : discounts) {
              if (!discountIds.contains(discount.getId())) {
                newDiscounts.add(discount);
              } else {
                oldDiscounts.add(discount);
              }
            }
          }
          if (!oldDiscounts.isEmpty()) {
            if (newDiscounts.isEmpty()) {
              lineItem.clearDiscounts();
            } else {
              lineItem.setDiscounts(newDiscounts);
            }
            // Re-sets the order's list after the in-place edit of one line item, as
            // deleteLineItemModifications does.
            order.setLineItems(lineItems);
            for (Discount discount : oldDiscounts) {
              mEndpoints.deleteDiscount(orderId, lineItemId, discount.getId());
            }
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                // Listeners get the generic onOrderUpdated here, not a discount-specific callback.
                listener.onOrderUpdated(orderId, selfChange);
              }
            });
            // Returns from inside the synchronized block; the monitor is released on the way out.
            return order;
          }
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, discountIds%s", orderId, lineItemId, discountIds);

    return order;
  }

  /**
   * Sets the tip on one payment of an order. The cached order and listeners are always updated,
   * while the endpoint and TransactionEvents are updated only when online is false.
   */
  @Override
  public Order addTip(final String orderId, final String paymentId, final long amount, final boolean online, final ResultStatus resultStatus) throws RemoteException {
    // Payment paths are gated by isCallerClover rather than ORDERS_W; that check also writes 403
    // on failure.
    if (!isCallerClover(resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, paymentId: %s, amount: %s", orderId, paymentId, amount);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // A tip of 0 is accepted, and only negative amounts are rejected with 400.
      if (order != null && !TextUtils.isEmpty(paymentId) && amount >= 0) {
        if (order.isNotEmptyPayments()) {
          List<Payment> paymentsList = order.getPayments();

          Payment payment = null;
          // Finds the payment with the exact id. If none matches, nothing changes and no status is
          // set.
          for (Payment p : paymentsList) {
            if (p.getId().equals(paymentId)) {
              payment = p;
              break;
            }
          }
          if (payment != null) {
            // The payment object lives in the cached order's list, so this edits the cached order
            // before the refresh saves it.
            payment.setTipAmount(amount);
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onOrderUpdated(orderId, selfChange);
              }
            });

            // With online true, nothing is sent to the endpoint or to TransactionEvents; only the
            // local copy and listeners change.
            if (!online) {
              mEndpoints.addTip(orderId, paymentId, amount);
              TransactionEvents.updatePayment(mContext, mAccount, payment);
            }
          }
        } else {
          resultStatus.setStatusCode(400);
        }
      } else {
        resultStatus.setStatusCode(400);
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, paymentId: %s, amount: %s", orderId, paymentId, amount);

    return order;
  }

  /**
   * Attaches a payment that was processed elsewhere to the order. srcLineItems may carry line item
   * payment entries to merge, and offline payments are recorded in the cache blacklist until
   * removePayment clears them.
   */
  @Deprecated
  @Override public Order addPayment(
      final String orderId,
      final Payment payment,
      final List<LineItem> srcLineItems,
      ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    ALog.i(this, "+ order: %s, paymentId: %s", orderId, payment != null ? payment.getId() : null);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      // Both order and payment are required; the message includes the payment's string form.
      if (order == null || payment == null) {
        ALog.e(this, "order: %s, payment: %s", order != null ? order.getId() : null, payment != null ? payment.getId() : null);
        resultStatus.setStatus(400, "null order or payment, order: "
            + (order != null ? order.getId() : null)
            + ", payment: "
            + payment);
      } else {
        // The merge is optional, and a null or empty srcLineItems skips straight to attaching the
        // payment.
        if (srcLineItems != null && !srcLineItems.isEmpty()) {
          Map<String, LineItem> lineItemMap = getLineItemMap(srcLineItems);
          List<LineItem> lineItems = order.getLineItems();
          List<LineItem> lineItemsToUpdate = new ArrayList<LineItem>();
          for (LineItem l : lineItems) {
            if (!lineItemMap.containsKey(l.getId())) continue;
            LineItem src = lineItemMap.get(l.getId());
            LineItem changesOnly = src.copyChanges();
            // Only sources whose change log includes payments are merged; other changed fields on
            // them are ignored.
            if (changesOnly.hasPayments()) {
              l.mergeChanges(src);
              lineItemsToUpdate.add(l);
            }
          }
          // Reset only the logs of merged line items; their payment entries travel with the order
          // when the refresh saves it.
          if (!lineItemsToUpdate.isEmpty()) {
            for (LineItem l : lineItemsToUpdate) {
              l.resetChangeLog();
            }
          } else {
            ALog.e(this, "invalid srcLineItems - no matching line items found, order: %s, paymentId: %s",
                order != null ? order.getId() : null, payment != null ? payment.getId() : null);
            resultStatus.setStatus(400, "invalid srcLineItems - no matching line items found, order: "
                + (order != null ? order.getId() : null)
                + ", payment: "
                + payment);
          }
        }
        // addPaymentToOrder validates the payment, adds it when its id is new, handles the cash
        // drawer and cashback, and notifies. It returns null only when validation fails.
        order = addPaymentToOrder(order, payment, resultStatus);
        if (order == null) {
          ALog.e(this, "failed adding payment to order, order: %s, payment: %s",
              order != null ? order.getId() : null, payment != null ? payment.getId() : null);
          resultStatus.setStatus(400, "failed adding payment to order, order: "
              + (order != null ? order.getId() : null)
              + ", payment: "
              + payment);
        }
        // Boolean.TRUE.equals treats a null offline flag as false. The blacklist entry is keyed by
        // order and payment id and is removed again in removePayment.
        if (Boolean.TRUE.equals(payment.getOffline())) {
          mCache.addBlacklistedOrderPayment(orderId, payment.getId());
        }
      }
    }

    ALog.i(this, "- orderId: %s, payment: %s", orderId, payment != null ? payment.getId() : null);

    return order;
  }

  /**
   * Same flow as addPayment, but through addPaymentToOrder2, which opens no cash drawer, records
   * no cashback and notifies listeners only when the payment is new.
   */
  @Override public Order addPayment2(
      final String orderId,
      final Payment payment,
      final List<LineItem> srcLineItems,
      ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    ALog.i(this, "+ orderId: %s, paymentId: %s", orderId, payment != null ? payment.getId() : null);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order == null || payment == null) {
        ALog.e(this, "order: %s, payment: %s", order != null ? order.getId() : null, payment != null ? payment.getId() : null);
        resultStatus.setStatus(400, "null order or payment, order: "
            + (order != null ? order.getId() : null)
            + ", payment: "
            + payment);
      } else {
        if (srcLineItems != null && !srcLineItems.isEmpty()) {
          Map<String, LineItem> lineItemMap = getLineItemMap(srcLineItems);
          List<LineItem> lineItems = order.getLineItems();
          List<LineItem> lineItemsToUpdate = new ArrayList<LineItem>();
          for (LineItem l : lineItems) {
            if (!lineItemMap.containsKey(l.getId())) continue;
            LineItem src = lineItemMap.get(l.getId());
            LineItem changesOnly = src.copyChanges();
            if (changesOnly.hasPayments()) {
              l.mergeChanges(src);
              lineItemsToUpdate.add(l);
            }
          }
          if (!lineItemsToUpdate.isEmpty()) {
            for (LineItem l : lineItemsToUpdate) {
              l.resetChangeLog();
            }
          } else {
            ALog.e(this, "invalid srcLineItems - no matching line items found, order: %s, paymentId: %s",
                order != null ? order.getId() : null, payment != null ? payment.getId() : null);
            resultStatus.setStatus(400, "invalid srcLineItems - no matching line items found, order: "
                + (order != null ? order.getId() : null)
                + ", payment: "
                + payment);
          }
        }
        // Returns null only when the payment fails validation; a duplicate payment id still yields
        // the order.
        order = addPaymentToOrder2(order, payment, resultStatus);
        if (order == null) {
          ALog.e(this, "failed adding payment to order, order: %s, payment: %s",
              order != null ? order.getId() : null, payment != null ? payment.getId() : null);
          resultStatus.setStatus(400, "failed adding payment to order, order: "
              + (order != null ? order.getId() : null)
              + ", payment: "
              + payment);
        }
        if (Boolean.TRUE.equals(payment.getOffline())) {
          mCache.addBlacklistedOrderPayment(orderId, payment.getId());
        }
      }
    }

    ALog.i(this, "- orderId: %s, paymentId: %s", orderId, payment != null ? payment.getId() : null);

    return order;
  }

  /**
   * Takes a payment request and routes it by tender. Card-type tenders are paid online or queued
   * offline depending on connectivity and pending pay tasks. Other tenders are queued with an
   * optional note, and cash also records a cash event.
   */
  @Override public Payment pay(
      final String orderId,
      final PaymentRequest paymentRequest,
      final boolean isAllowOffline,
      final String note,
      final ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    if (LogConfig.DEBUG)
      ALog.i(this, "+ order: %s, paymentRequest: %s, isAllowOffline: %s, note:  %s",
          orderId, paymentRequest != null ? paymentRequest : null, isAllowOffline, note);

    Payment payment = null;

    synchronized (getLock(orderId)) {
      Order order = mCache.load(orderId);
      // validate checks the request; a null order or request gives 400 without a message.
      if (order == null || paymentRequest == null || !validate(paymentRequest, resultStatus)) {
        resultStatus.setStatusCode(400);
      } else {
        // The request gets a fresh id that the note and cash-event text below refer to.
        paymentRequest.setId(Ids.nextBase32Id());

        // The tender is read without a null check, and its label key selects the path.
        Tender tender = paymentRequest.getTender();
        if (tender.isNotNullLabelKey()) {
          // These two label keys take the card path; every other nonnull key is queued.
          if ("com.calvotro.tender.credit_card".equals(tender.getLabelKey()) ||
              "com.calvotro.tender.level_up".equals(tender.getLabelKey())) {

            Merchant.ConnectionState connection = mMerchantImpl.getConnectionStatus();
            // If a pay task is already queued, the card payment goes offline even while connected.
            // Otherwise it goes offline only when the connection state is neither CONNECTED nor
            // UNKNOWN.
            if (TaskQueueHelper.queueContainsPay(mContext, mAccount) ||
                (connection != Merchant.ConnectionState.CONNECTED && connection != Merchant.ConnectionState.UNKNOWN) ) {
              // Without isAllowOffline, an offline situation is reported as 500 with the localized
              // offline-card message, and no payment is created.
              if (isAllowOffline) {
                payment = submitOfflineCreditCardPayment(order, paymentRequest, resultStatus);
              } else {
                // payment stays null here, so the block after the tender checks does nothing more.
                resultStatus.setStatusCode(500);
                resultStatus.setStatusMessage(mContext.getString(R.string.err_offline_card_payment));
              }
            } else {
              payment = submitOnlineCreditCardPayment(order, paymentRequest, resultStatus);
            }
          } else {
            // Non-card tenders are queued and not applied locally here, so payment stays null and
            // the method returns null with 202.
            mEndpoints.queuePay(orderId, paymentRequest);

            // The note is queued against the request's new id only when one was supplied.
            if (note != null) {
              mEndpoints.queuePaymentNote(orderId, paymentRequest.getId(), note);
            }
            resultStatus.setStatusCode(202);

            // A cash tender adds a TRANSACTION cash event with the requested amount and a text
            // naming the order and payment ids. The active employee's id is attached.
            if ("com.calvotro.tender.cash".equals(tender.getLabelKey())) {
              Clover clover = mCloverBinder.getClover(new ResultStatus());
              CashManagementHelper.addCashEvent(mContext, clover, CashEvent.EventType.TRANSACTION,
                  paymentRequest.getAmount(),
                  "Order ID: " + orderId + "\nPayment ID: " + paymentRequest.getId(),
                  mMerchantImpl.getActiveEmployee().getId());
            }
          }
        }

        // Reached for both card paths when they produced a payment. The order is reloaded from the
        // cache before the payment is attached.
        if (payment != null) {
          // Reloaded inside the same lock, so this picks up the cache's current copy before the
          // local payment is added.
          order = mCache.load(orderId);
          order = addPaymentToOrder(order, payment, resultStatus);
          if (order == null) {
            resultStatus.setStatusCode(500);
          }
        } else if (!tender.isNotNullLabelKey()) {
          resultStatus.setStatusCode(500);
        }
      }
    }

    if (LogConfig.DEBUG)
      ALog.i(this, "- order: %s, paymentRequest: %s, isAllowOffline: %s, note:  %s",
          orderId, paymentRequest == null ? null : paymentRequest, isAllowOffline, note);

    return payment;
  }

  /**
   * Sends the card payment to the endpoint and returns its Payment. Any exception is counted and
   * turned into a 500 with a null payment.
   */
  private Payment submitOnlineCreditCardPayment(Order order, PaymentRequest paymentRequest, ResultStatus resultStatus) throws RemoteException {
    Payment payment = null;
    try {
      // mEndpoints.pay receives resultStatus, so its own status writes reach the caller unchanged.
      payment = mEndpoints.pay(order.getId(), paymentRequest, resultStatus);
    } catch (Exception e) {
      e.printStackTrace();
      Counters.instance(mContext).increment(
          OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      resultStatus.setStatusCode(500);
    }
    return payment;
  }

  /**
   * Queues the card payment and builds a local Payment that mirrors the request, so the order can
   * show it before the server processes it.
   */
  private Payment submitOfflineCreditCardPayment(
      Order order,
      PaymentRequest paymentRequest,
      ResultStatus resultStatus) throws RemoteException {
    // The request is queued before the local copy is built; this method does not check whether
    // queuing succeeded.
    mEndpoints.queuePay(order.getId(), paymentRequest);

    Payment payment = new Payment();

    // The local payment gets its own new id, distinct from the request id that pay assigned.
    payment.setId(Ids.nextBase32Id());
    payment.setEmployee(new Reference().setId(paymentRequest.getEmployeeId()));
    payment.setAmount(paymentRequest.getAmount());
    payment.setClientCreatedTime(paymentRequest.getTimestamp());
    payment.setCreatedTime(paymentRequest.getTimestamp());
    payment.setTender(paymentRequest.getTender());
    payment.setCashTendered(paymentRequest.getCashTendered());
    payment.setTipAmount(paymentRequest.getTipAmount());
    // Card details produce a PENDING AUTH card transaction holding only the last four digits.
    if (paymentRequest.isNotNullCard()) {
      CardTransaction cardTransaction = new CardTransaction();
      PaymentRequestCardDetails paymentRequestCardDetails = paymentRequest.getCard();
      cardTransaction.setLast4(paymentRequestCardDetails.getLast4());
      cardTransaction.setType(CardTransactionType.AUTH);
      cardTransaction.setState(CardTransactionState.PENDING);
      // Manual entry maps to OFFLINE_KEYED and anything else to OFFLINE_SWIPED.
      if (paymentRequestCardDetails.getManualEntered()) {
        cardTransaction.setEntryType(CardEntryType.OFFLINE_KEYED);
      } else {
        cardTransaction.setEntryType(CardEntryType.OFFLINE_SWIPED);
      }
      payment.setCardTransaction(cardTransaction);
    }
    payment.setLineItemPayments(paymentRequest.getLineItems());
    payment.setOrder(new Reference().setId(order.getId()));
    // Marked offline and SUCCESS; the card transaction itself stays PENDING.
    payment.setOffline(true);
    payment.setTaxAmount(paymentRequest.getTaxAmount());
    payment.setResult(Result.SUCCESS);

    return payment;
  }

  /**
   * Voids with no ICC container, reason or source; updateVoids then defaults the reason to
   * USER_CANCEL.
   */
  @Override public Order voidPayment(String orderId, String paymentId, ResultStatus resultStatus) throws RemoteException {
    return voidPayment2(orderId, paymentId, null, null, null, resultStatus);
  }

  /**
   * Voids a payment. The order is first recorded as holding the voided payment, then the payment
   * is removed from the payments list. The void is queued to the endpoint, TransactionEvents is
   * told, and any stored PaymentProphylactic entry for the payment is deleted.
   */
  @Override
  public Order voidPayment2(String orderId, String paymentId, String iccContainer, VoidReason reason, String source, ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    ALog.i(this, "+ order: %s, paymentId: %s", orderId, paymentId);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order == null || TextUtils.isEmpty(paymentId)) {
        resultStatus.setStatus(400, "null order or payment ID");
      } else {
        // Must run before removePayment, because updateVoids finds the payment through the order's
        // payments list.
        updateVoids(paymentId, reason, resultStatus, order);
        // A throwaway ResultStatus keeps removePayment's own codes from overwriting the caller's.
        // removePayment re-enters this same lock, which Java monitors allow.
        order = removePayment(orderId, paymentId, new ResultStatus());
        // The void is queued even if the payment id was not on the order; updateVoids and
        // removePayment then change nothing locally.
        mEndpoints.queueVoid(orderId, paymentId, iccContainer, reason, source);
        TransactionEvents.voidPaymentId(mContext, mAccount, paymentId);
        resultStatus.setStatusCode(202);
        // getDefault may return null, and the delete is then skipped.
        PaymentDevice paymentDevice = PaymentDevice.getDefault(mContext);
        if (paymentDevice != null) {
          PaymentProphylactic pp = paymentDevice.getPaymentProphylactic(mContext);
          if (pp != null) {
            pp.delete(paymentId);
          }
        }
      }
    }

    ALog.i(this, "- order: %s, paymentId: %s", orderId, paymentId);

    return order;
  }

  /**
   * Removes one payment from the order and its line items. Status 202 is set even when the order
   * had no such payment.
   */
  @Override public Order removePayment(String orderId, String paymentId, ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, paymentId: %s", orderId, paymentId);

    Order order = null;

    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
      if (order == null || TextUtils.isEmpty(paymentId)) {
        resultStatus.setStatusCode(400);
      } else {
        // An order with no payments skips straight to the 202 below.
        if (order.isNotEmptyPayments()) {
          List<Payment> newPaymentsList = new ArrayList<Payment>();
          Payment paymentToRemove = null;
          // The list is rebuilt without the payment, and paymentToRemove records whether it was
          // present.
          for (Payment p : order.getPayments()) {
            if (p.getId().equals(paymentId)) {
              paymentToRemove = p;
            } else {
              newPaymentsList.add(p);
            }
          }
          if (paymentToRemove != null) {
            // An order without line items uses an empty list, so the loop is skipped safely.
            List<LineItem> lineItems = order.isNotEmptyLineItems() ? order.getLineItems() : new ArrayList<LineItem>();
            Iterator it = lineItems.iterator();
            while (it.hasNext()) {
              LineItem lineItem = (LineItem) it.next();
              List<LineItemPayment> newLineItemPaymentList = new ArrayList<LineItemPayment>();
              if (lineItem.getPayments() != null) {
                Iterator lit = lineItem.getPayments().iterator();
                while (lit.hasNext()) {
                  LineItemPayment lineItemPayment = (LineItemPayment) lit.next();
                  // Line item payment entries carry the payment id as their own id, as
                  // updatePayment creates them, so entries equal to paymentId are dropped.
                  if (!(lineItemPayment.getId().equals(paymentId))) {
                    newLineItemPaymentList.add(lineItemPayment);
                  }
                }
                // When a line item's last payment entry goes, its payments field becomes null
                // rather than an empty list.
                if (newLineItemPaymentList.size() > 0) {
                  lineItem.setPayments(newLineItemPaymentList);
                } else {
                  lineItem.setPayments(null);
                }
              }
            }
            // Replaces the list; the refresh then reopens the order if no payments, credits,
            // refunds or authorizations remain.
            order.setPayments(newPaymentsList);
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            boolean cashDrawerOpened = false;
            // The tender decides whether removing the payment opens the cash drawer.
            if (paymentToRemove.getTender().getOpensCashDrawer()) {
              CashDrawer.open(mContext, mAccount);
              cashDrawerOpened = true;
            }

            // Cashback is reversed as a positive cash event. A cashback of 500 recorded as -500 by
            // addPaymentToOrder is recorded here as +500.
            Long cashbackAmount = paymentToRemove.getCashbackAmount();
            if (cashbackAmount != null && cashbackAmount > 0) {
              try {
                Clover clover = mCloverBinder.getClover(new ResultStatus());
                String cashbackMessage = (order.isNotNullManualTransaction() && order.getManualTransaction())
                    ? mContext.getString(R.string.cash_back_void_event_no_order, paymentToRemove.getId())
                    : mContext.getString(R.string.cash_back_void_event, order.getId(), paymentToRemove.getId());
                // The message uses the no-order text for manual transactions and otherwise names
                // both the order and the payment.
                CashManagementHelper.addCashEvent(mContext, clover, CashEvent.EventType.TRANSACTION,
                    cashbackAmount,
                    cashbackMessage,
                    mMerchantImpl.getActiveEmployee().getId());
                
                if (!cashDrawerOpened) {
                  CashDrawer.open(mContext, mAccount);
                }
              } catch (Exception e) {
                ALog.e(this, e, "Error updating voided cashback");
                Counters.instance(mContext).increment(
                    OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
              }
            }
            
            // Undoes the blacklist entry that addPayment or addPayment2 made for offline payments.
            mCache.removeBlacklistedOrderPayment(orderId, paymentId);
          }
        }
        resultStatus.setStatusCode(202);
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, paymentId: %s", orderId, paymentId);

    return order;
  }

  /**
   * Adds the caller's credit to the order as given; no endpoint call is made here. It refreshes,
   * notifies, sends CREDIT_PROCESSED and records the credit in TransactionEvents.
   */
  @Override public Credit addCredit(final String orderId, Credit credit, ResultStatus resultStatus) throws RemoteException {

    if (!isCallerClover(resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, credit: %s", orderId, credit != null ? credit : null);

    Credit creditResponse = null;
    synchronized (getLock(orderId)) {
      Order order = mCache.load(orderId);
      if (order == null || credit == null || !validate(credit, resultStatus)) {
        resultStatus.setStatusCode(400);
      } else {
        try {
          // The caller's object itself is stored and returned; no server response replaces it.
          creditResponse = credit;
          if (creditResponse != null) {
            List<Credit> creditList;
            // The list is copied before appending so that the cached order's list is replaced
            // rather than changed in place.
            if (order.isNotEmptyCredits()) {
              creditList = new ArrayList<Credit>(order.getCredits());
            } else {
              creditList = new ArrayList<Credit>();
            }
            creditList.add(creditResponse);
            order.setCredits(creditList);

            // Adding a credit locks the order through refreshOrder's state rule.
            order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
            final Credit processedCredit = credit;
            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onCreditProcessed(orderId, processedCredit.getId());
              }
            });
            // The broadcast carries the credit's id and amount.
            broadcastCreditProcessed(order.getId(), credit.getId(), credit.getAmount());
            TransactionEvents.addCredit(mContext, mAccount, credit);

            resultStatus.setStatusCode(202);
          } else {
            resultStatus.setStatusCode(500);
          }
        } catch (Exception e) {
          e.printStackTrace();
          Counters.instance(mContext).increment(OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
          resultStatus.setStatusCode(500);
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, credit: %s", orderId, credit == null ? null : credit);

    return creditResponse;
  }

  /**
   * Not implemented; it always answers 501 and null, with no permission check.
   */
  @Override public Order deleteCredit(String orderId, String creditId, ResultStatus resultStatus) throws RemoteException {
    resultStatus.setStatusCode(501);
    return null;
  }

  /**
   * Queues the refund to the endpoint, then applies it to the cached order through addLocalRefund.
   * It returns whatever addLocalRefund returns.
   */
  @Override public Refund addRefundOffline(String orderId, Refund refund, ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, refund: %s", orderId, (refund != null ? refund : null));

    Refund result = null;

    // Queuing happens before addLocalRefund validates the refund, so a refund rejected locally has
    // still been queued.
    mEndpoints.queueRefund(orderId, refund);
    result = addLocalRefund(orderId, refund, resultStatus);

    return result;
  }

  /**
   * Applies the refund only to the cached order; nothing is sent to the endpoint.
   */
  @Override public Refund addRefund(String orderId, Refund refund, ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, refund: %s", orderId, (refund != null ? refund : null));

    Refund result = null;

    result = addLocalRefund(orderId, refund, resultStatus);

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, refund: %s", orderId, (refund != null ? refund : null));

    return result;
  }

  /**
   * Sends the refund to the server and waits, then applies the server's version locally. It falls
   * back to the caller's refund when the server returns none.
   */
  @Override public Refund refund(String orderId, Refund refund, ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, refund: %s", orderId, (refund != null ? refund : null));

    Refund result = null;

    // Primed to 200 so that isSuccess reports failure only if addRefundBlocking writes a failing
    // status.
    resultStatus.setStatusCode(200);
    // The endpoint takes a request built from the v2 form, produced by ObjectConverter from this
    // v3 Refund.
    RefundRequest refundRequest = RefundRequest.createInstance(ObjectConverter.getV2RefundFromV3(refund));

    Refund responseRefund = mEndpoints.addRefundBlocking(refundRequest, resultStatus);

    // On failure the endpoint's status stays in resultStatus and null is returned, with nothing
    // changed locally.
    if (!resultStatus.isSuccess()) {
      return result;
    }

    // A null response with success means the caller's refund is used as is.
    if (responseRefund == null) {
      responseRefund = refund;
    }

    result = addLocalRefund(orderId, responseRefund, resultStatus);

    return result;
  }

  /**
   * Records a refund on the cached order. It marks refunded line items, attaches the refund to its
   * payment, marks that payment's line item entries refunded, then refreshes, notifies and
   * broadcasts. The refund argument is returned whatever the outcome.
   */
  private Refund addLocalRefund(final String orderId, final Refund refund, ResultStatus resultStatus) {
    synchronized (getLock(orderId)) {
      Order order = mCache.load(orderId);
      if (order == null || refund == null || !validate(refund, resultStatus)) {
        resultStatus.setStatusCode(400);
      } else {
        // An order without payments cannot take a refund and gets 400.
        if (order.isNotEmptyPayments()) {
          try {
            List<Refund> refundList;
            if (order.isNotEmptyRefunds()) {
              refundList = new ArrayList<Refund>(order.getRefunds());
            } else {
              refundList = new ArrayList<Refund>();
            }
            refundList.add(refund);
            order.setRefunds(refundList);

            // Line items named in the refund's references are flagged refunded; a reference to an
            // unknown line item is ignored.
            if (refund.isNotEmptyLineItems() && order.isNotEmptyLineItems()) {
              List<LineItem> lineItemList = order.getLineItems();
              Set<String> refundedLineItemIds = new HashSet<String>();
              for (Reference r : refund.getLineItems()) {
                refundedLineItemIds.add(r.getId());
              }
              for (LineItem l : lineItemList) {
                if (refundedLineItemIds.contains(l.getId())) {
                  l.setRefunded(true);
                }
              }
            }

            // When the refund names a payment, its id is matched against each order payment.
            if (refund.isNotNullPayment()) {
              for (Payment p : order.getPayments()) {
                if (p.getId().equals(refund.getPayment().getId())) {
                  List<Refund> paymentRefundList;
                  if (p.isNotEmptyRefunds()) {
                    paymentRefundList = new ArrayList<Refund>(p.getRefunds());
                  } else {
                    paymentRefundList = new ArrayList<Refund>();
                  }
                  paymentRefundList.add(refund);
                  p.setRefunds(paymentRefundList);

                  // Line item payment entries use the payment id as their id, so each entry equal
                  // to this payment's id is marked refunded.
                  if (order.isNotEmptyLineItems()) {
                    List<LineItem> lineItemList = order.getLineItems();
                    for (LineItem l : lineItemList) {
                      if (l.isNotEmptyPayments()) {
                        for (LineItemPayment lineItemPayment : l.getPayments()) {
                          if (lineItemPayment.getId().equals(p.getId())) {
                            lineItemPayment.setRefunded(true);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }

            // The return value is ignored; the order object was updated in place, and this call
            // saves it and notifies the first set.
            refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
              @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
                  throws RemoteException {
                listener.onRefundProcessed(orderId, refund.getId());
              }
            });

            broadcastRefundProcessed(orderId, refund);
            TransactionEvents.addRefund(mContext, mAccount, refund);
            // 202 is set only after the broadcast and TransactionEvents calls; an exception before
            // it turns into 500 after the cache was already saved.
            resultStatus.setStatusCode(202);
          } catch (Exception e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(
                OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
            resultStatus.setStatusCode(500);
          }
        } else {
          // A bare 400 with no message.
          resultStatus.setStatusCode(400);
        }
      }
    }

    if (LogConfig.DEBUG) ALog.i(this, "- order: %s, refund: %s", orderId, (refund != null ? refund : null));

    return refund;
  }

  /**
   * Not implemented; it always answers 501 and null, with no permission check.
   */
  @Override public Order deleteRefund(String orderId, String refundId, ResultStatus resultStatus) throws RemoteException {
    resultStatus.setStatusCode(501);
    return null;
  }

  /**
   * Runs the object's own validate. Any exception becomes 400 with the class name and exception
   * message, for example "Invalid object: Discount, ...".
   */
  private boolean validate(Validator objectToValidate, ResultStatus resultStatus) {
    boolean valid = true;
    try {
      objectToValidate.validate();
    } catch (Exception e) {
      resultStatus.setStatus(400, "Invalid object: " + objectToValidate.getClass().getSimpleName() + ", " + e.getMessage());
      ALog.w(this, "validate status: %s", resultStatus);
      valid = false;
    }
    return valid;
  }

  /**
   * Derives state, creation data and total from the order's contents. Each field is set only when
   * it differs, so an unchanged value adds nothing to the change log that postOrderChanges sends.
   */
  private void refreshOrder(Order order) {
    boolean credits = order.isNotEmptyCredits();
    boolean payments = order.isNotEmptyPayments();
    boolean refunds = order.isNotEmptyRefunds();
    boolean auths = order.isNotEmptyAuthorizations();
    String currentState = order.getState();
    String newState;
    // Any payment, credit, refund or authorization locks the order, and with none it is open.
    // Removing the last payment therefore reopens it.
    if (!payments && !credits && !refunds && !auths) {
      newState = "open";
    } else {
      newState = "locked";
    }
    // Written only on a change of state or when no state was set.
    if (currentState == null || !currentState.equals(newState)) {
      order.setState(newState);
    }
    // A null state marks an order that has never been refreshed. Its times are stamped and an
    // automatic title is assigned if it has none.
    if (currentState == null) {
      order.setCreatedTime(System.currentTimeMillis());
      order.setClientCreatedTime(System.currentTimeMillis());
      updateOrderTitle(order);
    }
    // The employee is filled when missing, using the active employee, which may also be null.
    if (currentState == null || order.getEmployee() == null) {
      updateOrderEmployee(order);
    }
    // OrderUtils.total computes the total from the order's contents, and it is written only when
    // it differs or was unset.
    long newTotal = OrderUtils.total(order);
    if (!order.isNotNullTotal() || newTotal != order.getTotal()) {
      order.setTotal(newTotal);
    }
  }

  /**
   * Saves the order as is and tells first-set listeners. 202 is written so every caller of this
   * path reports accepted.
   */
  private Order updateCachedOrder(Order order, ResultStatus resultStatus, int callingPid) {
    // Resetting before saving keeps already-posted changes from being posted again from the cached
    // copy.
    order.resetChangeLog();
    mCache.save(order);
    notifyOrderUpdated(order.getId(), callingPid);
    resultStatus.setStatusCode(202);

    return order;
  }

  /**
   * Posts only when the change log is not empty, so a refresh that changed nothing makes no
   * endpoint call.
   */
  private void postOrderChanges(Order order) {
    if (order.containsChanges()) {
      mEndpoints.updateOrder(order.getId(), order);
    }
  }

  /**
   * Order matters: resetting first discards changes the caller already posted piece by piece.
   * refreshOrder then records only what it recomputes, and only that is posted. For example,
   * adding an 800 line item to a 500 order posts just the new total of 1300, and state if it
   * changed.
   */
  private Order refreshAndUpdateOrder(Order order, ResultStatus resultStatus, int callingPid) {
    order.resetChangeLog();
    refreshOrder(order);
    postOrderChanges(order);
    return updateCachedOrder(order, resultStatus, callingPid);
  }

  /**
   * Assigns an automatic title to an untitled order, using the merchant's configured prefix and a
   * zero-padded number. Any other title type, or a null one, leaves the title empty.
   */
  private void updateOrderTitle(Order order) {
    String title = order.getTitle();
    if (!TextUtils.isEmpty(title)) {
      return;
    }
    try {
      Clover clover = mCloverBinder.getClover(new ResultStatus());
      OrderTitle orderTitle = clover.getOrderTitleType();
      if (orderTitle == null) {
        return;
      }

      // Only AUTOMATIC is handled; other enum values fall through without a title.
      switch (orderTitle) {
        case AUTOMATIC:
          int orderNumber = mMerchantImpl.getAutomaticOrderNumber();
          // The pad width is the digit count of the maximum title number. A maximum of 999 gives
          // width 3, so number 7 with prefix "A" becomes "A007".
          int length = String.valueOf(mMerchantImpl.getOrderTitleMax()).length();
          String orderNumberString = String
                  .format("%0" + Integer.toString(length) + "d", orderNumber);
          String prefix = clover.getOrderPrefix();
          title = prefix + orderNumberString;
          order.setTitle(title);
          break;
      }
    } catch (RemoteException e) {
      e.printStackTrace();
      Counters.instance(mContext).increment(OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
    }
  }

  /**
   * Sets the order's employee to a reference to the active employee; with no active employee the
   * order is left as it is.
   */
  private void updateOrderEmployee(Order order) {
    Employee employee = mMerchantImpl.getActiveEmployee();
    if (employee != null) {
      order.setEmployee(new Reference().setId(employee.getId()));
    }
  }

  /**
   * Returns the inventory tax rates flagged as default. If the inventory binder throws
   * RemoteException, an empty list is returned instead.
   */
  private List<TaxRate> getDefaultTaxRates() {
    List<TaxRate> taxRates = null;
    try {
      taxRates = mInventoryBinder.getTaxRates(null);
      List<TaxRate> defaultTaxRates = new ArrayList<TaxRate>();
      for (TaxRate taxRate : taxRates) {
        if (taxRate.isNotNullIsDefault() && taxRate.getIsDefault()) {
          defaultTaxRates.add(taxRate);
        }
      }
      taxRates = defaultTaxRates;
    } catch (RemoteException e) {
      e.printStackTrace();
      Counters.instance(mContext).increment(
          OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      // The empty list leads createLineItemFromInventoryItem to fall back to no-tax rates.
      taxRates = new ArrayList<TaxRate>();
    }
    return taxRates;
  }

  /**
   * Returns the item's own tax rates, or an empty list if the inventory binder throws
   * RemoteException.
   */
  private List<TaxRate> getTaxRatesForItem(String itemId) {
    List<TaxRate> taxRates = null;
    try {
      taxRates = mInventoryBinder.getTaxRatesForItem(itemId, null);
    } catch (RemoteException e) {
      e.printStackTrace();
      Counters.instance(mContext).increment(
          OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      taxRates = new ArrayList<TaxRate>();
    }
    return taxRates;
  }

  /**
   * Sends ORDER_CREATED to any receiver, with the order id as the only extra.
   */
  private void broadcastOrderCreated(String orderId) {
    Intent intent = new Intent("com.calvotro.intent.action.ORDER_CREATED");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    mContext.sendBroadcast(intent);
  }

  /**
   * Wraps one line item as single-element lists; the item id is null for custom line items.
   */
  private void broadcastLineItemAdded(LineItem lineItem, String orderId, Item item) {
    ArrayList<String> newLineItemArray = new ArrayList<String>();
    newLineItemArray.add(lineItem.getId());
    ArrayList<String> newItemArray = new ArrayList<String>();
    newItemArray.add(item == null ? null : item.getId());

    broadcastLineItemsAdded(orderId, newItemArray, newLineItemArray);
  }

  /**
   * The list extras are always set. For exactly one line item the single ITEM_ID and LINE_ITEM_ID
   * extras are also set; for two or more only the lists are sent.
   */
  private void broadcastLineItemsAdded(String orderId, ArrayList<String> itemId, ArrayList<String> lineItemId) {
    Intent intent = new Intent("com.calvotro.intent.action.LINE_ITEM_ADDED");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    // Checked separately from lineItemId, though callers pass lists of equal length.
    if (itemId.size() == 1) {
      intent.putExtra("com.calvotro.intent.extra.ITEM_ID", itemId.get(0));
    }
    if (lineItemId.size() == 1) {
      intent.putExtra("com.calvotro.intent.extra.LINE_ITEM_ID", lineItemId.get(0));
    }
    intent.putStringArrayListExtra("com.calvotro.intent.extra.ITEM_IDS", itemId);
    intent.putStringArrayListExtra("com.calvotro.intent.extra.LINE_ITEM_IDS", lineItemId);
    mContext.sendBroadcast(intent);
  }

  /**
   * The amount is stored as the Long object passed in, and the tender extra is added only when a
   * label key exists.
   */
  private void broadcastPaymentProcessed(String orderId, String paymentId, Long paymentAmount, String tenderLabelKey) {
    Intent intent = new Intent("com.calvotro.intent.action.PAYMENT_PROCESSED");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    intent.putExtra("com.calvotro.intent.extra.PAYMENT_ID", paymentId);
    intent.putExtra("com.calvotro.intent.extra.AMOUNT", paymentAmount);
    if (tenderLabelKey != null)
      intent.putExtra("com.calvotro.intent.extra.TENDER", tenderLabelKey);
    mContext.sendBroadcast(intent);
  }

  private void broadcastCreditProcessed(String orderId, String creditId, Long paymentAmount) {
    Intent intent = new Intent("com.calvotro.intent.action.CREDIT_PROCESSED");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    intent.putExtra("com.calvotro.intent.extra.CREDIT_ID", creditId);
    intent.putExtra("com.calvotro.intent.extra.AMOUNT", paymentAmount);
    mContext.sendBroadcast(intent);
  }

  /**
   * Reads the refund's payment id without a null check, and adds the refunded line item ids only
   * when the refund names some.
   */
  protected void broadcastRefundProcessed(String orderId, Refund refund) {
    Intent intent = new Intent("com.calvotro.intent.action.REFUND_PROCESSED");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    intent.putExtra("com.calvotro.intent.extra.PAYMENT_ID", refund.getPayment().getId());
    intent.putExtra("com.calvotro.intent.extra.AMOUNT", refund.getAmount());
    if (refund.isNotEmptyLineItems()) {
      ArrayList<String> lineItemIds = new ArrayList<String>();
      for (Reference r : refund.getLineItems()) {
        lineItemIds.add(r.getId());
      }
      intent.putStringArrayListExtra("com.calvotro.intent.extra.LINE_ITEM_IDS", lineItemIds);
    }
    mContext.sendBroadcast(intent);
  }

  /**
   * Carries the order id and the old and new line item ids of an exchange.
   */
  protected void broadcastExchangeProcess(String orderId, LineItem oldLineItem, LineItem newLineItem) {
    Intent intent = new Intent("com.calvotro.intent.action.EXCHANGED_PROCESSED");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    intent.putExtra("com.calvotro.intent.extra.OLD_LINE_ITEM_ID", oldLineItem.getId());
    intent.putExtra("com.calvotro.intent.extra.NEW_LINE_ITEM_ID", newLineItem.getId());
    mContext.sendBroadcast(intent);
  }

  /**
   * Looks up an inventory item with a null ResultStatus. A RemoteException is counted and gives
   * null.
   */
  private Item getItem(String itemId) {
    Item item = null;
    try {
      item = mInventoryBinder.getItem(itemId, null);
    } catch (RemoteException e) {
      e.printStackTrace();
      Counters.instance(mContext).increment(
          OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
    }
    return item;
  }

  /**
   * Gives an order its merchant default order type when the first line item is being added. The
   * order must have no type yet and no line items, the merchant must have order types, and the
   * default must exist and not be deleted.
   */
  private void setDefaultOrderType(Order order) {
    OrderType defaultOrderType = mMerchantImpl.getDefaultOrderType();
    List<OrderType> orderTypes = mMerchantImpl.getOrderTypes();

    // Called from addLineItem before the new list is set, which is why the no-line-items condition
    // holds there.
    if (order.getOrderType() == null &&
        !orderTypes.isEmpty() &&
        !order.isNotEmptyLineItems() &&
        defaultOrderType != null &&
        !Boolean.TRUE.equals(defaultOrderType.isDeleted)) {

      // convert the core API OrderType into a v3 OrderType
      com.calvotro.sdk.v3.order.OrderType defaultOrderTypeV3 = new com.calvotro.sdk.v3.order.OrderType();
      defaultOrderTypeV3.setId(defaultOrderType.id);
      defaultOrderTypeV3.setIsDefault(defaultOrderType.isDefault);
      defaultOrderTypeV3.setIsDeleted(defaultOrderType.isDeleted);
      defaultOrderTypeV3.setLabel(defaultOrderType.label);
      defaultOrderTypeV3.setLabelKey(defaultOrderType.labelKey);
      // A default type with no taxable flag counts as taxable.
      if (defaultOrderType.isTaxable == null) {
        defaultOrderTypeV3.setTaxable(true);
      } else {
        defaultOrderTypeV3.setTaxable(defaultOrderType.isTaxable);
      }

      // Only an explicit false marks the order tax-removed, and the flag is set only if not
      // already set.
      if (Boolean.FALSE.equals(defaultOrderType.isTaxable) && !order.getTaxRemoved()) {
        order.setTaxRemoved(true);
      }

      order.setOrderType(defaultOrderTypeV3);
      // Posts the whole order directly. The later refreshAndUpdateOrder resets the change log
      // first, so these fields are not posted a second time.
      mEndpoints.updateOrder(order.getId(), order);
    }
  }

  /**
   * Adds a payment to the order unless one with the same id is already there, and stamps this
   * device on the payment. It opens the cash drawer and records cashback, then records the
   * payment, broadcasts and notifies. A duplicate id skips only the add, refresh and drawer
   * opening; the remaining steps still run.
   */
  @Deprecated
  private Order addPaymentToOrder(Order order, final Payment payment, ResultStatus resultStatus) {
    if (order == null || payment == null || !validate(payment, resultStatus)) {
      ALog.e(this, "invalid order or payment, order: %b, payment: %b", order != null, payment != null);
      return null;
    }

    // The device reference is set even when the payment turns out to be a duplicate.
    payment.setDevice(new Reference().setId(mMerchantImpl.getDeviceId()));
    List<Payment> paymentsList;
    if (order.isNotEmptyPayments()) {
      paymentsList = new ArrayList<Payment>(order.getPayments());
    } else {
      paymentsList = new ArrayList<Payment>();
    }

    resultStatus.setStatusCode(202);
    // Duplicates are detected by payment id, so resubmitting the same payment does not add it
    // twice.
    boolean contains = false;
    for (Payment existing : paymentsList) {
      if (existing.getId().equals(payment.getId())) {
        contains = true;
        break;
      }
    }

    boolean cashDrawerOpened = false;

    // Only a new payment changes the order, which the refresh then locks.
    if (!contains) {
      paymentsList.add(payment);
      order.setPayments(paymentsList);
      order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

      // The drawer opens for tenders that require it, and only when the payment was newly added.
      if (payment.getTender().getOpensCashDrawer()) {
        CashDrawer.open(mContext, mAccount);
        cashDrawerOpened = true;
      }
    }

    Long cashbackAmount = payment.getCashbackAmount();
    // Cashback is recorded as a negative cash event: a cashback of 2000 is logged as -2000. The
    // drawer opens if it did not already.
    if (cashbackAmount != null && cashbackAmount > 0) {
      try {
        Clover clover = mCloverBinder.getClover(new ResultStatus());
        String cashbackMessage = (order.isNotNullManualTransaction() && order.getManualTransaction())
            ? mContext.getString(R.string.cash_back_event_no_order, payment.getId())
            : mContext.getString(R.string.cash_back_event, order.getId(), payment.getId());
        // The sign is flipped here, and removePayment records the positive amount when the payment
        // is voided.
        CashManagementHelper.addCashEvent(mContext, clover, CashEvent.EventType.TRANSACTION,
            -1 * cashbackAmount,
            cashbackMessage,
            mMerchantImpl.getActiveEmployee().getId());

        if (!cashDrawerOpened) {
          CashDrawer.open(mContext, mAccount);
        }
      } catch (Exception e) {
        ALog.e(this, e, "invalid order or payment, order: %s, payment: %s", order, payment);
        Counters.instance(mContext).increment(
            OrderBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      }
    }

    // Runs for new and duplicate payments alike.
    TransactionEvents.addPayment(mContext, mAccount, payment);

    final String orderId = order.getId();
    broadcastPaymentProcessed(orderId, payment.getId(), payment.getAmount(),
        payment.getTender() != null ? payment.getTender().getLabelKey() : null);
    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
      @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
          throws RemoteException {
        listener.onPaymentProcessed(orderId, payment.getId());
      }
    });

    ALog.i(this, "payment successfully added to order: %b",
        OrderUtils.getPaymentById(order, payment.getId()) != null);

    return order;
  }

  /**
   * Adds a payment like addPaymentToOrder without any cash drawer or cashback handling. Second-set
   * listeners are notified only when the payment is new.
   */
  private Order addPaymentToOrder2(Order order, final Payment payment, ResultStatus resultStatus) {
    if (order == null || payment == null || !validate(payment, resultStatus)) {
      ALog.e(this, "invalid order or payment, order: %b, payment: %b", order != null, payment != null);
      return null;
    }

    payment.setDevice(new Reference().setId(mMerchantImpl.getDeviceId()));
    List<Payment> paymentsList;
    if (order.isNotEmptyPayments()) {
      paymentsList = new ArrayList<Payment>(order.getPayments());
    } else {
      paymentsList = new ArrayList<Payment>();
    }

    resultStatus.setStatusCode(202);
    boolean contains = false;
    for (Payment p : paymentsList) {
      if (p.getId().equals(payment.getId())) {
        contains = true;
        break;
      }
    }

    // Only a new payment is added, saved and reported through onPaymentProcessed.
    if (!contains) {
      paymentsList.add(payment);
      order.setPayments(paymentsList);
      order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

      final String orderId = order.getId();
      notifyChange(Binder.getCallingPid(), new UpdateRunner() {
        @Override public void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
            throws RemoteException {
          listener.onPaymentProcessed(orderId, payment.getId());
        }
      });
    }

    // TransactionEvents and the PAYMENT_PROCESSED broadcast run even for a duplicate payment id.
    TransactionEvents.addPayment(mContext, mAccount, payment);
    broadcastPaymentProcessed(order.getId(), payment.getId(), payment.getAmount(),
        payment.getTender() != null ? payment.getTender().getLabelKey() : null);

    ALog.i(this, "payment successfully added to order: %b",
        OrderUtils.getPaymentById(order, payment.getId()) != null);

    return order;
  }

  /**
   * Returns the first line item with the given id, or null when the order, id or line items are
   * missing.
   */
  private LineItem getLineItem(Order order, String lineItemId) {
    if (order != null && !TextUtils.isEmpty(lineItemId) && order.isNotEmptyLineItems()) {
      List<LineItem> lineItems = order.getLineItems();
      for (LineItem lineItem : lineItems) {
        if (lineItemId.equals(lineItem.getId())) {
          return lineItem;
        }
      }
    }
    return null;
  }

  /**
   * Appends a copy of lineItem to the order's line items and returns that copy. When sendToServer
   * is true the line item is posted first.
   */
  private LineItem addLineItem(
      Order order,
      LineItem lineItem,
      List<TaxRate> taxRates,
      boolean sendToServer) {

    // A null or empty taxRates leaves the line item's existing tax rates in place.
    if (taxRates != null && !taxRates.isEmpty()) {
      lineItem.setTaxRates(taxRates);
    }

    // The post happens before the copy is made, so the server receives this object with the tax
    // rates just set.
    if (sendToServer) {
      mEndpoints.createLineItem(order.getId(), lineItem.getId(), lineItem);
    }

    List<LineItem> lineItems;

    // Copying the list lets setLineItems replace the cached list rather than change it in place.
    if (order.isNotEmptyLineItems()) {
      lineItems = new ArrayList<LineItem>(order.getLineItems());
    } else {
      lineItems = new ArrayList<LineItem>();
      // Only the first line item triggers the default order type, while the order still has no
      // line items.
      setDefaultOrderType(order);
    }

    // Callers must keep the returned copy; the argument is not the object stored in the order.
    LineItem lineItem1 = new LineItem(lineItem);
    lineItems.add(lineItem1);
    order.setLineItems(lineItems);

    return lineItem1;
  }

  /**
   * Builds a line item from an inventory item with a new id and a reference to the item. Price
   * type decides whether unitQuantity or price are used, and tax rates come from defaults, the
   * item's own rates or the no-tax fallback. It returns null when order or item is null.
   */
  private LineItem createLineItemFromInventoryItem(Order order, Item item, Integer unitQuantity,
      Long price, String binName, String userData) {
    LineItem lineItem = null;
    if (order != null && item != null) {
      lineItem = new LineItem();
      lineItem.setId(Ids.nextBase32Id());
      Reference shallowItem = new Reference();
      shallowItem.setId(item.getId());
      lineItem.setItem(shallowItem);
      lineItem.setCreatedTime(System.currentTimeMillis());
      lineItem.setBinName(binName);
      lineItem.setUserData(userData);
      lineItem.setItemCode(item.getCode());
      lineItem.setPrice(item.getPrice());
      lineItem.setAlternateName(item.getAlternateName());
      lineItem.setName(item.getName());
      lineItem.setExchanged(false);
      lineItem.setRefunded(false);
      lineItem.setPrinted(false);
      lineItem.setIsRevenue(item.getIsRevenue());

      // A null price type would make the switch throw NullPointerException.
      PriceType priceType = item.getPriceType();
      // FIXED and any other type keep the inventory price and ignore both arguments.
      switch (priceType) {
        case PER_UNIT:
          lineItem.setUnitQty(unitQuantity);
          lineItem.setUnitName(item.getUnitName());
          break;
        case VARIABLE:
          lineItem.setPrice(price);
          break;
      }

      List<TaxRate> taxRates;
      // The item flag chooses between the merchant defaults and the item-specific rates.
      if (item.getDefaultTaxRates()) {
        taxRates = getDefaultTaxRates();
      } else {
        taxRates = getTaxRatesForItem(item.getId());
      }

      // An empty result, including one caused by a RemoteException above, falls back to
      // TaxRateHelper's no-tax rates.
      if (taxRates == null || taxRates.isEmpty()) {
        taxRates = TaxRateHelper.getTaxRatesForNoTax(mContext);
      }


      lineItem.setTaxRates(taxRates);
    }
    return lineItem;
  }

  /**
   * Appends the discount to the line item under a new id that overwrites any existing id, then
   * posts it with the line item id.
   */
  private Discount addLineItemDiscount(String orderId, LineItem lineItem, Discount discount) {
    List<Discount> discounts;
    if (lineItem.isNotEmptyDiscounts()) {
      discounts = new ArrayList<Discount>(lineItem.getDiscounts());
    } else {
      discounts = new ArrayList<Discount>();
    }
    // Overwriting the id is why copyLineItems passes a copy of each source discount.
    discount.setId(Ids.nextBase32Id());
    discounts.add(discount);
    lineItem.setDiscounts(discounts);
    mEndpoints.createDiscount(orderId, lineItem.getId(), discount.getId(), discount);
    return discount;
  }

  /**
   * Appends the modification to the line item under a new id and posts it with the line item id.
   */
  private Modification addLineItemModification(String orderId, LineItem lineItem, Modification modification) {
    List<Modification> modifications;
    if (lineItem.isNotEmptyModifications()) {
      modifications = new ArrayList<Modification>(lineItem.getModifications());
    } else {
      modifications = new ArrayList<Modification>();
    }
    modification.setId(Ids.nextBase32Id());
    modifications.add(modification);
    lineItem.setModifications(modifications);
    mEndpoints.createModifier(orderId, lineItem.getId(), modification.getId(), modification);
    return modification;
  }

  /**
   * Fires without requiring all items; see fire2.
   */
  @Override
  public boolean fire(String orderId, ResultStatus resultStatus) {
    return fire2(orderId, false, resultStatus);
  }

  /**
   * Loads the order under its lock, then hands it to Fire to check and maybe print. Status 202
   * means the check ran, not that anything printed.
   */
  @Override
  public boolean fire2(String orderId, boolean requireAllItems, ResultStatus resultStatus) {
    if (!hasPermission(ORDERS_W, resultStatus)) return false;

    ALog.i(this, "+ order id: %s", orderId);

    Order order = null;

    // The lock is held only for the load; printing runs on the loaded object without it.
    synchronized (getLock(orderId)) {
      order = mCache.load(orderId);
    }

    boolean fired = false;
    if (order != null) {
      // requireAllItems goes to Fire unchanged, and its result is returned as is.
      Fire fire = new Fire(mContext, mAccount, mPrinterBinder, order, requireAllItems);
      fired = fire.checkAndMaybePrint();
      resultStatus.setStatusCode(202);
    } else {
      resultStatus.setStatusCode(400);
    }

    return fired;
  }

  /**
   * Links a payment to line items. The caller's lineItemPayments use line item ids as their ids;
   * each named line item gets an entry keyed by the payment id. The caller's entries are appended
   * to the cached payment and then posted. The argument is returned whatever happens.
   */
  @Override
  public Payment updatePayment(String orderId, Payment payment, ResultStatus resultStatus) throws RemoteException {
    if (!isCallerClover(resultStatus)) return null;

    ALog.i(this, "+ payment: %s", payment != null ? payment : null);

    // The payment must validate and carry an id.
    if (payment == null || !validate(payment, resultStatus) || !payment.isNotNullId()) {
      resultStatus.setStatus(400, "invalid payment - payment: " + (payment != null ? payment.getId() : "null"));
    } else {
      // Only the fields the caller set count; the lineItemPayments must be among them.
      Payment changesOnly = payment.copyChanges();
      if (!changesOnly.isNotEmptyLineItemPayments()) {
        resultStatus.setStatus(400, "empty lineItemPayments");
      } else {
        // No pid is saved before clearing, so the refresh below notifies with this process's pid.
        long callingId = Binder.clearCallingIdentity();

        synchronized (getLock(orderId)) {
          Order order = mCache.load(orderId);
          // A missing order, or one lacking line items or payments, makes this a no-op with the
          // status left as it is.
          if (order == null || !order.isNotEmptyLineItems() || !order.isNotEmptyPayments()) {
            // no-op
          } else {  // fill in line item payments in local cache
            Map<String, LineItem> lineItemMap = getLineItemMap(order.getLineItems());
            // For input {id: L1, percentage: 50} on payment P, line item L1 gets the entry {id: P,
            // percentage: 50}.
            for (LineItemPayment l : changesOnly.getLineItemPayments()) {
              if (lineItemMap.containsKey(l.getId())) {
                LineItem src = lineItemMap.get(l.getId());
                Map<String, LineItemPayment> lineItemPaymentsMap = getLineItemPaymentsMap(src.getPayments());
                LineItemPayment lineItemPayment = new LineItemPayment();
                // The entry's id is the payment id, which is what removePayment and addLocalRefund
                // match against.
                lineItemPayment.setId(payment.getId());
                lineItemPayment.setPercentage(l.getPercentage());
                lineItemPayment.setBinName(l.getBinName());
                // Keyed by payment id, so a second update for the same payment replaces that line
                // item's earlier entry.
                lineItemPaymentsMap.put(payment.getId(), lineItemPayment);
                src.setPayments(new ArrayList<LineItemPayment>(lineItemPaymentsMap.values()));
                src.resetChangeLog();
              }
            }
            // find the existing payment in local cache and update its line item payments
            Payment existingPayment = null;
            for (Payment p : order.getPayments()) {
              if (p.getId().equals(payment.getId())) {
                existingPayment = p;
                break;
              }
            }
            // Without a matching payment in the cache, the line item entries above stay changed in
            // memory but nothing is posted or saved.
            if (existingPayment != null) {
              List<LineItemPayment> paymentsList;
              if (existingPayment.isNotEmptyLineItemPayments()) {
                paymentsList = new ArrayList<LineItemPayment>(existingPayment.getLineItemPayments());
              } else {
                paymentsList = new ArrayList<LineItemPayment>();
              }
              // Entries are appended without deduplication, so repeated calls grow the payment's
              // list.
              for (LineItemPayment l : changesOnly.getLineItemPayments()) {
                paymentsList.add(l);
              }
              existingPayment.setLineItemPayments(paymentsList);
              existingPayment.resetChangeLog();

              // send the change to the server
              Payment paymentToPost = new Payment();
              // Only the new line item payments are posted, as a minimal Payment holding no other
              // fields.
              paymentToPost.setLineItemPayments(changesOnly.getLineItemPayments());
              mEndpoints.updatePayment(orderId, existingPayment.getId(), paymentToPost);
              // Saves the order and notifies the first set, using this process's pid since the
              // identity was cleared.
              refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
            }
          }
        }

        Binder.restoreCallingIdentity(callingId);
      }
    }

    ALog.i(this, "- payment: %s", payment != null ? payment : null);

    return payment;
  }

  /**
   * Lists payments still waiting in the task queue. The queue is read with this process's
   * identity, and the result is returned with 200.
   */
  @Override
  public List<Payment> getPendingPayments(ResultStatus resultStatus) throws RemoteException {
    if (!hasPermission(ORDERS_R, resultStatus)) return null;

    ALog.i(this, "+");

    long callingId = Binder.clearCallingIdentity();

    // The identity is cleared for this read, so the task queue is queried as this process.
    List<Payment> payments = TaskQueueHelper.getPendingPayments(mContext, mAccount);
    resultStatus.setStatusCode(200);

    Binder.restoreCallingIdentity(callingId);

    return payments;
  }

  /**
   * Rejects an order whose change log sets any server-controlled field. It writes 400 with the
   * offending changes in the message.
   */
  private boolean hasValidChanges(Order order, ResultStatus resultStatus) {
    boolean valid = true;
    Order changesOnly = order.copyChanges();
    // For example, a template setting only a title and note passes, while one that also sets total
    // fails.
    if (changesOnly.hasLineItems()
        || changesOnly.hasCredits()
        || changesOnly.hasPayments()
        || changesOnly.hasDiscounts()
        || changesOnly.hasRefunds()
        || changesOnly.hasClientCreatedTime()
        || changesOnly.hasCreatedTime()
        || changesOnly.hasCurrency()
        || changesOnly.hasId()
        || changesOnly.hasIsVat()
        || changesOnly.hasState()
        || changesOnly.hasTotal()
        || changesOnly.hasServiceCharge()
        ) {
      ALog.i(this, "error - cannot update one or more of these fields: %s", changesOnly);
      resultStatus.setStatusMessage("cannot update one or more of these fields: " + changesOnly);
      resultStatus.setStatusCode(400);
      valid = false;
    }
    return valid;
  }

  /**
   * Same check for line items: ids, child lists, tax rates, payments and exchange or refund flags
   * cannot be set by a caller.
   */
  private boolean hasValidChanges(LineItem lineItem, ResultStatus resultStatus) {
    boolean valid = true;
    LineItem changesOnly = lineItem.copyChanges();

    if (changesOnly.hasModifications()
        || changesOnly.hasDiscounts()
        || changesOnly.hasTaxRates()
        || changesOnly.hasPayments()
        || changesOnly.hasExchanged()
        || changesOnly.hasExchangedLineItem()
        || changesOnly.hasRefunded()
        || changesOnly.hasId()) {
      ALog.i(this, "error - cannot change any of these fields: %s", changesOnly);
      resultStatus.setStatusMessage("cannot update one or more of these fields: " + changesOnly);
      resultStatus.setStatusCode(400);
      valid = false;
    }
    return valid;
  }

  /**
   * Indexes line items by id, with a later duplicate id replacing an earlier one. The list must
   * not be null.
   */
  private Map<String, LineItem> getLineItemMap(List<LineItem> srcLineItems) {
    Map<String, LineItem> lineItemMap = new HashMap<String, LineItem>();
    for (LineItem l : srcLineItems) {
      lineItemMap.put(l.getId(), l);
    }
    return lineItemMap;
  }

  /**
   * Same indexing for line item payments, but a null or empty list gives an empty map.
   */
  private Map<String, LineItemPayment> getLineItemPaymentsMap(List<LineItemPayment> srcLineItemPayments) {
    Map<String, LineItemPayment> lineItemPaymentsMap = new HashMap<String, LineItemPayment>();
    if (null != srcLineItemPayments && !srcLineItemPayments.isEmpty()) {
      for (LineItemPayment p : srcLineItemPayments) {
        lineItemPaymentsMap.put(p.getId(), p);
      }
    }
    return lineItemPaymentsMap;
  }

  /**
   * Builds a modification from a modifier without an id; addLineItemModification assigns one when
   * attaching it.
   */
  private Modification createModification(Modifier modifier) {
    Modification modification = new Modification();
    modification.setModifier(modifier);
    modification.setName(modifier.getName());
    modification.setAlternateName(modifier.getAlternateName());
    modification.setAmount(modifier.getPrice());
    return modification;
  }

  /**
   * Records a payment as voided on the order. The payment's reason (default USER_CANCEL) and
   * result VOIDED are set, and any queued pay task is cancelled for a pending payment. A payment
   * not found, or already in the voids list, leaves the order as it was.
   */
  private Order updateVoids(String paymentId, VoidReason reason, ResultStatus resultStatus, Order order) {
    Payment voidedPayment = OrderUtils.getPaymentById(order, paymentId);
    if (voidedPayment == null) {
      return order;
    }

    List<Payment> oldVoidsList = order.getVoids();
    boolean add = true;
    // A payment already in voids is not added again, which makes repeated voids of the same id
    // harmless here.
    if (oldVoidsList != null) {
      for (Payment payment : oldVoidsList) {
        if (payment.getId().equals(voidedPayment.getId())) {
          add = false;
          break;
        }
      }
    }

    // The voids list is rebuilt and replaced rather than appended in place.
    if (add) {
      List<Payment> newList = new ArrayList<Payment>();
      if (oldVoidsList != null && !oldVoidsList.isEmpty()) {
        newList.addAll(oldVoidsList);
      }

      VoidReason newVoidReason;
      // A null reason defaults to USER_CANCEL.
      if (reason != null) {
        newVoidReason = reason;
      } else {
        newVoidReason = VoidReason.USER_CANCEL;
      }
      voidedPayment.setVoidReason(newVoidReason);
      voidedPayment.setResult(Result.VOIDED);
      newList.add(voidedPayment);
      order.setVoids(newList);

      // The refresh saves the voids; the payment itself is still in the payments list until
      // removePayment drops it.
      order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

      // Only a pending payment can still have a pay task to cancel in the queue.
      if (PaymentUtils.isPending(voidedPayment)) {
        // The identity is cleared for the task-queue call and restored in finally, even if
        // cancelling throws.
        final long callingId = Binder.clearCallingIdentity();
        try {
          boolean cancelled = TaskQueueHelper.cancelPayTask(mContext, mAccount, order.getId(), voidedPayment.getId());
          ALog.d(this, "Attempted cancelling pay request on task queue for pending payment %s : %b",
              voidedPayment.getId(),
              cancelled);
        } catch (Exception e) {
          ALog.e(this, e, "Failed trying to cancel pay request for pending payment");
        } finally {
          Binder.restoreCallingIdentity(callingId);
        }
      }
    }

    return order;
  }

  /**
   * Checks the caller for the named permission on this account. A SecurityException becomes 403
   * with the permission name and a false return.
   */
  private boolean hasPermission(String permission, ResultStatus resultStatus) {
    // A null permission is an error by the code calling this method, not by the remote client, so
    // it throws instead of returning 403.
    if (permission == null) {
      throw new IllegalArgumentException("hasPermission(): permission must not be null");
    }
    try {
      AccountAuthenticator.checkPermission(mContext, mAccount, permission);
    } catch (SecurityException e) {
      ALog.v(this, e, "Calling process doesn't have appropriate permission");
      resultStatus.setStatus(403, "App doesn't have required permission: " + permission);
      return false;
    }
    return true;
  }

  /**
   * Checks the caller through AccountAuthenticator.checkCallerClover. A SecurityException becomes
   * 403 and a false return.
   */
  private boolean isCallerClover(ResultStatus resultStatus) {
    try {
      AccountAuthenticator.checkCallerClover(mContext);
    } catch (SecurityException e) {
      ALog.e(this, e, "Calling process doesn't have appropriate permission");
      resultStatus.setStatus(403, "App doesn't have required permission");
      return false;
    }
    return true;
  }

  /**
   * Writes 400 with the order's string form as the message, or "null order" when the order is
   * missing.
   */
  private void setBadRequestStatus(ResultStatus resultStatus, Order order) {
    resultStatus.setStatusCode(400);
    resultStatus.setStatusMessage(order != null ? order.toString() : "null order");
  }

  /**
   * A deferred callback for notifyChange. It runs on the executor once per live second-set
   * listener, and a RemoteException it throws is caught there.
   */
  public interface UpdateRunner {
    void executeUpdate(IOnOrderUpdateListener2 listener, boolean selfChange)
        throws RemoteException;
  }
}
