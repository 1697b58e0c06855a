/*
 * Serves order reads and edits for one account to binder callers. The usual path of a mutating
 * call is: check the caller (hasPermission for ORDERS_R or ORDERS_W, or isCallerClover for payment
 * work), take the order's lock from the application lock pool, load the order from OrderCache,
 * edit it in memory, post the matching change through OrderEndpoints, then call
 * refreshAndUpdateOrder to recompute state, total, title and employee, save to the cache and
 * notify listeners. Two listener families exist: IOnOrderUpdateListener gets a bare "order
 * updated" callback through notifyOrderUpdated, and IOnOrderUpdateListener2 gets typed events
 * through notifyChange with an UpdateRunner. Each listener's binder pid is recorded so a callback
 * can tell whether the change came from the listener's own process. A content observer on a worker
 * HandlerThread drops cached orders that change remotely. Outcomes go back in the caller's
 * ResultStatus as HTTP-style status codes.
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
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvotro.SignatureValidator;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.CashEvent;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.paymentprophylactic.PaymentProphylactic;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.cashmanagement.CashManagementHelper;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.common2.orders.v3.ObjectConverter;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.orders.v3.TaxRateHelper;
import com.calvotro.common2.payments.PaymentDevice;
import com.calvotro.common2.payments.PaymentUtils;
import com.calvotro.common2.payments.TransactionEvents;
import com.calvotro.core.SettingName;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.refunds.requests.RefundRequest;
import com.calvotro.engine.BinderUtils;
import com.calvotro.engine.EngineApplication;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.NotifyExecutor;
import com.calvotro.engine.R;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.CustomerPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.clover.CloverBinder;
import com.calvotro.engine.inventory.v3.V3InventoryBinder;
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
import com.calvotro.sdk.v3.employees.Roles;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.merchant.FeatureFlagName;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;
import com.calvotro.sdk.v3.order.ClientEventType;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener2;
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
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.LineItemPayment;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;
import com.calvotro.sdk.v3.payments.TransactionInfo;
import com.calvotro.sdk.v3.payments.TxFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Process-wide singleton: getInstance builds it once with the first account it is given, and every
 * later call returns that same instance whatever account it passes.
 */
public class OrderBinderImpl {
    public static final boolean DEBUG = false;
    /**
     * State strings written by determineOrderState; createOrder also accepts them as the only
     * states a privileged caller may set on a new order.
     */
    private static final String OPEN = "open";
    private static final String LOCKED = "locked";

    /**
     * Read and written only inside the synchronized getInstance, so concurrent first calls cannot
     * build two instances.
     */
    private static OrderBinderImpl instance;

    /**
     * Lazily filled copy of the no-tax rate list used by getTaxesApplicableToItem. It starts
     * empty, is loaded from TaxRateHelper the first time a line ends up with no rates, and is
     * reused while it stays non-empty. Callers all receive this same list object, so none of them
     * may modify it.
     */
    private List<TaxRate> noTaxAppliedList = new ArrayList<>();

    /**
     * Binder pid that each v1 listener registered from, keyed by the listener's binder. Every put,
     * remove and get in this class runs inside a NotifyExecutor task, and the value is compared
     * with the acting pid to compute onCallingProcess.
     */
    private final Map<IBinder, Integer> mListenerPidMap = new HashMap<>();

    /**
     * RemoteCallbackList already drops a listener whose process dies. This override also removes
     * the listener's pid entry, and posts that removal to NotifyExecutor like every other access
     * to the map.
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
     * A single typed callback for IOnOrderUpdateListener2. notifyChange runs it once for each
     * registered listener and passes whether that listener registered from the process that made
     * the change. A RemoteException it throws is caught for that listener alone, so the other
     * listeners are still called.
     */
    public interface UpdateRunner {
        void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException;
    }

    /**
     * Same role as mListenerPidMap, for the v2 listeners held in mListeners2.
     */
    private final Map<IBinder, Integer> mListenerPidMap2 = new HashMap<>();
    private final RemoteCallbackList<IOnOrderUpdateListener2> mListeners2 = new RemoteCallbackList<IOnOrderUpdateListener2>() {
        @Override
        public void onCallbackDied(final IOnOrderUpdateListener2 callback) {
            super.onCallbackDied(callback);
            NotifyExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mListenerPidMap2.remove(callback.asBinder());
                }
            });
        }
    };


    private final Context mContext;
    /**
     * The account whose orders, merchant settings, content URIs and transaction records this
     * instance works with.
     */
    private final Account mAccount;

    private final EngineMerchantImpl mMerchantImpl;
    private final CloverBinder mCloverBinder;
    private final V3InventoryBinder mInventoryBinder;
    private final V1PrinterBinder mPrinterBinder;
    /**
     * Receives one post for each local edit (create, update, delete, queue) so the change is
     * persisted beyond the cache. The calls whose names end in Blocking return a result or status
     * synchronously.
     */
    private final OrderEndpoints mEndpoints;
    /**
     * Order store used by every read and write here. load returns the current Order or null, save
     * stores a refreshed order, drop forgets a cached copy, and delete removes an order.
     */
    private final OrderCache mCache;
    private final FeatureFlagsConnector mFeatureFlags;
    /**
     * Supplies the looper for mContentObserver, so remote-change handling runs on this thread
     * rather than the main thread. It is quit in destroy.
     */
    private final HandlerThread mWorkerHandlerThread;
    private final ContentObserver mContentObserver;

    /**
     * Role permission name and owning package, checked together in isOrderDeleteAllowed.
     */
    public static final String DELETE_ORDERS_PERMISSION = "DELETE_ORDERS";
    public static final String REGISTER_APP_PACKAGE_NAME = "com.calvotro.register";

    /**
     * Passes the application context to the constructor so the singleton does not keep an activity
     * or service context alive. The feature-flag connector is created from that same context.
     */
    public static synchronized OrderBinderImpl getInstance(Context context, Account account) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            instance = new OrderBinderImpl(
                    applicationContext,
                    account,
                    FeatureFlagsConnector.getInstance(applicationContext)
            );
        }
        return instance;
    }

    /**
     * Wires up every collaborator for one account, starts the worker thread, and then registers
     * the observer. The thread must be started before its looper is handed to the observer's
     * Handler.
     */
    private OrderBinderImpl(Context context, Account account, FeatureFlagsConnector featureFlags) {
        mContext = context.getApplicationContext();
        mAccount = account;
        mFeatureFlags = featureFlags;
        mMerchantImpl = MerchantFactory.getByAccount(context, account);
        mCloverBinder = new CloverBinder(mContext, mAccount);
        mInventoryBinder = new V3InventoryBinder(mContext, mAccount);
        mPrinterBinder = new V1PrinterBinder(mContext, mAccount);
        mEndpoints = new OrderEndpoints(context, account);
        mCache = new OrderCache(context, account, mMerchantImpl);
        mWorkerHandlerThread = new HandlerThread("WorkerHandlerThread");
        mWorkerHandlerThread.start();

        // Runs onChange on the worker thread's looper, not on the thread that changed the
        // provider.
        mContentObserver = new ContentObserver(new Handler(mWorkerHandlerThread.getLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Handles only URIs that have a non-empty last segment and remote=true; the last
                // segment is the order id. For example, a URI ending "/u/ABC?remote=true" drops
                // the cached copy of ABC, while the same URI without remote is ignored.
                String id = uri.getLastPathSegment();
                boolean fromRemote = uri.getBooleanQueryParameter("remote", false);
                if (!TextUtils.isEmpty(id) && fromRemote) {
                    // Drops the copy while holding the order's lock, so the drop does not
                    // interleave with an edit that holds the same lock. v1 listeners get pid 0
                    // because no binder caller made this change.
                    synchronized (getLock(id)) {
                        mCache.drop(id);
                        notifyOrderUpdated(id, 0);
                    }
                }
            }
        };
        // Observes the account's orders URI with an extra "u" segment. Because
        // notifyForDescendants is true, a change to any deeper path, such as one ending in an
        // order id, also reaches onChange.
        Uri contentUri = OrdersContract.OrdersV3
                .contentUriWithAccount(mAccount)
                .buildUpon()
                .appendPath("u")
                .build();

        mContext.getContentResolver().registerContentObserver(contentUri, true, mContentObserver);
    }

    /**
     * Runs a blocking fetch before each flag read. A failure is only logged, and isFeatureEnabled
     * then answers from whatever state the connector already holds.
     */
    private void ensureFeatureFlags() {
        try {
            mFeatureFlags.blockingFetchFeatureFlags();
        } catch (Exception e) {
            ALog.w(this, e, "Failed fetching feature flags");
        }
    }

    /**
     * Accepts any enum and checks it by name(), so both SettingName and FeatureFlagName constants
     * can be passed. Each call blocks on a flag fetch first, including calls made while an order
     * lock is held, such as the one inside addLineItem.
     */
    private boolean isFeatureEnabled(Enum<?> featureFlagName) {
        ensureFeatureFlags();
        return mFeatureFlags.isFeatureFlagEnabled(featureFlagName.name());
    }

    /**
     * Returns the same OrderCache this binder edits, so other components see the same orders.
     */
    public OrderCache getCache() {
        return mCache;
    }

    /**
     * Reads the caller pid on the binder thread; on the NotifyExecutor thread getCallingPid would
     * report this process instead. A null listener is ignored and no error is raised.
     */
    public void addOnOrderUpdatedListener(final IOnOrderUpdateListener listener) throws RemoteException {
        final int pid = Binder.getCallingPid();
        if (listener != null) {
            NotifyExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mListenerPidMap.put(listener.asBinder(), pid);
                    // The pid entry is recorded and the listener registered in the same executor
                    // task.
                    mListeners.register(listener);
                }
            });
        }
    }

    /**
     * Removes the pid entry and unregisters the listener on the executor. Removing a listener that
     * was never added changes nothing in either the map or the RemoteCallbackList.
     */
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
     * Same as addOnOrderUpdatedListener, but for IOnOrderUpdateListener2 and mListenerPidMap2.
     */
    public void addOnOrderUpdatedListener2(final IOnOrderUpdateListener2 listener) throws RemoteException {
        final int pid = Binder.getCallingPid();
        if (listener != null) {
            NotifyExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mListenerPidMap2.put(listener.asBinder(), pid);
                    mListeners2.register(listener);
                }
            });
        }
    }

    /**
     * Same as removeOnOrderUpdatedListener, for the v2 map and callback list.
     */
    public void removeOnOrderUpdatedListener2(final IOnOrderUpdateListener2 listener) throws RemoteException {
        if (listener != null) {
            NotifyExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mListenerPidMap2.remove(listener.asBinder());
                    mListeners2.unregister(listener);
                }
            });
        }
    }

    /**
     * Unregisters the observer before quitting its thread, so no further change is posted to a
     * looper that has stopped. Then it releases the cache and sub-binders, and kills the v1
     * callback list so later v1 broadcasts reach no one.
     */
    public void destroy() {
        if (LogConfig.DEBUG) ALog.i(this, "+destroy");
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        mWorkerHandlerThread.quit();
        mCache.destroy();
        mCloverBinder.destroy();
        mInventoryBinder.destroy();
        mListeners.kill();
        if (LogConfig.DEBUG) ALog.i(this, "-destroy");
    }

    /**
     * Sends one order id to every v1 listener inside a NotifyExecutor task, so the caller, which
     * often holds an order lock, does not wait on remote callbacks. onCallingProcess is true when
     * the pid a listener registered from equals callingPid.
     */
    public void notifyOrderUpdated(final String id, final int callingPid) {
        NotifyExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // beginBroadcast returns a snapshot count; getBroadcastItem(i) is valid only
                // between it and finishBroadcast.
                int len = mListeners.beginBroadcast();
                for (int i = 0; i < len; i++) {
                    try {
                        IOnOrderUpdateListener listener = mListeners.getBroadcastItem(i);
                        // Compares the pid recorded at registration with the acting pid. For
                        // example, a listener added from pid 1234 sees true only for changes made
                        // by a caller whose pid was 1234.
                        boolean onCallingProcess = mListenerPidMap.get(listener.asBinder()) == callingPid;
                        listener.onOrderUpdated(id, onCallingProcess);
                    } catch (DeadObjectException e) {
                        // Do nothing
                    } catch (Exception e) {
                        // Any failure other than a dead process is printed and counted under a
                        // name built from the exception class, such as
                        // "OrderBinderImpl.exception.RemoteException", and the loop moves on to
                        // the next listener.
                        e.printStackTrace();
                        Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                    }
                }
                // Must pair with beginBroadcast. Each Exception inside the loop is caught, so a
                // failing callback cannot skip this call and block the next broadcast.
                mListeners.finishBroadcast();
            }
        });
    }

    /**
     * Same broadcast loop as notifyOrderUpdated, but for v2 listeners, with the callback chosen by
     * the UpdateRunner. Callers build one runner per event type. Any list or value the runner
     * captures must stay unchanged after this call, because the runner runs later on the executor.
     */
    public void notifyChange(final int callingPid, final UpdateRunner updateRunner) {
        NotifyExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int len = mListeners2.beginBroadcast();
                for (int i = 0; i < len; i++) {
                    try {
                        IOnOrderUpdateListener2 listener = mListeners2.getBroadcastItem(i);
                        // Same pid comparison as in notifyOrderUpdated, against mListenerPidMap2.
                        boolean onCallingProcess = mListenerPidMap2.get(listener.asBinder()) == callingPid;
                        updateRunner.executeUpdate(listener, onCallingProcess);
                    } catch (DeadObjectException e) {
                        // Do nothing
                    } catch (Exception e) {
                        e.printStackTrace();
                        Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                    }
                }
                mListeners2.finishBroadcast();
            }
        });
    }

    /**
     * Returns the monitor for an order id from the application-wide lock pool. Edits of one order
     * synchronize on this object, and methods that touch two orders take both monitors in
     * ascending id order.
     */
    private Object getLock(String id) {
        EngineApplication application = (EngineApplication) mContext.getApplicationContext();
        return application.getOrderLockPool().obtain(id);
    }

    /**
     * Stamps the order's local modification time in the application's shared table.
     * updateCachedOrder calls this after each save.
     */
    private void updateLocalModified(String id) {
        EngineApplication app = (EngineApplication) mContext.getApplicationContext();
        app.getOrderModifiedTimes().update(id);
    }

    /**
     * Returns null both when the caller lacks ORDERS_R (403) and when the id is empty. Only a
     * non-empty id sets 200, even if the cache has no such order, so callers must check the
     * returned order and not just the status.
     */
    public Order getOrder(String id, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_R, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+getOrder id: %s", id);

        Order order = null;
        // An empty id skips the cache lookup and leaves the status as it was.
        if (!TextUtils.isEmpty(id)) {
            order = mCache.load(id);
            resultStatus.setStatusCode(200);
        }

        // When the field-level customer permission flag is on, the order is passed through
        // CustomerPermissions.purgeCustomersFromOrder, built from AppPermissions, before it is
        // returned.
        if (isGdprCustomerChangesEnabled()) {
            CustomerPermissions customerPermissions = new CustomerPermissions(AppPermissions.instance(mContext));
            customerPermissions.purgeCustomersFromOrder(order);
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "-getOrder id: %s, order: %s, resultStatus: %s", id, (order != null ? order : null), resultStatus);
        }

        return order;
    }

    /**
     * A null or empty id list means "recent orders": up to 50 ids from the summaries provider,
     * newest first. Each id goes through getOrder, so the permission check and customer purge run
     * per order, the list has one slot per id in request order, and resultStatus ends with
     * whatever the last getOrder call set.
     */
    public List<Order> getOrders(List<String> ids, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_R, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+");

        List<Order> orders = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            ids = lookupRecentOrders();
        }
        // Also false when lookupRecentOrders returned null or an empty list; the result is then an
        // empty list.
        if (ids != null && !ids.isEmpty()) {
            for (String orderId : ids) {
                Order order = getOrder(orderId, resultStatus);
                orders.add(order);
            }
        }

        if (isGdprCustomerChangesEnabled()) {
            CustomerPermissions customerPermissions = new CustomerPermissions(AppPermissions.instance(mContext));
            customerPermissions.purgeCustomersFromOrders(orders);
        }

        if (LogConfig.DEBUG) ALog.i(this, "- resultStatus: %s", resultStatus);
        return orders;
    }

    private boolean isGdprCustomerChangesEnabled() {
        return isFeatureEnabled(FeatureFlagName.FIELD_LEVEL_CUSTOMERS_PERMISSIONS_ENABLED);
    }

    /**
     * Queries only the id column of the account's order summaries, sorted by created_time
     * descending. Returns null when the provider gives no cursor, and an empty list when the
     * cursor has no rows.
     */
    private List<String> lookupRecentOrders() {
        Uri contentUri = OrdersContract.Summaries.contentUriWithAccount(mAccount);

        String selection = null;
        String[] selectionArgs = null;
        // The limit travels inside the sort-order string, so it takes effect only if the provider
        // places that string into its SQL as is.
        String sortOrder = "created_time DESC LIMIT 50";

        String[] PROJECTION = new String[] { "id" };

        Cursor c = mContext.getContentResolver().query(
                contentUri,
                PROJECTION,
                selection,
                selectionArgs,
                sortOrder
        );

        // The cursor is closed on the normal path once every id has been copied out.
        if (c != null) {
            List<String> ids = new ArrayList<>();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String id = c.getString(c.getColumnIndex("id"));
                    ids.add(id);
                    c.moveToNext();
                }
            }
            c.close();

            return ids;
        } else {
            return null;
        }
    }

    /**
     * Creates an order from a partial Order supplied by the caller. The caller's change log is
     * checked first. Fields such as id, totals, line items, payments, discounts, credits, refunds,
     * timestamps, currency and service charge must not be set. A state may be set only to open or
     * locked, and only by a root caller or one that passes SignatureValidator.isCallerClover. The
     * server-side fields are then filled in here, and the whole order is posted once before it is
     * cached and announced.
     */
    public Order createOrder(Order order, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s", (order != null ? order : null));

        // Captures the pid before clearing the identity, because after clearCallingIdentity
        // getCallingPid reports this process. The cleared identity lets the provider and binder
        // calls below run as this process.
        int pid = Binder.getCallingPid();
        long token = Binder.clearCallingIdentity();

        // A null order, or one whose Validator.validate throws, gives 400. The validate path has
        // already written its own message.
        if (order == null || !validate(order, resultStatus)) {
            resultStatus.setStatusCode(400);
        } else if (
                hasValidChanges(
                        order,
                        order.isNotNullState() &&
                                (AccountAuthenticator.isCallerRoot() || SignatureValidator.isCallerClover(mContext)) &&
                                (OPEN.equals(order.getState()) || LOCKED.equals(order.getState())),
                        resultStatus
                )
        ) {
            // A fresh base32 id is assigned here. hasValidChanges has already refused any id the
            // caller tried to set.
            final String orderId = Ids.nextBase32Id();
            order.setId(orderId);

            Reference device = new Reference();
            device.setId(mMerchantImpl.getDeviceId());
            order.setDevice(device);
            order.setCurrency(mMerchantImpl.getCurrency().name());
            order.setIsVat(mMerchantImpl.isVat());
            order.setGroupLineItems(mMerchantImpl.isGroupLineItems());
            order.setTestMode(mMerchantImpl.isTesting());
            order.setCreatedTime(System.currentTimeMillis());
            order.setClientCreatedTime(System.currentTimeMillis());
            order.setTaxRemoved(false);
            // Keeps a manualTransaction flag the caller set; otherwise the flag defaults to false
            // so the field is always present.
            if (!order.isNotNullManualTransaction()) {
                order.setManualTransaction(false);
            }
            // The total starts at 0. Line items, payments, credits and discounts cannot be
            // supplied at creation, so nothing needs to be added up yet.
            order.setTotal(0L);
            updateOrderEmployee(order);
            // Clears the change log after the server-side fields are set, so updateCachedOrder
            // stores a clean order. The next call posts the full object regardless of the log.
            order.resetChangeLog();
            // Order of steps: post to the endpoints, save to the cache and notify v1 listeners,
            // send the ORDER_CREATED broadcast intent, then queue the v2 onOrderCreated callback.
            mEndpoints.createOrder(orderId, order);
            order = updateCachedOrder(order, resultStatus, pid);
            broadcastOrderCreated(orderId);
            notifyChange(pid, new UpdateRunner() {
                @Override
                public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                    l.onOrderCreated(orderId);
                }
            });
        }

        // Reached from both the success and the rejection branch, so the binder thread's identity
        // is restored before the method returns.
        Binder.restoreCallingIdentity(token);

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, resultStatus: %s", (order != null ? order : null), resultStatus);
        }

        return order;
    }

    /**
     * Recomputes tax rates on the incoming partial order when its order type changed. For each
     * line item that is not refunded and whose inventory item can be loaded, the rates become the
     * merchant defaults or the item's own rates, minus those excluded for the new order type, and
     * every changed line goes out in one bulkSetLineItemTaxRates call. Line items that are skipped
     * keep their rates.
     */
    private void reapplyTaxRules(Order order) throws  RemoteException {
        final String id = order.getId();
        // All three conditions must hold. A locked order, an order with no line items, or an
        // update that leaves the order type alone returns at once.
        if (hasOrderTypeChanged(order) && order.isNotEmptyLineItems() && !OrderUtils.isLocked(order)) {
            Map<String, List<TaxRate>> taxRatesMap = new HashMap<>(order.getLineItems().size());
            for (LineItem li : order.getLineItems()) {
                if (li.hasRefund()) {
                    continue;
                }

                Item item = null;
                ResultStatus resultStatus = new ResultStatus();
                // A line item without an item reference leaves item null and is skipped below.
                if (li.getItem() != null) {
                    item = mInventoryBinder.getItem(li.getItem().getId(), resultStatus);
                }
                if (!resultStatus.isSuccess() || item == null) {
                    continue;
                }
                // getDefaultTaxRates filters the full rate list to the rates flagged as default.
                // Otherwise the item's own list is used.
                List<TaxRate> taxes = item.getDefaultTaxRates() ?
                        getDefaultTaxRates() : item.getTaxRates();

                if (resultStatus.isSuccess()) {
                    li.setTaxRates(getTaxesApplicableToItem(order, li, taxes));
                    taxRatesMap.put(li.getId(), li.getTaxRates());
                } else {
                    ALog.e(this, "Unable to get original tax rates for item: " + li.getItem().getId());
                }
            }

            try {
                // An empty map means no line item qualified, so no request is sent.
                if (!taxRatesMap.isEmpty()) {
                    mEndpoints.bulkSetLineItemTaxRates(id, taxRatesMap);
                    order.setLineItems(order.getLineItems());
                }
            } catch (JSONException e) {
                // A JSON failure is only logged. The in-memory rates on the line items stay
                // changed and the update carries on.
                ALog.e(this, "exception occurred when updating bulk line items", e);
            }
        }
    }

    /**
     * Applies a partial update from the caller. hasValidChanges refuses any change to protected
     * fields (line items, payments, credits, refunds, discounts, totals, state, id, timestamps,
     * currency, VAT flag, service charge) and leaves 400 in the status. Fields outside that list,
     * such as the order type, pass and are merged into the cached order.
     */
    public Order updateOrder(final Order inOrder, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s", (inOrder != null ? inOrder : null));

        Order order = null;
        if (inOrder == null || !validate(inOrder, resultStatus)) {
            resultStatus.setStatusCode(400);
        } else {
            final String id = inOrder.getId();
            // A rejected change set returns null, with the 400 and message set by hasValidChanges.
            if (!hasValidChanges(inOrder, resultStatus)) {
                // Do nothing
            } else {
                // The pid is captured before the identity is cleared, for the same reason as in
                // createOrder.
                int pid = Binder.getCallingPid();
                long token = Binder.clearCallingIdentity();
                // With the order-type tax flag on, tax rates are recomputed from the incoming
                // order before the lock is taken. reapplyTaxRules does nothing unless the order
                // type is among the changes.
                if (isFeatureEnabled(SettingName.TAX_RULE_BY_ORDER_TYPE)) {
                    reapplyTaxRules(inOrder);
                }
                synchronized (getLock(id)) {
                    // Reloads the order through getOrder, which also checks ORDERS_R. A null order
                    // means nothing is merged, posted or notified.
                    order = getOrder(id, resultStatus);
                    if (order != null) {
                        // The caller's changes are posted from the incoming partial order and
                        // merged into the cached order. The merged order is then refreshed, and
                        // only what refreshOrder sets on it is posted.
                        postOrderChanges(inOrder);
                        order.mergeChanges(inOrder);
                        order = refreshAndUpdateOrder(order, resultStatus, pid);
                        notifyChange(pid, new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onOrderUpdated(id, onCallingProcess);
                            }
                        });
                    }
                }
                // Restores the identity only on the branch that cleared it.
                Binder.restoreCallingIdentity(token);
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, resultStatus: %s", (order != null ? order : null), resultStatus);
        }

        return order;
    }

    /**
     * Non-blocking delete that refuses orders with printed items and does not require
     * isCallerClover.
     */
    public boolean deleteOrder(String id, ResultStatus resultStatus) throws RemoteException {
        return deleteOrder2(id, false, resultStatus);
    }

    /**
     * Like deleteOrder, but allowPrinted lets an order with printed items be deleted.
     */
    public boolean deleteOrder2(String id, boolean allowPrinted, ResultStatus resultStatus) throws RemoteException {
        return deleteOrder(id, false, allowPrinted, false, resultStatus);
    }

    /**
     * Blocking delete: the endpoint call finishes before the cache entry is removed.
     */
    public boolean deleteOrderOnline(String id, ResultStatus resultStatus) throws RemoteException {
        return deleteOrder(id, true, false, false, resultStatus);
    }

    /**
     * allowNonClover false becomes requireClover true, so the caller must then pass
     * isCallerClover.
     */
    public boolean deleteOrderOnline2(String id, boolean allowNonClover, ResultStatus resultStatus) throws RemoteException {
        return deleteOrder(id, true, false, !allowNonClover, resultStatus);
    }

    /**
     * Exposes every delete option directly.
     */
    public boolean deleteOrder3(String id, boolean blocking, boolean allowPrinted, boolean requireClover, ResultStatus resultStatus) throws RemoteException {
        return deleteOrder(id, blocking, allowPrinted, requireClover, resultStatus);
    }

    /**
     * Deletes when the order exists, deletion is permitted, and either the order is in test mode
     * or it is not locked, has no pre-auths and, unless allowPrinted, has no printed line item.
     * For example, a test-mode order is deleted even if locked. A non-test order with a pre-auth
     * is refused with 400 when deletion is permitted, and with 403 when the role check fails.
     */
    private boolean deleteOrder(String id, boolean blocking, boolean allowPrinted, boolean requireClover, ResultStatus resultStatus) throws RemoteException {
        // Checked before the permission check, so a caller failing isCallerClover gets that 403
        // message.
        if (requireClover && !isCallerClover(resultStatus)) return false;
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return false;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s", (id));

        boolean rc = false;
        // An empty id gets 400 with a message and no lock is taken.
        if (TextUtils.isEmpty(id)) {
            resultStatus.setStatus(400, "empty order ID");
        } else {
            synchronized (getLock(id)) {
                final Order order = mCache.load(id);
                // requireClover short-circuits the role lookup, so a delete by a caller that
                // passed isCallerClover does not depend on merchant roles.
                boolean deleteAllowed = requireClover || isOrderDeleteAllowed();
                if (order != null && deleteAllowed &&
                        (
                                (order.isNotNullTestMode() && order.getTestMode()) ||
                                        (
                                                !OrderUtils.isLocked(order) &&
                                                        !order.isNotEmptyPreAuths() &&
                                                        (allowPrinted || !OrderUtils.isAnyItemPrinted(order, null))
                                        )
                        )
                ) {
                    try {
                        // blocking selects deleteOrderBlocking; both variants are followed by the
                        // same cache delete and notifications.
                        if (blocking) {
                            mEndpoints.deleteOrderBlocking(id);
                        } else {
                            mEndpoints.deleteOrder(id);
                        }
                        // The cache entry is removed only after the endpoint call returned without
                        // throwing. An exception leaves the order cached, is counted by exception
                        // class, and returns false.
                        mCache.delete(id);
                        resultStatus.setStatusCode(202);
                        // Both listener families are told: v1 with the bare id, v2 with
                        // onOrderDeleted.
                        notifyOrderUpdated(id, Binder.getCallingPid());
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onOrderDeleted(id);
                            }
                        });
                        rc = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                    }
                } else {
                    // The message carries the order's text, or "null" when it was not found. The
                    // role hint is added only when the role check failed.
                    String msg = "Delete order failed for order: " + order + (deleteAllowed ? "" : " Make sure Delete Order Permissions are set for this account");
                    resultStatus.setStatusMessage(msg);
                    rc = false;
                    resultStatus.setStatusCode(deleteAllowed ? 400 : 403);
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, rc: %s, resultStatus: %s", (id), rc, resultStatus);
        }

        return rc;
    }

    /**
     * Attaches the merchant's service charge to an order that has none and is not locked. The
     * charge comes from the first row of the merchant's service-charge provider, and that row's
     * own id is used; serviceChargeId is only logged. If there is no row, or the query fails, the
     * order is returned unchanged with no status set.
     */
    public Order addServiceCharge(String id, String serviceChargeId, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ id: %s, serviceChargeId: %s", id, serviceChargeId);

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            // An order that already has a service charge is refused, as is a locked or missing
            // one.
            if (order == null || order.isNotNullServiceCharge() || OrderUtils.isLocked(order)) {
                setBadRequestStatus(resultStatus, order);
            } else {
                Uri contentUri = MerchantsContract.ServiceCharge.contentUriWithAccount(mAccount);
                ServiceCharge serviceCharge = null;
                Cursor c = null;
                try {
                    c = mContext.getContentResolver().query(contentUri, null, null, null, null);
                    // Only the first row is read; any further rows are ignored.
                    if (c != null && c.moveToFirst()) {
                        serviceCharge = new ServiceCharge();
                        serviceCharge.setName(c.getString(c.getColumnIndex("name")));
                        // The enabled column is stored as an integer; 1 means true and any other
                        // value false.
                        serviceCharge.setEnabled(c.getInt(c.getColumnIndex("enabled")) == 1);
                        serviceCharge.setPercentage(c.getLong(c.getColumnIndex("percentage")));
                        serviceCharge.setPercentageDecimal(c.getLong(c.getColumnIndex("percentageDecimal")));
                        serviceCharge.setId(c.getString(c.getColumnIndex("id")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // A null charge means no row was found or the query threw; nothing is posted in
                // that case.
                if (serviceCharge != null) {
                    order.setServiceCharge(serviceCharge);
                    // The charge is set in memory, posted, then the order is refreshed, saved and
                    // notified, in that order.
                    mEndpoints.createServiceCharge(id, serviceCharge.getId(), serviceCharge);
                    order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                        @Override
                        public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                            l.onOrderUpdated(id, onCallingProcess);
                        }
                    });
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- id: %s, serviceChargeId: %s, resultStatus: %s", id, serviceChargeId, resultStatus);
        }

        return order;
    }

    /**
     * Refused with 400 when the order has no service charge or is locked. The charge is cleared
     * locally, the delete is posted with the caller's serviceChargeId, and the order is refreshed.
     */
    public Order deleteServiceCharge(String id, String serviceChargeId, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ id: %s, serviceChargeId: %s", id, serviceChargeId);

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            if (order == null || !order.isNotNullServiceCharge() || OrderUtils.isLocked(order)) {
                setBadRequestStatus(resultStatus, order);
            } else {
                order.setServiceCharge(null);
                mEndpoints.deleteServiceCharge(id, serviceChargeId);
                order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                    @Override
                    public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                        l.onOrderUpdated(id, onCallingProcess);
                    }
                });
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- id: %s, serviceChargeId: %s, resultStatus: %s", id, serviceChargeId, resultStatus);
        }

        return order;
    }

    /**
     * Adds a single line item. The unitQty 0 and price 0 passed on are used only if the item's own
     * price type is per-unit or variable; a fixed-price item keeps its inventory price.
     */
    public LineItem addFixedPriceLineItem(String id, String itemId, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
        if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, binName: %s, userData: %s",
                id, itemId, binName, userData);

        List<LineItem> lineItems = addLineItems(id, itemId, 0, 0L, binName, userData, 1, resultStatus);
        // Returns the first created line, or null when addLineItems returned null or created
        // nothing.
        return lineItems == null || lineItems.isEmpty() ? null : lineItems.get(0);
    }

    /**
     * Adds a single line item with unitQty. The quantity applies only when the item's price type
     * is PER_UNIT.
     */
    public LineItem addPerUnitLineItem(String id, String itemId, int unitQty, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
        if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, unitQuantity: %s, binName: %s, userData: %s",
                id, itemId, unitQty, binName, userData);

        List<LineItem> lineItems = addLineItems(id, itemId, unitQty, 0L, binName, userData, 1, resultStatus);
        return lineItems == null || lineItems.isEmpty() ? null : lineItems.get(0);
    }

    /**
     * Adds a single line item with price. The price applies only when the item's price type is
     * VARIABLE.
     */
    public LineItem addVariablePriceLineItem(String id, String itemId, long price, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
        if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, price: %s, binName: %s, userData: %s",
                id, itemId, price, binName, userData);

        List<LineItem> lineItems = addLineItems(id, itemId, 0, price, binName, userData, 1, resultStatus);
        return lineItems == null || lineItems.isEmpty() ? null : lineItems.get(0);
    }

    /**
     * Builds `quantity` line items from one inventory item under the order lock. Each is added in
     * memory through addLineItem without its own post, then all are posted in one
     * createBulkLineItems call, and the order is refreshed and saved once. The item's price type,
     * not which wrapper was called, decides what is used. For example, quantity 3 of a
     * variable-price item at price 250 gives three lines priced 250 and a single v2
     * onLineItemsAdded callback with three ids.
     */
    private List<LineItem> addLineItems(String id, String itemId, int unitQty, long price, String binName, String userData, int quantity, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        long methodStart = SystemClock.elapsedRealtime();
        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, itemId: %s, unitQuantity: %s, binName: %s, userData: %s, methodStard: %d",
                id, itemId, unitQty, binName, userData, methodStart);

        // The pid is captured before the identity is cleared; it is used for the refresh and for
        // the v2 callback.
        int pid = Binder.getCallingPid();
        long token = Binder.clearCallingIdentity();

        List<LineItem> lineItems = new ArrayList<>();
        synchronized (getLock(id)) {
            Order order = mCache.load(id);
            // getItem returns null on a RemoteException, which is then reported as a bad request.
            Item item = getItem(itemId);
            if (order == null || item == null || OrderUtils.isLocked(order)) {
                setBadRequestStatus(resultStatus, order);
            } else {
                // Each pass builds a fresh line with its own id and looks up its tax rates again.
                for (int i=0; i<quantity; i++) {
                    LineItem lineItem = createLineItemFromInventoryItem(order, item, unitQty, price, binName, userData);
                    // false skips the per-line createLineItem post, because the bulk call below
                    // sends them all.
                    lineItems.add(addLineItem(order, lineItem, lineItem.getTaxRates(), false));
                }

                try {
                    // One request for all new lines, posted before the order is refreshed and
                    // saved.
                    mEndpoints.createBulkLineItems(id, lineItems);
                } catch (JSONException e) {
                    ALog.e(this, "exception occurred when creating bulk line items", e);
                    return null;
                }
                // Parallel lists: itemIds[i] belongs to lineItemIds[i], with null for a line that
                // has no item reference. The broadcast relies on this pairing.
                ArrayList<String> lineItemIds = new ArrayList<>(), itemIds = new ArrayList<>();
                for (LineItem lineItem : lineItems) {
                    lineItemIds.add(lineItem.getId());
                    if (lineItem.getItem() != null) {
                        itemIds.add(lineItem.getItem().getId());
                    } else {
                        itemIds.add(null);
                    }
                }
                // A single refresh after every line has been added, so state, total and the v1
                // notification happen once.
                Order notifyOrder = refreshAndUpdateOrder(order, resultStatus, pid);
                notifyChange(pid, new UpdateRunner() {
                    @Override
                    public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                        l.onLineItemsAdded(id, lineItemIds);
                    }
                });
                // Sends the LINE_ITEM_ADDED intent after the v2 callback has been queued.
                broadcastLineItemsAdded(notifyOrder.getId(), itemIds, lineItemIds);
            }
        }

        Binder.restoreCallingIdentity(token);

        if (LogConfig.DEBUG) ALog.i(this, "- order: %s, lineItem size: %s, resultStatus: %s, methodElapsed: %d",
                id, lineItems.isEmpty() ? null : lineItems.size(), resultStatus, (SystemClock.elapsedRealtime() - methodStart));


        return lineItems;
    }

    /**
     * Adds a line item that is not tied to inventory. Only selected fields are copied from the
     * caller's object into a new LineItem with a fresh id and created time, and exchanged,
     * refunded and printed are forced to false. addTaxes is passed to hasValidChanges as isCustom,
     * so tax rates on the input are accepted only when addTaxes is true.
     */
    public LineItem addCustomLineItem(final String id, LineItem lineItem, boolean addTaxes, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItem: %s", id, (lineItem != null ? lineItem : null));

        int pid = Binder.getCallingPid();
        long token = Binder.clearCallingIdentity();

        LineItem rc = null;
        synchronized (getLock(id)) {
            Order order = mCache.load(id);
            // validate runs only when the order and line item are non-null, and the lock check
            // only after validation passes.
            if (order == null || lineItem == null || !validate(lineItem, resultStatus) || OrderUtils.isLocked(order)) {
                setBadRequestStatus(resultStatus, order);
            } else if (!hasValidChanges(lineItem, addTaxes, resultStatus)) {
                // Do nothing
            } else {
                // A new object is built so that id, payments, discounts and other fields the
                // caller set are not carried over.
                LineItem addLineItem = new LineItem();

                addLineItem.setId(Ids.nextBase32Id());
                addLineItem.setUnitQty(lineItem.getUnitQty());
                addLineItem.setUnitName(lineItem.getUnitName());
                addLineItem.setCreatedTime(System.currentTimeMillis());
                addLineItem.setBinName(lineItem.getBinName());
                addLineItem.setUserData(lineItem.getUserData());
                addLineItem.setPrice(lineItem.getPrice());
                addLineItem.setAlternateName(lineItem.getAlternateName());
                addLineItem.setName(lineItem.getName());
                addLineItem.setItemCode(lineItem.getItemCode());
                addLineItem.setNote(lineItem.getNote());
                addLineItem.setExchanged(false);
                addLineItem.setRefunded(false);
                addLineItem.setPrinted(false);
                addLineItem.setIsRevenue(lineItem.getIsRevenue());

                // addTaxes false ends with the no-tax list. addTaxes true uses the caller's rates
                // if there are any, otherwise the merchant defaults from TaxRateHelper, and if
                // those are empty the no-tax list again.
                List<TaxRate> taxRates = null;
                if (addTaxes) {
                    if (lineItem.isNotEmptyTaxRates()) {
                        taxRates = lineItem.getTaxRates();
                    } else {
                        taxRates = TaxRateHelper.getDefaultTaxRates(mContext);
                    }
                }
                // true seeds persistence: this single line is posted with createLineItem inside
                // addLineItem. The returned object is the one placed on the order.
                addLineItem = addLineItem(order, addLineItem, (taxRates == null || taxRates.isEmpty()) ? TaxRateHelper.getTaxRatesForNoTax(mContext) : taxRates, true);
                order = refreshAndUpdateOrder(order, resultStatus, pid);
                final String lineItemId = addLineItem.getId();

                // The runner builds its own one-element list when it runs on the executor.
                notifyChange(pid, new UpdateRunner() {
                    @Override
                    public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                        List<String> lineItemIds = new ArrayList<String>();
                        lineItemIds.add(lineItemId);
                        l.onLineItemsAdded(id, lineItemIds);
                    }
                });
                // The item argument is null, so the intent's single item id extra is null.
                broadcastLineItemAdded(addLineItem, id, null);

                rc = addLineItem;
            }
        }

        Binder.restoreCallingIdentity(token);

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItem: %s, resultStatus%s", id, rc, resultStatus);
        }

        return rc;
    }

    /**
     * Splits each listed line item into one piece per distinct bin name. Lines that are already
     * split are skipped; if none remain, the call returns 202 and an empty list and changes
     * nothing. Otherwise the pieces are created as new line items in bulk and the order is saved.
     * The original lines are then deleted with reason "split" and event MOVED_TABLE, and the new
     * lines are returned.
     */
    public List<LineItem> splitLineItems(String orderId, List<String> lineItemIds, List<String> binNames, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        // Validate
        ALog.d(this, "+ order: %s; lineItemIds: %s; binNames: %s", orderId, lineItemIds, binNames);
        // Each empty argument gives 400 with a message naming the argument, and the call returns
        // null.
        if (!validateNotEmpty(orderId, "orderId", resultStatus) ||
                !validateNotEmpty(lineItemIds, "lineItemIds", resultStatus) ||
                !validateNotEmpty(binNames, "binNames", resultStatus)) {
            return null;
        }

        // The block receives a pid from BinderUtils.withCleanCallingIdentity and passes it to
        // refreshAndUpdateOrder and to the notification that new lines were added.
        List<LineItem> rc = BinderUtils.withCleanCallingIdentity(mContext, pid -> {
            synchronized (getLock(orderId)) {
                Order order = mCache.load(orderId);
                if (order == null || !order.isNotEmptyLineItems() || OrderUtils.isLocked(order)) {
                    setBadRequestStatus(resultStatus, order);
                    return null;
                } else {
                    // Empty names collapse to null and repeats are dropped, so ["A", "", "B", "A"]
                    // splits each line into three pieces: A, unnamed and B.
                    List<String> uniqueBinNames = deduplicateBinNames(binNames);
                    List<LineItem> splits = new ArrayList<LineItem>(lineItemIds.size());
                    List<String> splitIds = new ArrayList<String>(lineItemIds.size());
                    // The helper is built on the order before any piece is added to it.
                    ItemSplitHelper helper = new ItemSplitHelper(order);
                    //do the split in memory
                    for (LineItem li : OrderUtils.getLineItemsByIds(order, lineItemIds)) {
                        // A line that LineItemUtils reports as split is neither split again nor
                        // deleted.
                        if (LineItemUtils.isSplit(li)) {
                            continue;
                        }
                        splitIds.add(li.getId());
                        // Asks for as many pieces as there are distinct bin names.
                        List<LineItem> splitLineItems = helper.split(li, uniqueBinNames.size());
                        for (int i = 0; i < splitLineItems.size(); i++) {
                            // Piece i gets bin name i; with bins ["A", "B"] the two pieces of a
                            // line get "A" and "B".
                            splitLineItems.get(i).setBinName(uniqueBinNames.get(i));
                        }
                        splits.addAll(splitLineItems);
                    }
                    // Nothing qualified: 202 with an empty list; nothing is posted or saved.
                    if (splits.isEmpty()) {
                        resultStatus.setStatusCode(202);
                        return splits;
                    }
                    //create the new line items remotely and in memory
                    Map<String, List<LineItem>> createdItemsMap = createNewlineItemsFromExisting(order, splits, true);
                    // The new lines come grouped by the piece they were cloned from. Flattening a
                    // HashMap's values does not keep the pieces' order.
                    List<LineItem> newLineItems = new ArrayList<>(createdItemsMap.size());
                    for (List<LineItem> list : createdItemsMap.values()) {
                        newLineItems.addAll(list);
                    }
                    // Saves the new lines first. The originals are then removed through
                    // deleteLineItemsWithReason, which takes this same order lock again (Java
                    // monitors are reentrant) and re-checks ORDERS_W and the lock state.
                    Order notifyOrder = refreshAndUpdateOrder(order, resultStatus, pid);
                    //delete the old line items remotely and in memory
                    Order notifyDeleteOrder = deleteLineItemsWithReason(notifyOrder.getId(), splitIds, "split", ClientEventType.MOVED_TABLE, resultStatus);
                    // The pid overload sends the v2 onLineItemsAdded and the LINE_ITEM_ADDED
                    // intent together.
                    broadcastLineItemsAdded(pid, notifyDeleteOrder.getId(), newLineItems);
                    return newLineItems;
                }
            }
        });

        return rc;
    }

    /**
     * Maps empty names to null and keeps first occurrences in their original order. For example,
     * ["A", "", "A", null, "B"] becomes ["A", null, "B"], three distinct bins including the
     * unnamed one.
     */
    private List<String> deduplicateBinNames(List<String> binNames) {
        List<String> deduplicated = new ArrayList<>(binNames.size());
        for (String binName: binNames) {
            if (TextUtils.isEmpty(binName)) {
                binName = null;
            }
            // A linear contains check; the bin lists here are short.
            if (!deduplicated.contains(binName)) {
                deduplicated.add(binName);
            }
        }
        return deduplicated;
    }

    /**
     * Applies caller edits to existing line items. Every source item is validated first, and the
     * first one that fails stops the call with its 400. Source items that are not on the order are
     * ignored. An item that touches a protected field (modifications, discounts, tax rates,
     * payments, exchange or refund fields, id) returns null with 400. Each changed line is posted
     * on its own, then the order is refreshed once.
     */
    public List<LineItem> updateLineItems(final String id, List<LineItem> srcLineItems, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, srcLineItems: %s", id, srcLineItems);

        List<LineItem> modLineItems = null;
        synchronized (getLock(id)) {
            Order order = mCache.load(id);
            // A null or empty source list, or an order with no line items, gives a bad request
            // before any validation.
            boolean isValid = order != null &&
                    srcLineItems != null && !srcLineItems.isEmpty() &&
                    (order.isNotEmptyLineItems());
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                for (LineItem lineItem : srcLineItems) {
                    // Any single invalid source item makes isValid false and ends the loop.
                    isValid &= validate(lineItem, resultStatus);
                    if (!isValid) {
                        break;
                    }
                }
                if (isValid) {
                    // Keyed by id, so a repeated id keeps the last source item given.
                    Map<String, LineItem> srcLineItemsMap = getLineItemMap(srcLineItems);

                    List<LineItem> orderLineItems = order.getLineItems();
                    modLineItems = new ArrayList<>();
                    for (LineItem li : orderLineItems) {
                        if (!srcLineItemsMap.containsKey(li.getId())) {
                            continue;
                        }
                        LineItem srcLineItem = srcLineItemsMap.get(li.getId());
                        // A snapshot of only the fields the caller set, used to test which fields
                        // changed.
                        LineItem srcChanges = srcLineItem.copyChanges();

                        // false means tax-rate changes count as forbidden here.
                        if (!hasValidChanges(srcLineItem, false, resultStatus)) {
                            return null;
                        }

                        // Only bin name, printed, note and user data changes are applied
                        if (!srcChanges.hasBinName() && !srcChanges.hasPrinted() && !srcChanges.hasNote() && !srcChanges.hasUserData()) {
                            // An item that changes none of bin name, printed, note or user data is
                            // skipped. One that changes any of them has its whole change set
                            // merged by mergeChanges.
                            continue;
                        }

                        li.mergeChanges(srcLineItem);
                        modLineItems.add(li);
                    }

                    // Posts happen only after the loop has merged every qualifying line.
                    if (!modLineItems.isEmpty()) {
                        List<String> ids = new ArrayList<String>();
                        for (LineItem modLineItem : modLineItems) {
                            ids.add(modLineItem.getId());
                            // Each modified line is posted on its own, and its change log is
                            // cleared afterwards.
                            mEndpoints.updateLineItem(order.getId(), modLineItem.getId(), modLineItem);
                            modLineItem.resetChangeLog();
                        }
                        // Uses Binder.getCallingPid directly; this method does not clear the
                        // calling identity.
                        refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onLineItemsUpdated(id, ids);
                            }
                        });
                    } else {
                        // No line qualified: 400 with a message, and the empty list is returned
                        // rather than null.
                        resultStatus.setStatus(400, "no valid line item updates found");
                    }
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, resultStatus%s", id, resultStatus);
        }

        return modLineItems;
    }

    /**
     * Deletes with no reason detail and no event type.
     */
    public Order deleteLineItems(String orderId, List<String> lineItemIds, ResultStatus resultStatus) throws RemoteException {
        return deleteLineItemsWithReason(orderId, lineItemIds, null, null, resultStatus);
    }

    /**
     * Removes the listed line items from the order in memory, then posts one
     * deleteLineItemWithReason for each removed item with the optional detail and event type. Ids
     * not on the order are ignored; if none match, nothing is posted or notified and the loaded
     * order is returned. A locked order, an empty id list or an order without line items gives 400
     * and returns the loaded order, or null if there was none.
     */
    public Order deleteLineItemsWithReason(String orderId, List<String> lineItemIds, String reasonDetail, ClientEventType reason, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemIds: %s", orderId, lineItemIds);
        Order modOrder = null;

        synchronized (getLock(orderId)) {
            modOrder = mCache.load(orderId);
            boolean isValid = modOrder != null &&
                    lineItemIds != null && !lineItemIds.isEmpty() &&
                    (modOrder.isNotEmptyLineItems());
            // isLocked is evaluated only when the first checks pass, so a missing order never
            // reaches it.
            if (!isValid || OrderUtils.isLocked(modOrder)) {
                setBadRequestStatus(resultStatus, modOrder);
            } else {
                List<LineItem> toKeepLineItems = new ArrayList<LineItem>();
                List<LineItem> toDeleteLineItems = new ArrayList<LineItem>();

                boolean isModified = false;
                List<LineItem> allOrderLineItems = modOrder.getLineItems();
                if (allOrderLineItems != null && !allOrderLineItems.isEmpty()) {
                    for (LineItem li : modOrder.getLineItems()) {
                        // Matches by id against the caller's list with a linear contains.
                        if (lineItemIds.contains(li.getId())) {
                            isModified = true;
                            toDeleteLineItems.add(li);
                        } else {
                            toKeepLineItems.add(li);
                        }
                    }
                }
                if (isModified) {
                    // An emptied order uses clearLineItems instead of an empty list.
                    if (toKeepLineItems.isEmpty()) {
                        modOrder.clearLineItems();
                    } else {
                        modOrder.setLineItems(toKeepLineItems);
                    }

                    List<String> ids = new ArrayList<String>();
                    for (LineItem li : toDeleteLineItems) {
                        ids.add(li.getId());
                        // Posts one deletion for each removed line, after the in-memory list has
                        // been replaced.
                        mEndpoints.deleteLineItemWithReason(modOrder.getId(), li.getId(), reasonDetail, reason);
                    }

                    // A single refresh after every deletion post.
                    modOrder = refreshAndUpdateOrder(modOrder, resultStatus, Binder.getCallingPid());
                    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                        @Override
                        public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                            l.onLineItemsDeleted(orderId, ids);
                        }
                    });
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItemIds: %s, resultStatus%s", orderId, lineItemIds, resultStatus);
        }
        return modOrder;
    }

    /**
     * Copies source line items into a destination order. Each copy is posted on its own through
     * addLineItem, and its discounts and modifications are re-created with new ids and posted
     * after it. Tax rates come from the source line, and the copies start unprinted.
     */
    @Deprecated
    public List<LineItem> copyLineItems(String sourceOrderId, String destinationOrderId, List<String> srcLineItemIds, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ sourceOrderId: %s, destinationOrderId: %s, srclineItemIds: %s",
                sourceOrderId, destinationOrderId, srcLineItemIds);

        List<LineItem> newLineItems = null;
        // Both order locks are taken in ascending id order, whichever order is the source, so two
        // copies running in opposite directions cannot deadlock. Copying "B" to "A" and "A" to "B"
        // both lock "A" first. Equal ids enter the same monitor twice, which Java allows.
        boolean acquiredFirst = (sourceOrderId.compareTo(destinationOrderId) < 0);
        String first = acquiredFirst ? sourceOrderId : destinationOrderId;
        String last = !acquiredFirst ? sourceOrderId : destinationOrderId;
        synchronized (getLock(first)) {
            synchronized (getLock(last)) {
                Order srcOrder = mCache.load(sourceOrderId);
                Order destOrder = mCache.load(destinationOrderId);
                // Only the destination must be unlocked; a locked source order can still be copied
                // from.
                boolean isValid = srcOrder != null &&
                        destOrder != null &&
                        srcLineItemIds != null && !srcLineItemIds.isEmpty() &&
                        srcOrder.isNotEmptyLineItems() &&
                        !OrderUtils.isLocked(destOrder);

                // The status carries the destination order's text.
                if (!isValid) {
                    setBadRequestStatus(resultStatus, destOrder);
                } else {
                    newLineItems = new ArrayList<>();

                    Map<String, LineItem> srcLineItems = getLineItemMap(srcOrder.getLineItems());

                    List<LineItem> filteredSrcLineItems = new ArrayList<LineItem>();
                    // Follows the caller's id order and skips ids missing from the source.
                    for (String srcLineItemId : srcLineItemIds) {
                        if (srcLineItems.containsKey(srcLineItemId)) {
                            filteredSrcLineItems.add(srcLineItems.get(srcLineItemId));
                        }
                    }

                    if (!filteredSrcLineItems.isEmpty()) {
                        for (LineItem srcLineItem : filteredSrcLineItems) {
                            // The collections are cleared on the copy so that discounts and
                            // modifications can be re-added below with new ids and their own
                            // posts; payments are not carried over.
                            LineItem newLineItem = new LineItem(srcLineItem);
                            newLineItem.setId(Ids.nextBase32Id());
                            newLineItem.setCreatedTime(System.currentTimeMillis());
                            newLineItem.setDiscounts(null);
                            newLineItem.setModifications(null);
                            newLineItem.setTaxRates(null);
                            newLineItem.setPayments(null);
                            newLineItem.setPrinted(false);
                            // true posts the new line immediately, before its discounts and
                            // modifications, which need the line to exist.
                            newLineItem = addLineItem(destOrder, newLineItem, srcLineItem.getTaxRates(), true);

                            // Each discount is copied, given a new id by addLineItemDiscount, and
                            // posted against the new line.
                            if (srcLineItem.isNotEmptyDiscounts()) {
                                for (Discount srcDiscount : srcLineItem.getDiscounts()) {
                                    Discount newDiscount = new Discount(srcDiscount);
                                    addLineItemDiscount(destinationOrderId, newLineItem, newDiscount);
                                }
                            }

                            if (srcLineItem.isNotEmptyModifications()) {
                                for (Modification srcModification : srcLineItem.getModifications()) {
                                    Modification newModification = new Modification(srcModification);
                                    addLineItemModification(destinationOrderId, newLineItem, newModification);
                                }
                            }
                            // Clears the copy's change log after all its sub-objects have been
                            // added.
                            newLineItem.resetChangeLog();
                            newLineItems.add(newLineItem);

                        }

                        // The destination is refreshed once, after every copy has been added.
                        Order notifyOrder = refreshAndUpdateOrder(destOrder, resultStatus, Binder.getCallingPid());
                        ArrayList<String> lineItemIds = new ArrayList<String>(), itemIds = new ArrayList<String>();
                        for (LineItem lineItem : newLineItems) {
                            if (lineItem.getItem() != null) {
                                itemIds.add(lineItem.getItem().getId());
                            } else {
                                itemIds.add(null);
                            }

                            lineItemIds.add(lineItem.getId());
                        }
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onLineItemsAdded(destinationOrderId, lineItemIds);
                            }
                        });
                        broadcastLineItemsAdded(notifyOrder.getId(), itemIds, lineItemIds);
                    }
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- sourceOrderId: %s, destinationOrderId: %s, newLineItems: %s, resultStatus: %s",
                    sourceOrderId, destinationOrderId, newLineItems, resultStatus);
        }
        return newLineItems;

    }

    /**
     * Defaults: printed flags cleared on the new lines, and the LINE_ITEM_ADDED intent sent.
     */
    public Map<String, List<LineItem>> createLineItemsFrom(String sourceOrderId, String destinationOrderId, List<String> srcLineItemIds, ResultStatus resultStatus) throws RemoteException {
        return createLineItemsFrom2(sourceOrderId, destinationOrderId, srcLineItemIds, false, true, resultStatus);
    }

    /**
     * Like copyLineItems, but builds all the new lines in memory, posts them in one bulk request,
     * and then posts their discounts and modifications. The result maps each source line item id
     * to the new lines created from it. isPaymentLineItems keeps the source line's printed flag
     * instead of clearing it. replicateSuccessBroadcast false suppresses the LINE_ITEM_ADDED
     * intent, but the v2 callback is still sent.
     */
    public Map<String, List<LineItem>> createLineItemsFrom2(final String sourceOrderId, final String destinationOrderId, List<String> srcLineItemIds, boolean isPaymentLineItems, boolean replicateSuccessBroadcast, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ sourceOrderId: %s, destinationOrderId: %s, srclineItemIds: %s",
                sourceOrderId, destinationOrderId, srcLineItemIds);

        Map<String, List<LineItem>> newLineItemsMap = null;
        // Same ascending-id lock order as copyLineItems, for the same reason.
        boolean acquiredFirst = (sourceOrderId.compareTo(destinationOrderId) < 0);
        String first = acquiredFirst ? sourceOrderId : destinationOrderId;
        String last = !acquiredFirst ? sourceOrderId : destinationOrderId;
        synchronized (getLock(first)) {
            synchronized (getLock(last)) {
                Order srcOrder = mCache.load(sourceOrderId);
                Order destOrder = mCache.load(destinationOrderId);
                boolean isValid = srcOrder != null &&
                        destOrder != null &&
                        srcLineItemIds != null && !srcLineItemIds.isEmpty() &&
                        srcOrder.isNotEmptyLineItems() &&
                        !OrderUtils.isLocked(destOrder);

                if (!isValid) {
                    setBadRequestStatus(resultStatus, destOrder);
                } else {
                    Map<String, LineItem> srcLineItems = getLineItemMap(srcOrder.getLineItems());

                    List<LineItem> filteredSrcLineItems = new ArrayList<LineItem>();
                    for (String srcLineItemId : srcLineItemIds) {
                        if (srcLineItems.containsKey(srcLineItemId)) {
                            filteredSrcLineItems.add(srcLineItems.get(srcLineItemId));
                        }
                    }

                    if (!filteredSrcLineItems.isEmpty()) {
                        try {
                            // Discounts and modifications are re-created inside this call after
                            // the bulk post.
                            newLineItemsMap = createNewlineItemsFromExisting(destOrder, filteredSrcLineItems, isPaymentLineItems);
                        } catch (JSONException e) {
                            ALog.e(this, "exception occurred when creating bulk line items", e);
                            // 999 marks a JSON failure while building the bulk request; the
                            // exception's message is appended when it has one.
                            resultStatus.setStatus(999, "exception occurred when creating bulk line items: " + (e.getMessage() != null ? e.getMessage() : ""));
                            return null;
                        }

                        Order notifyOrder = refreshAndUpdateOrder(destOrder, resultStatus, Binder.getCallingPid());

                        ArrayList<String> lineItemIds = new ArrayList<String>(), itemIds = new ArrayList<String>();
                        // Iterates a HashMap, so the id lists follow its order rather than the
                        // caller's; itemIds and lineItemIds stay paired.
                        for (List<LineItem> newLineItems : newLineItemsMap.values()) {
                            for (LineItem lineItem : newLineItems) {
                                if (lineItem.getItem() != null) {
                                    itemIds.add(lineItem.getItem().getId());
                                } else {
                                    itemIds.add(null);
                                }

                                lineItemIds.add(lineItem.getId());
                            }
                        }
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onLineItemsAdded(destinationOrderId, lineItemIds);
                            }
                        });
                        // The v2 callback above is sent either way; only the broadcast intent
                        // depends on this flag.
                        if (replicateSuccessBroadcast) {
                            broadcastLineItemsAdded(notifyOrder.getId(), itemIds, lineItemIds);
                        }
                    }
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- sourceOrderId: %s, destinationOrderId: %s, newLineItems: %s, resultStatus: %s",
                    sourceOrderId, destinationOrderId, newLineItemsMap, resultStatus);
        }
        return newLineItemsMap;
    }

    /**
     * Sets a note on one line item and posts the whole line. OrderUtils.isLocked is not consulted
     * here, so a note can be set on a locked order. The save goes through updateCachedOrder alone,
     * so state and total are not recomputed. An unknown line item id leaves the order unchanged
     * with no status set.
     */
    public Order setLineItemNote(String id, String lineItemId, String note, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ id: %s, lineItemId: %s, note: %s", id, lineItemId, note);
        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            // A missing order or an empty line item id gives a bare 400 with no message.
            if (order == null || TextUtils.isEmpty(lineItemId)) {
                resultStatus.setStatusCode(400);
            } else {
                LineItem li = getLineItem(order, lineItemId);
                if (li != null) {
                    li.setNote(note);
                    mEndpoints.updateLineItem(id, lineItemId, li);
                    // Skips refreshOrder; only the change log reset, cache save, v1 notification
                    // and 202 apply.
                    order = updateCachedOrder(order, resultStatus, Binder.getCallingPid());
                    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                        @Override
                        public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                            l.onOrderUpdated(id, onCallingProcess);
                        }
                    });
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItemId: %s, note: %s, resultStatus%s", id, lineItemId, note, resultStatus);
        }

        return order;
    }

    /**
     * Validates the modifier and builds a Modification from its name, alternate name and price.
     * addLineItemModification gives it a new id and posts it with createModifier, then the order
     * is refreshed. A line item id not on the order returns the loaded order with no change and no
     * status set.
     */
    public Order addLineItemModification(final String id, String lineItemId, Modifier modifier, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, modifier: %s", id, lineItemId, (modifier != null ? modifier : null));

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            // validate runs only after the null and emptiness checks pass, and the lock check
            // last.
            boolean isValid = order != null &&
                    modifier != null &&
                    !TextUtils.isEmpty(lineItemId) &&
                    (order.isNotEmptyLineItems()) &&
                    validate(modifier, resultStatus) &&
                    !OrderUtils.isLocked(order);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                LineItem li = getLineItem(order, lineItemId);
                if (li != null) {
                    // The id is assigned inside addLineItemModification, so it is read for the
                    // callback only after that call.
                    Modification modification = createModification(modifier);
                    addLineItemModification(id, li, modification);
                    order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                    final List<String> lineItemIds = new ArrayList<String>(Arrays.asList(lineItemId));
                    final List<String> modificationIds = new ArrayList<String>(Arrays.asList(modification.getId()));
                    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                        @Override
                        public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                            l.onLineItemModificationsAdded(id, lineItemIds, modificationIds);
                        }
                    });
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItemId: %s, resultStatus%s", id, lineItemId, resultStatus);
        }

        return order;
    }

    /**
     * Adds `quantity` copies of one modifier to every listed line item, each copy with its own id
     * and post. For example, two ids and quantity 2 give four modifications. changedLineItemIds
     * then repeats each line id twice, so it pairs one-to-one with modificationIds. Unknown ids
     * are skipped.
     */
    public Order addBatchLineItemModifications(final String id, List<String> lineItemIds, Modifier modifier, int quantity, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, modifier: %s", id, lineItemIds, (modifier != null ? modifier : null));

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    modifier != null &&
                    (lineItemIds != null) &&
                    (quantity > 0) &&
                    validate(modifier, resultStatus) &&
                    !OrderUtils.isLocked(order);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                // Lookup by id, so each listed id resolves to at most one line on the order.
                Map<String, LineItem> orderLineItems = getLineItemMap(order.getLineItems());
                final List<String> changedLineItemIds = new ArrayList<>(), modificationIds = new ArrayList<>();
                for (String lineItemId : lineItemIds) {
                    LineItem li = orderLineItems.get(lineItemId);
                    if (li == null) continue;

                    // Each pass creates a new Modification object, so no two copies share an id.
                    for (int i = 0; i < quantity; i++) {
                        Modification modification = createModification(modifier);
                        addLineItemModification(id, li, modification);
                        changedLineItemIds.add(li.getId());
                        modificationIds.add(modification.getId());
                    }
                }

                order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                    @Override
                    public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                        l.onLineItemModificationsAdded(id, changedLineItemIds, modificationIds);
                    }
                });
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItemId: %s, resultStatus%s", id, lineItemIds, resultStatus);
        }

        return order;
    }

    /**
     * Removes modifications by id from one line item, posting one deleteModifier for each removed
     * entry. Ids not on the line are ignored; if none match, nothing is posted, saved or notified
     * and no status is set.
     */
    public Order deleteLineItemModifications(final String id, String lineItemId, List<String> modificationIds, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, modificationIds: %s", id, lineItemId, modificationIds);


        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    !TextUtils.isEmpty(lineItemId) &&
                    (modificationIds != null) && !modificationIds.isEmpty() &&
                    !OrderUtils.isLocked(order);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                List<LineItem> allLineItems = order.getLineItems();
                LineItem modLineItem = getLineItem(order, lineItemId);
                if (modLineItem != null) {
                    List<Modification> allModifications = modLineItem.getModifications();
                    List<Modification> toKeepModifications = new ArrayList<>();
                    List<Modification> toDeleteModifications = new ArrayList<>();
                    if (allModifications != null && !allModifications.isEmpty()) {
                        for (Modification mod : allModifications) {
                            // Linear contains on the caller's list; duplicates in modificationIds
                            // have no extra effect.
                            if (!modificationIds.contains(mod.getId())) {
                                toKeepModifications.add(mod);
                            } else {
                                toDeleteModifications.add(mod);
                            }
                        }
                    }

                    // An emptied line uses clearModifications instead of an empty list.
                    if (!toDeleteModifications.isEmpty()) {
                        if (toKeepModifications.isEmpty()) {
                            modLineItem.clearModifications();
                        } else {
                            modLineItem.setModifications(toKeepModifications);
                        }

                        order.setLineItems(allLineItems);
                        for (Modification mod : toDeleteModifications) {
                            mEndpoints.deleteModifier(id, lineItemId, mod.getId());
                        }

                        order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onOrderUpdated(id, onCallingProcess);
                            }
                        });
                    }
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItemId: %s, modificationIds: %s, resultStatus: %s", id, lineItemId, modificationIds, resultStatus);
        }


        return order;
    }

    /**
     * Replaces a line item with a new line for another inventory item; a line with modifications
     * or discounts is refused. The new line reuses the original's unit quantity if the new item is
     * per-unit and its price if the new item is variable-price; otherwise the new item's inventory
     * price applies. The original line stays on the order, marked exchanged and pointing to the
     * new line's id.
     */
    public LineItem exchangeItem(String orderId, String lineItemId, String itemId, String binName, String userData, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, oldLineItemId: %s, itemId: %s, resultStatus: %s", orderId, lineItemId, itemId, resultStatus);

        LineItem result = null;
        // The identity is cleared for the whole locked section, including the blocking endpoint
        // call.
        long token = Binder.clearCallingIdentity();
        synchronized (getLock(orderId)) {
            final Order order = mCache.load(orderId);
            Item item = getItem(itemId);
            if (order == null || TextUtils.isEmpty(lineItemId) || item == null) {
                setBadRequestStatus(resultStatus, order);
            } else {
                LineItem originalLineItem = null;
                List<LineItem> lineItems = order.getLineItems();
                if (lineItems != null && !lineItems.isEmpty()) {
                    // Scans every line without breaking, so if ids repeat, the last match wins.
                    for (LineItem candidate : order.getLineItems()) {
                        if (lineItemId.equals(candidate.getId())) {
                            originalLineItem = candidate;
                        }
                    }
                }

                if (originalLineItem == null) {
                    resultStatus.setStatusCode(400);
                    resultStatus.setStatusMessage("cannot find lineItem with id: " + lineItemId);
                } else if (originalLineItem.isNotEmptyModifications() ||
                            originalLineItem.isNotEmptyDiscounts()) {
                    resultStatus.setStatusCode(400);
                    resultStatus.setStatusMessage("cannot exchange items that have modifications or discounts");
                } else {
                    // The new line is built with the inventory item's tax rates, which addLineItem
                    // below replaces with the original line's rates.
                    LineItem li = createLineItemFromInventoryItem(order, item, originalLineItem.getUnitQty(), originalLineItem.getPrice(), binName, userData);
                    // Marks the original in memory before the blocking post.
                    originalLineItem.setExchanged(true);
                    originalLineItem.setExchangedLineItem(new Reference().setId(li.getId()));
                    // Posts the new line and the exchange in one blocking call, so addLineItem
                    // below is called with seedPersistence false.
                    mEndpoints.exchangeLineItemBlocking(orderId, li.getId(), li, lineItemId);

                    addLineItem(order, li, originalLineItem.getTaxRates(), false);
                    Order notifyOrder = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                    // No v2 callback is sent here. Listeners learn of the exchange through the v1
                    // update from the save and through the EXCHANGED_PROCESSED intent.
                    broadcastExchangeProcess(notifyOrder.getId(), originalLineItem, li);
                    result = li;
                }
            }
        }
        Binder.restoreCallingIdentity(token);

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, oldLineItemId: %s, itemId: %s, resultStatus: %s", orderId, lineItemId, itemId, resultStatus);
        }


        return result;
    }

    /**
     * Appends an order-level discount. addDiscount assigns it a new id that overwrites any id the
     * caller set, posts it, and then refreshes the order. The caller's Discount object itself
     * receives the id, which addDiscount2 relies on.
     */
    public Order addDiscount(final String id, final Discount discount, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        Order order;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    discount != null &&
                    validate(discount, resultStatus);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                List<Discount> allDiscounts;
                if (order.isNotEmptyDiscounts()) {
                    allDiscounts = new ArrayList<>(order.getDiscounts());
                } else {
                    allDiscounts = new ArrayList<>();
                }

                // The id is set on the caller's object, before the post and the callback read it.
                discount.setId(Ids.nextBase32Id());
                allDiscounts.add(discount);

                // A new list is set so the order records a change to its discounts.
                order.setDiscounts(allDiscounts);
                mEndpoints.createDiscount(id, null, discount.getId(), discount);
                Order newOrder = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                    @Override
                    public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                        l.onOrderDiscountAdded(id, discount.getId());
                    }
                });
                return newOrder;
            }
            // Reached only on invalid input, with 400 already set.
            return null;
        }
    }

    /**
     * Returns the caller's Discount object: with the newly assigned id on success, or unchanged on
     * failure. The caller must check resultStatus to tell which.
     */
    public Discount addDiscount2(String id, Discount discount, ResultStatus resultStatus) throws RemoteException {
        addDiscount(id, discount, resultStatus);
        return discount;
    }

    /**
     * Removes order-level discounts by id, posting one deleteDiscount for each match. Ids not on
     * the order are ignored; if none match, nothing is posted or notified.
     */
    public Order deleteDiscounts(final String id, List<String> discountIds, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, discountIds: %s", id, discountIds);

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    (discountIds != null) && !discountIds.isEmpty() &&
                    !OrderUtils.isLocked(order);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                List<Discount> toKeepDiscounts = new ArrayList<>();
                List<Discount> toDeleteDiscounts = new ArrayList<>();
                List<Discount> allDiscounts = order.getDiscounts();
                if (allDiscounts != null && !allDiscounts.isEmpty()) {
                    for (Discount discount : allDiscounts) {
                        // Any discount whose id is not listed is kept, in its original order.
                        if (!discountIds.contains(discount.getId())) {
                            toKeepDiscounts.add(discount);
                        } else {
                            toDeleteDiscounts.add(discount);
                        }
                    }
                }
                if (!toDeleteDiscounts.isEmpty()) {
                    if (toKeepDiscounts.isEmpty()) {
                        order.clearDiscounts();
                    } else {
                        order.setDiscounts(toKeepDiscounts);
                    }

                    List<String> deletedDiscountIds = new ArrayList<>();
                    for (Discount discount : toDeleteDiscounts) {
                        // null as the line item id marks the discount as order-level, matching how
                        // createDiscount is called in addDiscount.
                        mEndpoints.deleteDiscount(id, null, discount.getId());
                        deletedDiscountIds.add(discount.getId());
                    }
                    order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                        @Override
                        public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                            l.onOrderDiscountsDeleted(id, deletedDiscountIds);
                        }
                    });
                }
            }
        }
        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, discountIds: %s, resultStatus%s", id, discountIds, resultStatus);
        }
        return order;
    }

    /**
     * Adds one discount to one line item, validating it first. The new id is assigned inside
     * addLineItemDiscount before the callback reads it. A line id not on the order returns the
     * loaded order with no change and no status set.
     */
    public Order addLineItemDiscount(final String id, final String lineItemId, Discount discount, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, discount%s", id, lineItemId, (discount != null ? discount : null));

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    !TextUtils.isEmpty(lineItemId) &&
                    (discount != null) &&
                    validate(discount, resultStatus) &&
                    !OrderUtils.isLocked(order);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                LineItem li = getLineItem(order, lineItemId);
                if (li != null) {
                    // Assigns the id, appends the discount to the line and posts it; the refresh
                    // below saves the order.
                    addLineItemDiscount(id, li, discount);
                    order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                    final List<String> lineItemIds = new ArrayList<>(Arrays.asList(lineItemId));
                    final List<String> discountIds = new ArrayList<>(Arrays.asList(discount.getId()));
                    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                        @Override
                        public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                            l.onLineItemDiscountsAdded(id, lineItemIds, discountIds);
                        }
                    });
                }
            }
        }

        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItemId: %s, discount%s", id, lineItemId , (discount == null ? null : discount));
        }

        return order;
    }

    /**
     * Returns the caller's Discount object: with the newly assigned id on success, or unchanged on
     * failure.
     */
    public Discount addLineItemDiscount2(String id, String lineItemId, Discount discount, ResultStatus resultStatus) throws RemoteException {
        addLineItemDiscount(id, lineItemId, discount, resultStatus);
        return discount;
    }

    /**
     * Pairs lineItemIds[i] with discounts[i], so both lists must be the same size. An id not on
     * the order skips its discount, but the index still advances. For example, ids [a, x, b] with
     * discounts [d0, d1, d2], where x is unknown, gives a→d0 and b→d2, and d1 is not used.
     */
    public Order addBatchLineItemDiscounts(final String id, List<String> lineItemIds, List<Discount> discounts, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, discount%s", id, lineItemIds, (discounts != null ? discounts : null));

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    (lineItemIds != null) &&
                    (discounts != null) && (discounts.size() == lineItemIds.size()) &&
                    (order.isNotEmptyLineItems()) &&
                    !OrderUtils.isLocked(order);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                Map<String, LineItem> orderLineItems = getLineItemMap(order.getLineItems());
                final List<String> changedLineItemIds = new ArrayList<>(), discountIds = new ArrayList<>();
                // A shared index, advanced on every pass, including skipped ids.
                int i = 0;
                for (String lineItemId : lineItemIds) {
                    LineItem li = orderLineItems.get(lineItemId);
                    if (li != null) {
                        addLineItemDiscount(id, li, discounts.get(i));
                        changedLineItemIds.add(li.getId());
                        discountIds.add(discounts.get(i).getId());
                    }
                    i++;
                }

                order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                    @Override
                    public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                        l.onLineItemDiscountsAdded(id, changedLineItemIds, discountIds);
                    }
                });
            }
        }
        if (LogConfig.DEBUG) {
            ALog.i(this, "- order: %s, lineItemId: %s, discount%s", id, lineItemIds, (discounts != null ? discounts : null));
        }
        return order;
    }

    /**
     * Removes discounts by id from one line item, posting one deleteDiscount for each match, and
     * returns the refreshed order. If the line or the ids do not match, the loaded order is
     * returned unchanged with no status set.
     */
    public Order deleteLineItemDiscounts(String id, String lineItemId, List<String> discountIds, ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, lineItemId: %s, discountIds%s", id, lineItemId, discountIds);
        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    !TextUtils.isEmpty(lineItemId) &&
                    (discountIds != null) && !discountIds.isEmpty() &&
                    !OrderUtils.isLocked(order);
            if (!isValid) {
                setBadRequestStatus(resultStatus, order);
            } else {
                List<LineItem> allLineItems = order.getLineItems();
                LineItem li = getLineItem(order, lineItemId);
                if (li != null) {
                    List<Discount> allDiscounts = li.getDiscounts();
                    List<Discount> toKeepDiscounts = new ArrayList<>();
                    List<Discount> toDeleteDiscounts = new ArrayList<>();
                    if (allDiscounts != null && !allDiscounts.isEmpty()) {
                        for (Discount dis : allDiscounts) {
                            if (!discountIds.contains(dis.getId())) {
                                toKeepDiscounts.add(dis);
                            } else {
                                toDeleteDiscounts.add(dis);
                            }
                        }
                    }
                    // An emptied line uses clearDiscounts instead of an empty list.
                    if (!toDeleteDiscounts.isEmpty()) {
                        if (toKeepDiscounts.isEmpty()) {
                            li.clearDiscounts();
                        } else {
                            li.setDiscounts(toKeepDiscounts);
                        }

                        order.setLineItems(allLineItems);
                        for (Discount dis : toDeleteDiscounts) {
                            mEndpoints.deleteDiscount(id, lineItemId, dis.getId());
                        }
                        Order newOrder = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onOrderUpdated(id, onCallingProcess);
                            }
                        });
                        // Returns the refreshed order from inside the lock; the debug log below
                        // runs only on the paths that did not change anything.
                        return newOrder;
                    }
                }
            }
        }
        if (LogConfig.DEBUG) {
            ALog.i(this, "+ order: %s, lineItemId: %s, discountIds%s", id, lineItemId, discountIds);
        }

        return order;
    }

    /**
     * Sets the tip on one of the order's payments, then refreshes and notifies. A tip of 0 is
     * accepted and a negative tip is refused. The tip is then sent either with a blocking call,
     * which may overwrite the 202 set by the refresh, or queued, in which case the local
     * transaction record is also updated. An unknown payment id leaves the order unchanged and no
     * status set.
     */
    public Order addTip(String id, String paymentId, long tipAmount, boolean blocking, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, paymentId: %s, amount: %s", id, paymentId, tipAmount);

        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            // Only the caller's identity is checked here (isCallerClover); no ORDERS_W permission
            // check runs.
            boolean isValid = order != null &&
                    !TextUtils.isEmpty(paymentId) &&
                    (tipAmount >= 0);
            if (!isValid) {
                resultStatus.setStatusCode(400);
            } else {
                if (order.isNotEmptyPayments()) {
                    Payment payment = null;
                    // Stops at the first payment with a matching id.
                    for(Payment pay : order.getPayments()) {
                        if(pay.getId().equals(paymentId)) {
                            payment = pay;
                            break;
                        }
                    }

                    if (payment != null) {

                        // The local tip and the listener notifications come before the tip is sent
                        // to the endpoint.
                        payment.setTipAmount(tipAmount);
                        order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onOrderUpdated(id, onCallingProcess);
                            }
                        });
                        // The blocking variant takes only the payment id and amount and reports
                        // through resultStatus. The queued variant also needs the order id.
                        if (blocking) {
                            mEndpoints.addTipBlocking(paymentId, tipAmount, resultStatus);
                        } else {
                            mEndpoints.addTip(id, paymentId, tipAmount);
                            TransactionEvents.updatePayment(mContext, mAccount, payment);
                        }
                    }
                } else {
                    resultStatus.setStatusCode(400);
                }
            }
        }

        if (LogConfig.DEBUG) ALog.i(this, "- order: %s, paymentId: %s, amount: %s", id, paymentId, tipAmount);


        return order;
    }

    /**
     * Attaches to the cached order a payment that already exists elsewhere. Given srcLineItems,
     * each one that matches an order line and carries a change to its payments is merged into that
     * line, with any other changes it carries included by mergeChanges, and the line's change log
     * is cleared. If none match, 400 and a message are set before the payment is added. Adding
     * goes through addPaymentToOrder, which also handles cash back and the cash drawer.
     */
    @Deprecated
    public Order addPayment(String orderId, Payment payment, List<LineItem> srcLineItems, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;
        ALog.i(this, "+ order: %s, paymentId: %s", orderId, (payment != null ? payment.getId() : null ));

        Order order = null;
        synchronized (getLock(orderId)) {
            order = mCache.load(orderId);
            if (order == null || payment == null) {
                ALog.e(this, "order: %s, payment: %s", (order != null ? order.getId() : null), (payment != null ? payment.getId() : null));
                resultStatus.setStatus(400, "null order or payment, order: " + (order != null ? order.getId() : null) + ", payment: " + payment);
            } else {
                // Without srcLineItems, only the payment itself is added and the lines are left as
                // they are.
                if (srcLineItems != null && !srcLineItems.isEmpty()) {
                    Map<String, LineItem> srcLineItemsMap = getLineItemMap(srcLineItems);
                    List<LineItem> allLineItems = order.getLineItems();
                    List<LineItem> modifiedLineItems = new ArrayList<LineItem>();
                    for (LineItem li : allLineItems) {
                        if (srcLineItemsMap.containsKey(li.getId())) {
                            LineItem srcLi = srcLineItemsMap.get(li.getId());
                            LineItem copySrcLi = srcLi.copyChanges();
                            // only line items whose payments changed are merged
                            if (copySrcLi.hasPayments()) {
                                // Merges the caller's whole change set for this line, not only its
                                // payments.
                                li.mergeChanges(srcLi);
                                modifiedLineItems.add(li);
                            }
                        }
                    }
                    if (!modifiedLineItems.isEmpty()) {
                        for (LineItem li: modifiedLineItems) {
                            li.resetChangeLog();
                        }
                    } else {
                        ALog.e(this, "invalid srcLineItems - no matching line items found, order: %s, paymentId: %s", (order != null ? order.getId() : null), (payment != null ? payment.getId() : null));
                        resultStatus.setStatus(400, "invalid srcLineItems - no matching line items found, order: " + (order != null ? order.getId() : null) + ", payment: " + payment);
                    }
                }

                // Adds the payment, stamps this device on it, refreshes when something changed,
                // and sends the transaction record, intent and v2 callback.
                order = addPaymentToOrder(order, payment, resultStatus);
                if (order == null) {
                    ALog.e(this, "failed adding payment to order, order: %s, payment: %s", (order != null ? order.getId() : null), (payment != null ? payment.getId() : null));
                    resultStatus.setStatus(400, "failed adding payment to order, order: " + (order != null ? order.getId() : null) + ", payment: " + payment);
                }

                // Offline payments are recorded in the cache's blacklist for this order;
                // removePayment takes them off again.
                if (Boolean.TRUE.equals(payment.getOffline())) {
                    mCache.addBlacklistedOrderPayment(orderId, payment.getId());
                }
            }
        }
        ALog.i(this, "- orderId: %s, payment: %s", orderId, (payment != null ? payment.getId() : null ));
        return order;
    }

    /**
     * Same flow as addPayment, but through addPaymentToOrder2. That helper does not open the cash
     * drawer or record cash back, refreshes only when the payment is new or its pending extra data
     * changed, and sends the v2 callback only for a new payment.
     */
    public Order addPayment2(String orderId, Payment payment, List<LineItem> srcLineItems, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;
        ALog.i(this, "+ orderId: %s, paymentId: %s", orderId, (payment != null ? payment.getId() : null ));

        Order order = null;
        synchronized (getLock(orderId)) {
            order = mCache.load(orderId);
            if (order == null || payment == null) {
                ALog.e(this, "order: %s, payment: %s", (order != null ? order.getId() : null), (payment != null ? payment.getId() : null));
                resultStatus.setStatus(400, "null order or payment, order: " + (order != null ? order.getId() : null) + ", payment: " + payment);
            } else {
                if (srcLineItems != null && !srcLineItems.isEmpty()) {
                    Map<String, LineItem> srcLineItemsMap = getLineItemMap(srcLineItems);
                    List<LineItem> allLineItems = order.getLineItems();
                    List<LineItem> modifiedLineItems = new ArrayList<LineItem>();
                    for (LineItem li : allLineItems) {
                        if (srcLineItemsMap.containsKey(li.getId())) {
                            LineItem srcLi = srcLineItemsMap.get(li.getId());
                            LineItem copySrcLi = srcLi.copyChanges();
                            // only line items whose payments changed are merged
                            if (copySrcLi.hasPayments()) {
                                li.mergeChanges(srcLi);
                                modifiedLineItems.add(li);
                            }
                        }
                    }
                    if (!modifiedLineItems.isEmpty()) {
                        for (LineItem li: modifiedLineItems) {
                            li.resetChangeLog();
                        }
                    } else {
                        ALog.e(this, "invalid srcLineItems - no matching line items found, order: %s, paymentId: %s", (order != null ? order.getId() : null), (payment != null ? payment.getId() : null));
                        resultStatus.setStatus(400, "invalid srcLineItems - no matching line items found, order: " + (order != null ? order.getId() : null) + ", payment: " + payment);
                    }
                }

                // On success the returned order is the refreshed and saved one.
                order = addPaymentToOrder2(order, payment, resultStatus);
                if (order == null) {
                    ALog.e(this, "failed adding payment to order, order: %s, payment: %s", (order != null ? order.getId() : null), (payment != null ? payment.getId() : null));
                    resultStatus.setStatus(400, "failed adding payment to order, order: " + (order != null ? order.getId() : null) + ", payment: " + payment);
                }

                if (Boolean.TRUE.equals(payment.getOffline())) {
                    mCache.addBlacklistedOrderPayment(orderId, payment.getId());
                }
            }
        }
        ALog.i(this, "- orderId: %s, paymentId: %s", orderId, (payment != null ? payment.getId() : null ));
        return order;
    }

    /**
     * Starts a payment for the order. The two card-style tender keys tested here go online when no
     * pay task is queued and the merchant is connected, or its state is unknown. Otherwise, if
     * isAllowOffline is true, the request is queued and a local Payment is built; if not, the call
     * fails with 500 and the offline error text. Any other tender with a label key is only queued
     * (202), optionally with a note, and returns no Payment. A cash tender also records a cash
     * management event.
     */
    public Payment pay(String id, PaymentRequest paymentRequest, boolean isAllowOffline, String note, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, paymentRequest: %s, isAllowOffline: %s, note:  %s",
                id, (paymentRequest != null ? paymentRequest : null), isAllowOffline, note);

        Payment result = null;

        synchronized (getLock(id)) {
            final Order order = mCache.load( id );
            if (order == null || paymentRequest == null || !validate(paymentRequest, resultStatus)) {
                resultStatus.setStatusCode(400);
            } else {
                // The request id is set before branching, so the queued request, the payment note
                // and the cash event note all carry it.
                final String paymentId = Ids.nextBase32Id();
                paymentRequest.setId(paymentId);
                final Tender tender = paymentRequest.getTender();
                // A tender without a label key skips every branch, and the check after the
                // branches then sets 500.
                if(tender.isNotNullLabelKey()) {
                    if ("com.calvotro.tender.credit_card".equals(tender.getLabelKey()) ||
                            "com.calvotro.tender.level_up".equals(tender.getLabelKey())) {
                        Merchant.ConnectionState state = mMerchantImpl.getConnectionStatus();
                        // A pay already in the task queue forces the offline path even when
                        // connected, so a new card payment is not sent online while a queued pay
                        // is still pending.
                        if (!TaskQueueHelper.queueContainsPay(mContext, mAccount) &&
                                (state == Merchant.ConnectionState.CONNECTED ||
                                        state == Merchant.ConnectionState.UNKNOWN)) {
                            result = submitOnlineCreditCardPayment(order, paymentRequest, resultStatus);
                        } else if (isAllowOffline) {
                            // The offline path always produces a Payment, so 500 can then come
                            // only from adding it to the order.
                            result = submitOfflineCreditCardPayment(order, paymentRequest, resultStatus);
                        } else {
                            // Neither online nor allowed offline: 500 with the localized
                            // offline-card error and a null result.
                            resultStatus.setStatusCode(500);
                            resultStatus.setStatusMessage(mContext.getString(R.string.err_offline_card_payment));
                        }
                    } else {
                        //Only queue the payment request if it isn't a credit card or level up payment
                        mEndpoints.queuePay(id, paymentRequest);
                        // 202 means the payment is queued; the caller gets no Payment back for
                        // these tenders.
                        resultStatus.setStatusCode(202);

                        // A note is queued against the same payment id only when one was passed.
                        if (note != null) {
                            mEndpoints.queuePaymentNote(id, paymentRequest.getId(), note);
                        }

                        // Records a transaction cash event for the requested amount, with a note
                        // naming the order and payment ids, attributed to the active employee.
                        if ("com.calvotro.tender.cash".equals(tender.getLabelKey())) {
                            Clover clover = mCloverBinder.getClover(new ResultStatus());
                            CashManagementHelper.addCashEvent(mContext, clover,
                                    CashEvent.EventType.TRANSACTION, paymentRequest.getAmount(),
                                    "Order ID: " + id + "\nPayment ID: " + paymentId,
                                    mMerchantImpl.getActiveEmployee().getId());
                        }
                    }
                }
                final Payment finalResult = result;
                if (finalResult != null) {
                    // Reloads from the cache rather than reusing `order`. addPaymentToOrder adds
                    // the payment, refreshes and notifies, and a null return is reported as 500.
                    Order notifyOrder = addPaymentToOrder( mCache.load(id), finalResult, resultStatus );
                    if (notifyOrder == null) {
                        resultStatus.setStatusCode(500);
                    }
                } else if (!tender.isNotNullLabelKey()) {
                    // No label key at all: 500 and a null result.
                    resultStatus.setStatusCode(500);
                }
            }
        }

        if (LogConfig.DEBUG) ALog.i(this, "- order: %s, paymentRequest: %s, isAllowOffline: %s, note:  %s",
                id, (paymentRequest != null ? paymentRequest : null), isAllowOffline, note);

        return result;
    }

    /**
     * Sends the payment synchronously. The endpoint may set resultStatus itself; any exception is
     * counted, turned into 500, and returns null.
     */
    private Payment submitOnlineCreditCardPayment(final Order order, PaymentRequest paymentRequest, ResultStatus resultStatus) throws RemoteException {
        Payment result;

        try {
            result = mEndpoints.pay(order.getId(), paymentRequest, resultStatus);
        } catch (Exception e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
            resultStatus.setStatusCode(500);
            result = null;
        }

        return result;
    }

    /**
     * Queues the request, then builds a local Payment from it: a new id of its own, with employee,
     * amount, times, tender, cash tendered, tip, tax and line-item payments taken from the
     * request. It is marked offline with result SUCCESS. A request with card details also gets a
     * pending AUTH card transaction with the last four digits.
     */
    private Payment submitOfflineCreditCardPayment(final Order order, PaymentRequest paymentRequest, ResultStatus resultStatus) throws RemoteException {
        Payment result;
        mEndpoints.queuePay(order.getId(), paymentRequest);
        // Its id comes from a separate Ids.nextBase32Id call, not from the request id set in pay.
        Payment newPayment = new Payment();
        newPayment.setId(Ids.nextBase32Id());
        newPayment.setEmployee(new Reference().setId(paymentRequest.getEmployeeId()));
        newPayment.setAmount(paymentRequest.getAmount());
        newPayment.setClientCreatedTime(paymentRequest.getTimestamp());
        newPayment.setCreatedTime(paymentRequest.getTimestamp());
        newPayment.setTender(paymentRequest.getTender());
        newPayment.setCashTendered(paymentRequest.getCashTendered());
        newPayment.setTipAmount(paymentRequest.getTipAmount());
        if (paymentRequest.isNotNullCard()) {
            CardTransaction tx = new CardTransaction();
            PaymentRequestCardDetails card = paymentRequest.getCard();
            tx.setLast4(card.getLast4());
            tx.setType(CardTransactionType.AUTH);
            tx.setState(CardTransactionState.PENDING);
            // A card entered by hand is marked OFFLINE_KEYED; any other card entry is marked
            // OFFLINE_SWIPED.
            if (card.getManualEntered()) {
                tx.setEntryType(CardEntryType.OFFLINE_KEYED);
            } else {
                tx.setEntryType(CardEntryType.OFFLINE_SWIPED);
            }
            newPayment.setCardTransaction(tx);
        }
        newPayment.setLineItemPayments(paymentRequest.getLineItems());
        newPayment.setOrder(new Reference().setId(order.getId()));
        // The offline flag is what makes addPayment and addPayment2 blacklist the payment in the
        // cache; pay itself goes through addPaymentToOrder, which does not.
        newPayment.setOffline(true);
        newPayment.setTaxAmount(paymentRequest.getTaxAmount());
        newPayment.setResult(Result.SUCCESS);
        result = newPayment;
        return result;
    }


    /**
     * Void without a reference, card details, reason, note or extra data; updateVoids then falls
     * back to USER_CANCEL.
     */
    public Order voidPayment(String orderId, String paymentId, ResultStatus resultStatus) throws RemoteException {
        return doVoidPayment(orderId, paymentId, null, null, null, null, null, resultStatus, null);
    }

    /**
     * Adds the reference, reason and note.
     */
    public Order voidPayment2(String orderId, String paymentId, String renumerationReference, VoidReason voidReason, String voidNote, ResultStatus resultStatus) throws RemoteException {
        return doVoidPayment(orderId, paymentId, renumerationReference, null, null, voidReason, voidNote, resultStatus, null);
    }

    /**
     * Adds extra void data to the voidPayment2 arguments.
     */
    public Order voidPayment3(String orderId, String paymentId, String renumerationReference, Map<String, String> extraVoidData, VoidReason voidReason, String voidNote, ResultStatus resultStatus) throws RemoteException {
        return doVoidPayment(orderId, paymentId, renumerationReference, null, null, voidReason, voidNote, resultStatus, extraVoidData);
    }

    /**
     * Adds card details for the void, without transaction info.
     */
    public Order voidPaymentWithCard(String orderId, String paymentId, String renumerationReference, PaymentRequestCardDetails voidCardDetails, VoidReason voidReason, String voidNote, ResultStatus resultStatus) throws RemoteException {
        return doVoidPayment(orderId, paymentId, renumerationReference, voidCardDetails, null, voidReason, voidNote, resultStatus, null);
    }

    /**
     * Adds card transaction info to the voidPaymentWithCard arguments.
     */
    public Order voidPaymentCardPresent(String orderId, String paymentId, String renumerationReference, PaymentRequestCardDetails voidCardDetails, TransactionInfo cardTransactionInfo, VoidReason voidReason, String voidNote, ResultStatus resultStatus) throws RemoteException {
        return doVoidPayment(orderId, paymentId, renumerationReference, voidCardDetails, cardTransactionInfo, voidReason, voidNote, resultStatus, null);
    }

    /**
     * The fullest variant: card details, transaction info and extra data.
     */
    public Order voidPaymentCardPresent2(String orderId, String paymentId, String renumerationReference, PaymentRequestCardDetails voidCardDetails, TransactionInfo cardTransactionInfo, Map<String, String> extraVoidData, VoidReason voidReason, String voidNote, ResultStatus resultStatus) throws RemoteException {
        return doVoidPayment(orderId, paymentId, renumerationReference, voidCardDetails, cardTransactionInfo, voidReason, voidNote, resultStatus, extraVoidData);
    }

    /**
     * Voids a payment. updateVoids copies it into the order's voids as VOIDED with the given
     * reason and cancels a still-pending pay task. removePayment then takes it off the order and
     * its line items. After that the void is queued with every detail given, the transaction
     * record is updated, and the payment's entry is deleted from the default payment device's
     * PaymentProphylactic store.
     */
    private Order doVoidPayment(final String id, String paymentId, String renumerationReference, PaymentRequestCardDetails voidCardDetails, TransactionInfo cardTransactionInfo, VoidReason voidReason, String voidNote, ResultStatus resultStatus, Map<String, String> extraVoidData) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        ALog.i(this, "+ order: %s, paymentId: %s", id, paymentId);
        Order order = null;
        synchronized (getLock(id)) {
            order = mCache.load(id);
            boolean isValid = order != null &&
                    !TextUtils.isEmpty(paymentId);
            if (!isValid) {
                resultStatus.setStatus(400, "null order or payment ID");
            } else {
                // Runs before removePayment because it looks the id up among the order's payments;
                // after removal it would find nothing.
                order = updateVoids(paymentId, voidReason, resultStatus, order);

                // Remove the payment locally before queueing the void
                order = removePayment(id, paymentId, new ResultStatus());

                // Queued after the local changes, with every optional detail passed through, null
                // ones included.
                mEndpoints.queueVoid(id, paymentId, renumerationReference, voidCardDetails, cardTransactionInfo, extraVoidData, voidReason, voidNote);
                // Updates the local transaction record for the voided payment id.
                TransactionEvents.voidPaymentId(mContext, mAccount, paymentId);
                resultStatus.setStatusCode(202);

                // Either the device or its PaymentProphylactic store may be absent; each is
                // checked before use.
                PaymentDevice paymentDevice = PaymentDevice.getDefault(mContext);
                if (paymentDevice != null) {
                    PaymentProphylactic paymentProphylactic = paymentDevice.getPaymentProphylactic(mContext);
                    if (paymentProphylactic != null) {
                        paymentProphylactic.delete(paymentId);
                    }
                }
            }
        }
        ALog.i(this, "- order: %s, paymentId: %s", (id), paymentId);
        return order;
    }

    /**
     * Removes a payment by id from the order's payments and from every line item's payment
     * entries; a line left with no entries gets null instead of an empty list. Opens the cash
     * drawer if the tender opens it. For cash back it records a positive cash event that offsets
     * the negative one from addPaymentToOrder, and opens the drawer if it is not already open. An
     * unknown id leaves the order unchanged; 202 is set whenever the order and id are present.
     */
    public Order removePayment(String orderId, String paymentId, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, paymentId: %s",
                orderId, paymentId);
        Order order = null;
        synchronized (getLock(orderId)) {
            order = mCache.load(orderId);
            if (order == null || TextUtils.isEmpty(paymentId)) {
                resultStatus.setStatusCode(400);
            } else {
                if (order.isNotEmptyPayments()) {
                    List<Payment> toKeep = new ArrayList<>();
                    Payment toDelete = null;
                    for (Payment pay : order.getPayments()) {
                        if (pay.getId().equals(paymentId)) {
                            toDelete = pay;
                        } else {
                            toKeep.add(pay);
                        }
                    }

                    if (toDelete != null) {
                        // An order without line items iterates an empty list, so only the payments
                        // list changes.
                        for(LineItem lineItem : order.isNotEmptyLineItems() ? order.getLineItems() : new ArrayList<LineItem>()) {
                            List<LineItemPayment> linePayments = new ArrayList<LineItemPayment>();
                            if(lineItem.getPayments() != null) {
                                for(LineItemPayment linePay : lineItem.getPayments()) {
                                    // A line-item payment entry carries the payment's id, so
                                    // entries for other payments on the same line are kept.
                                    if(!linePay.getId().equals(paymentId)) {
                                        linePayments.add(linePay);
                                    }
                                }
                                //if there are line item payments that did not have this payment id add them back in
                                if(linePayments.size() > 0) {
                                    // A line that had entries for other payments keeps those; a
                                    // line whose only entry was this payment gets null.
                                    lineItem.setPayments(linePayments);
                                } else {
                                    lineItem.setPayments(null);
                                }
                            }
                        }

                        // A new list without the removed payment; the refresh below may move the
                        // state back to open.
                        order.setPayments(toKeep);
                        order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

                        boolean cashEventHappened = false;
                        Tender paymentTender = toDelete.getTender();
                        // Opens the drawer when the removed payment's tender opens it, and
                        // remembers that so the cash-back step does not open it a second time.
                        if(paymentTender.getOpensCashDrawer()) {
                            CashDrawer.open(mContext, mAccount);
                            cashEventHappened = true;
                        }

                        Payment removedPayment = toDelete;
                        // For example, a payment with cash back 2000 was logged as -2000 when
                        // added; this logs +2000.
                        Long cashBackAmount = removedPayment.getCashbackAmount();
                        if(cashBackAmount != null && cashBackAmount > 0L) {
                            try {
                                Clover clover = mCloverBinder.getClover(new ResultStatus());
                                // Manual transactions use a note that leaves out the order id.
                                String note = order.isNotNullManualTransaction() && order.getManualTransaction() ?
                                        mContext.getString(R.string.cash_back_void_event_no_order, removedPayment.getId())
                                        : mContext.getString(R.string.cash_back_void_event, order.getId(), removedPayment.getId());
                                CashManagementHelper.addCashEvent(mContext, clover, CashEvent.EventType.TRANSACTION,
                                        cashBackAmount, note, mMerchantImpl.getActiveEmployee().getId());
                                if(!cashEventHappened) {
                                    CashDrawer.open(mContext, mAccount);
                                }
                            } catch (Exception e) {
                                ALog.e(this, e, "Error updating voided cashback");
                                Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                            }
                        }

                        // Clears any offline blacklist entry that addPayment or addPayment2
                        // recorded for this payment.
                        mCache.removeBlacklistedOrderPayment(orderId, paymentId);
                    }
                }
                resultStatus.setStatusCode(202);
            }
        }

        if (LogConfig.DEBUG) ALog.i(this, "- order: %s, paymentId: %s",
                (orderId), paymentId);
        return order;
    }

    /**
     * Adds a credit to the order with this device and the active employee stamped on it,
     * refreshes, records the transaction and sends CREDIT_PROCESSED. On success the credit is
     * returned from inside the try block. If an exception occurs, 500 is set and the credit is
     * still returned.
     */
    public Credit addCredit(String orderId, Credit newCredit, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, credit: %s", orderId, (newCredit != null ? newCredit : null));

        Credit credit = null;
        synchronized (getLock(orderId)) {
            Order order = mCache.load(orderId);
            boolean isValid = order != null &&
                    newCredit != null &&
                    validate(newCredit, resultStatus);
            if (!isValid) {
                resultStatus.setStatusCode(400);
            } else {
                try {
                    if (newCredit == null) {
                        resultStatus.setStatusCode(500);
                    } else {
                        // Overwrites any device or employee the caller set on the credit.
                        newCredit.setDevice(new Reference().setId(mMerchantImpl.getDeviceId()));
                        newCredit.setEmployee(new Reference().setId(mMerchantImpl.getActiveEmployee().getId()));
                        List<Credit> allCredits;
                        if (order.isNotEmptyCredits()) {
                            allCredits = new ArrayList<>(order.getCredits());
                        } else {
                            allCredits = new ArrayList<>();
                        }
                        allCredits.add(newCredit);

                        order.setCredits(allCredits);


                        // Set before the refresh, which sets 202 again.
                        resultStatus.setStatusCode(202);
                        Order notifyOrder = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                        final Credit newCredit2 = newCredit;
                        notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                            @Override
                            public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                                l.onCreditProcessed(orderId, newCredit2.getId());
                            }
                        });

                        // The local transaction record and the intent come after the save and the
                        // v2 callback.
                        TransactionEvents.addCredit(mContext, mAccount, newCredit);
                        broadcastCreditProcessed(notifyOrder.getId(), newCredit.getId(), newCredit.getAmount());
                        return newCredit;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                    resultStatus.setStatusCode(500);
                }
                // Reached only after an exception; the caller still gets the credit object, so the
                // status must be checked.
                credit = newCredit;
            }
        }

        if (LogConfig.DEBUG) ALog.i(this, "- order: %s, credit: %s", orderId, (newCredit == null ? null : newCredit));

        return credit;
    }

    /**
     * Not supported: always 501 and null.
     */
    public Order deleteCredit(String orderId, String creditId, ResultStatus resultStatus) throws RemoteException {
        resultStatus.setStatusCode(501);
        return null;
    }

    /**
     * Queues the refund for later submission, then applies it locally through addLocalRefund.
     * Nothing is sent synchronously.
     */
    public Refund addRefundOffline(String id, Refund refund, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, refund: %s", id, refund != null ? refund : null);

        // Queued before the local checks, with no lock taken.
        mEndpoints.queueRefund(id, refund);
        return addLocalRefund(id, refund, resultStatus);
    }


    /**
     * Applies to the local order a refund that was already processed elsewhere; nothing is posted
     * or queued.
     */
    public Refund addRefund(String id, Refund refund, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, refund: %s", id, refund != null ? refund : null);

        refund = addLocalRefund(id, refund, resultStatus);

        if (LogConfig.DEBUG) ALog.i(this, "- order: %s, refund: %s", id, (refund != null ? refund : null));

        return refund;
    }

    public Refund refund(String id, Refund refund, ResultStatus resultStatus) throws RemoteException {
        return refund2(id, refund, null, resultStatus);
    }

    /**
     * Converts the v3 refund into the v2 request shape, attaches the extra data, and submits it
     * with a blocking call. Only after a success status is it applied locally, using the refund
     * the server returned.
     */
    public Refund refund2(String id, Refund refund, Map<String, String> extraRefundData, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        if (LogConfig.DEBUG) ALog.i(this, "+ order: %s, refund: %s", id, (refund != null ? refund : null));

        // 200 is preset, so a blocking call that leaves the status untouched counts as success.
        resultStatus.setStatusCode(200);
        // The v2 conversion happens before the request is built; extra data is then set directly
        // on the request's refund.
        RefundRequest refundRequest = RefundRequest.createInstance(ObjectConverter.getV2RefundFromV3(refund));
        refundRequest.refund.refundExtraData = extraRefundData;
        Refund result = mEndpoints.addRefundBlocking(refundRequest, resultStatus);

        // A failed submit returns null with the endpoint's status, and the order is left
        // unchanged.
        if (!resultStatus.isSuccess()) {
            return null;
        }

        if (result == null) {
            // fall back to the submitted refund when the server returns none
            result = refund;
        }

        // The local apply may turn a successful submit into 400 if the order has no payments or
        // the refund fails validation.
        result = addLocalRefund(id, result, resultStatus);
        return result;
    }

    /**
     * Finds the credit under the order lock to learn whether its transaction info uses
     * TxFormat.NEXO. It then releases the lock, requests the refund with a blocking call, and
     * records it through addCreditRefund. A null refund from the endpoint returns null with
     * whatever status the endpoint set.
     */
    public CreditRefund vaultedCreditRefund(String orderId, String creditId, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) {
            // Replaces the message isCallerClover already set with this one, keeping 403.
            resultStatus.setStatus(403, "NOT A CLOVER MERCHANT. FORBIDDEN.");
            ALog.d(this, "FORBIDDEN", resultStatus);
            return null;
        }
        ALog.d(this, "order %s, creditId %s", orderId, creditId);
        // Defaults to false when no credit matches.
        boolean isNexo = false;
        synchronized (getLock(orderId)) {
            Order order = mCache.load(orderId);
            // Scans every credit; if ids repeat, the last match decides.
            for (Credit credit : order.getCredits()) {
                if (credit.getId().equals(creditId)) {
                    TransactionInfo transactionInfo = credit.getTransactionInfo();
                    // A credit without transaction info counts as not NEXO.
                    isNexo = transactionInfo == null ? false : TxFormat.NEXO.equals(transactionInfo.getTxFormat());
                }
            }
        }
        // Runs outside the lock, so the order is not held while waiting on the network.
        CreditRefund creditRefund = mEndpoints.addVaultedCreditRefundBlocking(creditId, isNexo, resultStatus);
        return creditRefund == null ? null : addCreditRefund(orderId, creditRefund, resultStatus);
    }

    /**
     * Applies a refund to the cached order. The refund is appended to the order's refunds, its
     * listed line items are marked refunded, and this device and the active employee are stamped
     * on it. It is also appended to its payment's refunds, and every line-item payment entry for
     * that payment is marked refunded. Then come the refresh, 202, the v2 onRefundProcessed
     * callback, the transaction record and the REFUND_PROCESSED intent. Any exception sets 500,
     * but the refund object is still returned.
     */
    private Refund addLocalRefund(final String id, Refund refund, ResultStatus resultStatus) {
        synchronized (getLock(id)) {
            Order order = mCache.load(id);
            // The order must have at least one payment, and the refund must pass validate.
            boolean isValid = order != null &&
                    refund != null &&
                    validate(refund, resultStatus) &&
                    order.isNotEmptyPayments();
            if (!isValid) {
                resultStatus.setStatusCode(400);
            } else {
                try {
                    List<Refund> allRefunds;
                    if (order.isNotEmptyRefunds()) {
                        allRefunds = new ArrayList<>(order.getRefunds());
                    } else {
                        allRefunds = new ArrayList<>();
                    }
                    allRefunds.add(refund);
                    order.setRefunds(allRefunds);

                    // Line items are marked only when both the refund and the order list lines.
                    if (refund.isNotEmptyLineItems() && order.isNotEmptyLineItems()) {
                        List<LineItem> allLineItems = order.getLineItems();
                        // A set of ids so each order line is checked in constant time.
                        Set<String> refundLineItemIds = new HashSet<>();
                        for (Reference refundLineRef : refund.getLineItems()) {
                            refundLineItemIds.add(refundLineRef.getId());
                        }
                        for (LineItem li : allLineItems) {
                            if (refundLineItemIds.contains(li.getId())) {
                                li.setRefunded(true);
                            }
                        }
                    }

                    // Overwrites any device or employee on the incoming refund.
                    refund.setDevice(new Reference().setId(mMerchantImpl.getDeviceId()));
                    refund.setEmployee(new Reference().setId(mMerchantImpl.getActiveEmployee().getId()));

                    // A refund without a payment reference skips the payment and line-item payment
                    // updates.
                    if (refund.isNotNullPayment()) {
                        for (Payment pay : order.getPayments()) {
                            if (pay.getId().equals(refund.getPayment().getId())) {
                                List<Refund> payRefunds;
                                if (pay.isNotEmptyRefunds()) {
                                    payRefunds = new ArrayList<>(pay.getRefunds());
                                } else {
                                    payRefunds = new ArrayList<>();
                                }
                                payRefunds.add(refund);
                                pay.setRefunds(payRefunds);

                                // Marks every line-item payment entry for this payment, on every
                                // line, not only the lines the refund lists.
                                if (order.isNotEmptyLineItems()) {
                                    for (LineItem li : order.getLineItems()) {
                                        if (li.isNotEmptyPayments()) {
                                            for (LineItemPayment lip : li.getPayments()) {
                                                if (lip.getId().equals(pay.getId())) {
                                                    lip.setRefunded(true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Order notifyOrder = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                    // Set after the refresh, so 202 is the final code unless a later step throws.
                    resultStatus.setStatusCode(202);
                    final Refund refund2 = refund;
                    notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                        @Override
                        public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                            l.onRefundProcessed(id, refund2.getId());
                        }
                    });

                    TransactionEvents.addRefund(mContext, mAccount, refund);
                    broadcastRefundProcessed(notifyOrder.getId(), refund);
                } catch (Exception e) {
                    e.printStackTrace();
                    Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                    resultStatus.setStatusCode(500);
                }
            }
        }

        if (LogConfig.DEBUG) ALog.i(this, "- order: %s, refund: %s", id, (refund != null ? refund : null));

        return refund;
    }

    /**
     * Not supported: always 501 and null.
     */
    public Order deleteRefund(String orderId, String refundId, ResultStatus resultStatus) throws RemoteException {
        resultStatus.setStatusCode(501);
        return null;
    }

    /**
     * Stamps this device and the active employee on the credit refund. If the refund names a
     * credit that the order has, an updated Credit is built from the refund's credit JSON and the
     * refund id is linked on both the order's credit and that copy. The order's own employee,
     * device, result, order reference, tender and German info replace the copy's wherever the
     * order's values are set. Then come the refresh, the transaction records and 202; no v2
     * callback is sent.
     */
    public CreditRefund addCreditRefund(String orderId, CreditRefund creditRefund, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        synchronized (getLock(orderId)) {
            final Order order = mCache.load(orderId);
            if (order == null) {
                setBadRequestStatus(resultStatus, order);
                return null;
            }

            Credit creditToUpdate = null;

            // A null creditRefund skips all linking, yet the refresh and the transaction calls
            // below still run.
            if (creditRefund != null) {
                creditRefund.setDevice(new Reference().setId(mMerchantImpl.getDeviceId()));
                creditRefund.setEmployee(new Reference().setId(mMerchantImpl.getActiveEmployee().getId()));

                boolean hasCredits = order.hasCredits();

                // Linking runs only if the refund carries a credit and the order has credits.
                if (creditRefund.hasCredit() && hasCredits) {
                    // Built from the JSON of the refund's credit, so the credit update sent out is
                    // a separate Credit object.
                    creditToUpdate = new Credit(creditRefund.getCredit().getJSONObject());

                    String ctId = creditToUpdate.getId();
                    List<Credit> allCredits = order.getCredits();
                    // The list holds only this refund's id and replaces any credit refunds already
                    // listed on the matching credit.
                    List<CreditRefund> creditRefundAssociatedWithCredit = new ArrayList<>();

                    for (Credit credit : allCredits) {
                        if (credit.getId().equals(ctId)) {
                            CreditRefund crValue = new CreditRefund();
                            crValue.setId(creditRefund.getId());
                            creditRefundAssociatedWithCredit.add(crValue);
                            credit.setCreditRefunds(creditRefundAssociatedWithCredit);
                            creditToUpdate.setCreditRefunds(creditRefundAssociatedWithCredit);

                            // Each field of the order's credit is copied only when it is present,
                            // so missing values keep what came from the refund's credit.
                            if (credit.getEmployee() != null && credit.getEmployee().getId() != null)
                                creditToUpdate.setEmployee(credit.getEmployee());
                            if (credit.getDevice() != null && credit.getDevice().getId() != null)
                                creditToUpdate.setDevice(credit.getDevice());
                            if (credit.getResult() != null)
                                creditToUpdate.setResult(credit.getResult());
                            if (credit.getOrderRef() != null && credit.getOrderRef().getId() != null)
                                creditToUpdate.setOrderRef(credit.getOrderRef());
                            if (credit.getTender() != null)
                                creditToUpdate.setTender(credit.getTender());
                            if (credit.getGermanInfo() != null)
                                creditToUpdate.setGermanInfo(credit.getGermanInfo());
                        }
                    }
                }
            }

            // Saves the order with the linked credit refund; the returned order is not used.
            refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

            TransactionEvents.addCreditRefund(mContext, mAccount, creditRefund);
            TransactionEvents.updateCredit(mContext, mAccount, creditToUpdate);

            resultStatus.setStatusCode(202);
            return creditRefund;
        }
    }

    /**
     * Not supported: always 501 and null.
     */
    public Order deleteCreditRefund(String orderId, String creditRefundId, ResultStatus resultStatus) throws RemoteException {
        resultStatus.setStatusCode(501);
        return null;
    }

    /**
     * Adds a pre-auth: a payment with an id and result AUTH whose id is not already among the
     * order's pre-auths. It is appended to preAuths and the order is refreshed. Pre-auths do not
     * lock the order, because determineOrderState ignores them.
     */
    public Order addPreAuth(String orderId, Payment preAuth, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        // Input is checked before any lock is taken: a missing id, a missing result or a result
        // other than AUTH gives 400.
        if (preAuth == null || TextUtils.isEmpty(preAuth.getId()) || !preAuth.isNotNullResult() || !preAuth.getResult().equals(Result.AUTH)) {
            resultStatus.setStatus(400, "invalid preAuth payment");
            return null;
        }

        synchronized (getLock(orderId)) {
            Order order = mCache.load(orderId);
            if (order == null) {
                resultStatus.setStatus(400, String.format(Locale.US, "unable to find order %s", orderId));
                return null;
            } else if (OrderUtils.getPreAuthById(order, preAuth.getId()) != null) {
                // A duplicate pre-auth id is refused rather than replaced.
                resultStatus.setStatus(400, String.format(Locale.US, "order %s already has preAuth payment %s", orderId, preAuth.getId()));
                return null;
            } else {
                List<Payment> preAuths;
                // A new list copies any existing pre-auths and appends this one.
                if (order.isNotNullPreAuths()) {
                    preAuths = new ArrayList<>(order.getPreAuths());
                } else {
                    preAuths = new ArrayList<>();
                }
                preAuths.add(preAuth);

                order.setPreAuths(preAuths);
                return refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
            }
        }
    }

    /**
     * Turns a pre-auth into a payment on the same order. The capture must carry the pre-auth's id
     * with result SUCCESS, must not already be a payment on the order, and must match an existing
     * pre-auth. The pre-auth is removed and the order saved first, then addPayment2 adds the
     * capture as a payment. For example, pre-auth P with result AUTH plus capture P with SUCCESS
     * leaves P among the payments and gone from preAuths.
     */
    public Order capturePreAuth(String newOrderId, Payment capture, List<LineItem> lineItems, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;
        // SUCCESS is compared by identity, which is valid for an enum constant.
        if (capture == null || TextUtils.isEmpty(capture.getId()) || !capture.isNotNullResult() || capture.getResult() != Result.SUCCESS) {
            resultStatus.setStatus(400, "invalid payment");
            return null;
        }

        synchronized (getLock(newOrderId)) {
            Order newOrder = mCache.load(newOrderId);

            if (newOrder == null) {
                resultStatus.setStatus(400, String.format(Locale.US, "unable to find order %s", newOrderId));
                return null;
            } else if (OrderUtils.getPaymentById(newOrder, capture.getId()) != null) {
                resultStatus.setStatus(400, String.format(Locale.US, "already captured preAuth %s", capture.getId()));
                return null;
            }

            // Matched by the capture's id, so the capture must reuse the pre-auth's id.
            Payment preAuthPayment = OrderUtils.getPreAuthById(newOrder, capture.getId());
            if (preAuthPayment == null) {
                resultStatus.setStatus(400, String.format(Locale.US, "unable to find preAuth %s on order %s", capture.getId(), newOrderId));
                return null;
            }

            List<Payment> preAuths = newOrder.getPreAuths();
            List<Payment> newPreAuths = new ArrayList<>();
            // Keeps every pre-auth except the captured one.
            for (Payment preAuth : preAuths) {
                if (!preAuthPayment.getId().equals(preAuth.getId())) {
                    newPreAuths.add(preAuth);
                }
            }
            newOrder.setPreAuths(newPreAuths);

            // Saves the removal before the payment is added, so the order is stored without the
            // pre-auth even if the payment step fails.
            newOrder = refreshAndUpdateOrder(newOrder, resultStatus, Binder.getCallingPid());

            // Takes this same lock again (reentrant) and re-runs isCallerClover. srcLineItems are
            // merged there as in addPayment.
            return addPayment2(newOrder.getId(), capture, lineItems, resultStatus);
        }
    }

    /**
     * Queued void: the endpoint call is queued rather than made synchronously.
     */
    public Order voidPreAuth(String orderId, String preAuthV2Id, String renumerationReference, VoidReason voidReason, String voidNote, ResultStatus resultStatus) throws RemoteException {
        return voidPreAuth(orderId, preAuthV2Id, renumerationReference, voidReason, voidNote, false, resultStatus);
    }

    /**
     * Online void: the endpoint call blocks until it finishes.
     */
    public Order voidPreAuthOnline(String orderId, String preAuthV2Id, String renumerationReference, VoidReason voidReason, String voidNote, ResultStatus resultStatus) throws RemoteException {
        return voidPreAuth(orderId, preAuthV2Id, renumerationReference, voidReason, voidNote, true, resultStatus);
    }

    /**
     * Refuses an empty id, a missing order, an id already among the voids, and an id that is not a
     * current pre-auth. Otherwise it voids online or queued, moves the pre-auth to the voids as
     * VOIDED, drops it from preAuths and refreshes. Outside the lock it then deletes the id's
     * entry from the payment device's PaymentProphylactic store.
     */
    private Order voidPreAuth(String orderId, String preAuthV2Id, String renumerationReference, VoidReason voidReason, String voidNote, boolean isOnline, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        // Checked before the lock, with the id echoed in the message.
        if (TextUtils.isEmpty(preAuthV2Id)) {
            resultStatus.setStatus(400, String.format(Locale.US, "invalid paymentId %s", preAuthV2Id));
            return null;
        }

        Order updateOrder;
        synchronized (getLock(orderId)) {
            // Load passed in order
            Order order = mCache.load(orderId);
            if (order == null) {
                resultStatus.setStatus(400, String.format(Locale.US, "unable to find order %s", orderId));
                return null;
            } else if (OrderUtils.getVoidById(order, preAuthV2Id) != null) {
                // Already voided
                resultStatus.setStatus(400, String.format(Locale.US, "already voided payment %s", preAuthV2Id));
                return null;
            } else if (OrderUtils.getPreAuthById(order, preAuthV2Id) == null) {
                // Cannot find pre-auth
                resultStatus.setStatus(400, String.format(Locale.US, "cannot find preAuth %s", preAuthV2Id));
                return null;
            }

            // The endpoint call comes before the local void and removal, inside the lock.
            if (isOnline) {
                mEndpoints.voidBlocking(orderId, preAuthV2Id, renumerationReference, voidReason, voidNote);
            } else {
                mEndpoints.queueVoid(orderId, preAuthV2Id, renumerationReference, voidReason, voidNote);
            }

            // Update the void list
            order = updateVoids(preAuthV2Id, voidReason, resultStatus, order, Result.AUTH);

            // Remove preAuth
            List<Payment> preAuths = order.getPreAuths();
            // Keeps every pre-auth except the voided one.
            List<Payment> newPreAuths = new ArrayList<>();
            for (Payment preAuth : preAuths) {
                if (!preAuthV2Id.equals(preAuth.getId())) {
                    newPreAuths.add(preAuth);
                }
            }
            order.setPreAuths(newPreAuths);

            // The second save in this method; updateVoids saved once already.
            updateOrder = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
        }
        // Runs after the lock is released; the device or its store may be absent.
        PaymentDevice paymentDevice = PaymentDevice.getDefault(mContext);
        if (paymentDevice != null) {
            PaymentProphylactic paymentProphylactic = paymentDevice.getPaymentProphylactic(mContext);
            if (paymentProphylactic != null) {
                paymentProphylactic.delete(preAuthV2Id);
            }
        }
        return updateOrder;
    }

    /**
     * Voids the first pre-auth of a completed order.
     */
    public Order cleanUpPreAuthAfterTransaction(String orderId, VoidReason voidReason, ResultStatus resultStatus) throws RemoteException {
        // Only a complete order with at least one pre-auth qualifies, and the first pre-auth is
        // voided through the queued path. Each refusal sets 400 with a formatted resource string
        // and logs the reason.
        if (!isCallerClover(resultStatus)) return null;
        synchronized (getLock(orderId)) {
            final Order order = mCache.load(orderId);

            if (order == null) {
                resultStatus.setStatus(400, String.format(Locale.US, mContext.getString(R.string.unable_to_find_order), orderId));
                ALog.i(this, "Order is null %s, aborting cleanUpPreAuth ", orderId);
                return null;
            }

            // OrderUtils.isComplete decides completeness; an incomplete order is left alone.
            if (!OrderUtils.isComplete(order)) {
                resultStatus.setStatus(400, String.format(Locale.US, mContext.getString(R.string.order_not_complete_cleanup_preauth), orderId));
                ALog.i(this, "Order is not yet complete %s, aborting cleanUpPreAuth ", orderId);
                return null;
            }

            if (!order.isNotEmptyPreAuths()) {
                resultStatus.setStatus(400, String.format(Locale.US, mContext.getString(R.string.order_no_preauth_cleanup), orderId));
                ALog.i(this, "Order does not have any preAuths %s, aborting cleanUpPreAuth ", orderId);
                return null;
            }

            // Calls the queued voidPreAuth overload, which takes the same lock again (reentrant)
            // and re-runs isCallerClover.
            return voidPreAuth(orderId, order.getPreAuths().get(0).getId(), null, voidReason, null, resultStatus);
        }
    }


    /**
     * Wraps Validator.validate: any exception becomes 400 with the object's class name and the
     * exception message, and is logged as a warning.
     */
    private boolean validate(Validator obj, ResultStatus resultStatus) {
        try {
            obj.validate();
            return true;
        } catch (Exception e) {
            resultStatus.setStatus(400, "Invalid object: " + obj.getClass().getSimpleName() + ", " + e.getMessage());
            ALog.w(this, "validate status: %s", resultStatus);
            return false;
        }
    }

    /**
     * Sets 400 with "<name> is empty"; for example, an empty binNames list gives "binNames is
     * empty".
     */
    private boolean validateNotEmpty(Collection<?> obj, String name, ResultStatus resultStatus) {
        if (obj == null || obj.isEmpty()) {
            resultStatus.setStatus(400, name + " is empty");
            return false;
        }

        return true;
    }

    /**
     * String form: null or "" gives 400 with "<name> is empty".
     */
    private boolean validateNotEmpty(String obj, String name, ResultStatus resultStatus) {
        if (TextUtils.isEmpty(obj)) {
            resultStatus.setStatus(400, name + " is empty");
            return false;
        }

        return true;
    }

    /**
     * Recomputes derived fields in place. A null state marks an order that was never refreshed; it
     * also gets created times, an automatic title if that applies, and the active employee. An
     * existing order gets an employee only if it has none. State and total are set only when they
     * differ from the stored values, so postOrderChanges sends just the fields that moved.
     */
    private void refreshOrder(Order order) {
        String state = order.getState();
        String newState = determineOrderState(order);
        // For example, stored state "open" with a payment now present becomes "locked"; an
        // unchanged state is not set again.
        if (state == null || !state.equals(newState)) {
            order.setState(newState);
        }

        // Only for a first refresh; later refreshes keep the original times and title.
        if (state == null) {
            order.setCreatedTime(System.currentTimeMillis());
            order.setClientCreatedTime(System.currentTimeMillis());
            updateOrderTitle(order);
        }

        // Also covers an order whose employee was cleared.
        if (state == null || order.getEmployee() == null) {
            updateOrderEmployee(order);
        }

        // If OrderUtils.total gives 1250 and the stored total is 1000, the total becomes 1250 and
        // is posted. Equal values leave it untouched.
        long total = OrderUtils.total(order);
        if (!order.isNotNullTotal() || total != order.getTotal()) {
            order.setTotal(total);
        }
    }

    /**
     * The last step of each save: clears the change log so the cached copy is clean, stores it,
     * queues the v1 update with the acting pid, sets 202, and stamps the local modified time.
     * Returns the same object it was given.
     */
    private Order updateCachedOrder(Order order, ResultStatus resultStatus, int pid) {
        // Cleared before saving, so no pending change is stored with the cached copy.
        order.resetChangeLog();
        mCache.save(order);
        notifyOrderUpdated(order.getId(), pid);
        resultStatus.setStatusCode(202);
        updateLocalModified(order.getId());
        return order;
    }

    /**
     * Posts the order's pending changes, if any, in one updateOrder call. When the employee
     * changed and the order has pre-auths, each pre-auth whose order reference is this order is
     * reassigned to the new employee and posted as a payment update.
     */
    private void postOrderChanges(Order order) {
        if (order.containsChanges()) {
            mEndpoints.updateOrder(order.getId(), order);
        }
        Order orderChanges = order.copyChanges();
        // A snapshot of the fields changed since the last reset; only an employee change triggers
        // the pre-auth updates.
        if (orderChanges.hasEmployee() && order.isNotEmptyPreAuths()) {
            for(Payment payment: order.getPreAuths()) {
                // A pre-auth whose order reference names a different order is left alone.
                if (payment.getOrder().getId().equals(order.getId())) {
                    payment.setEmployee(order.getEmployee());
                    mEndpoints.updatePayment(order.getId(), payment.getId(), payment);
                }
            }
            order.setPreAuths(order.getPreAuths());
        }
    }

    /**
     * The standard save path. The first resetChangeLog discards edits the caller has already
     * posted, such as a line item or discount create, so only refreshOrder's own changes are
     * posted before the order is cached and announced.
     */
    private Order refreshAndUpdateOrder(Order order, ResultStatus resultStatus, int pid) {
        // Without this reset, postOrderChanges would send the caller's already-posted edits again
        // in updateOrder.
        order.resetChangeLog();
        refreshOrder(order);
        postOrderChanges(order);
        return updateCachedOrder(order, resultStatus, pid);
    }

    /**
     * Only for an order without a title, and only when the merchant settings from mCloverBinder
     * use AUTOMATIC titles. The title is the order prefix plus the automatic order number,
     * zero-padded to the digit count of the title maximum.
     */
    private void updateOrderTitle(Order order) {
        if (TextUtils.isEmpty(order.getTitle())) {
            try {
                Clover clover = mCloverBinder.getClover(new ResultStatus());
                OrderTitle orderTitle = clover.getOrderTitleType();
                if (orderTitle != null && orderTitle == OrderTitle.AUTOMATIC) {
                    int orderNumber = mMerchantImpl.getAutomaticOrderNumber();
                    int orderTitleMax = mMerchantImpl.getOrderTitleMax();
                    // For example, a maximum of 999 has 3 digits, giving format "%03d". Number 7
                    // with prefix "A-" becomes "A-007"; a number with more digits than the maximum
                    // is printed in full.
                    int digits = String.valueOf(orderTitleMax).length();
                    String format = "%0" + Integer.toString(digits) + "d";
                    // Locale.US keeps ASCII digits whatever the device locale is.
                    String orderNumberString = String.format(Locale.US, format, orderNumber);
                    String title = clover.getOrderPrefix() + orderNumberString;
                    order.setTitle(title);
                }
            } catch (RemoteException e) {
                // A RemoteException leaves the title empty and is counted.
                e.printStackTrace();
                Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * With no active employee, the order's employee is left as it was.
     */
    private void updateOrderEmployee(Order order) {
        Employee employee = mMerchantImpl.getActiveEmployee();
        if (employee != null) {
            order.setEmployee(new Reference().setId(employee.getId()));
        }
    }

    /**
     * Keeps only rates whose isDefault is present and true. A RemoteException returns an empty
     * list, which every caller here then replaces with the no-tax list.
     */
    private List<TaxRate> getDefaultTaxRates() {
        try {
            List<TaxRate> taxRates = mInventoryBinder.getTaxRates(null);
            List<TaxRate> defaultTaxRates = new ArrayList<>();
            for (TaxRate taxRate : taxRates) {
                // An absent isDefault counts as not default.
                if (!taxRate.isNotNullIsDefault() || !taxRate.getIsDefault()) {
                    continue;
                }
                defaultTaxRates.add(taxRate);
            }
            return defaultTaxRates;
        } catch (RemoteException e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
        }
        return new ArrayList<>();
    }

    /**
     * The item's own configured rates; a RemoteException returns an empty list.
     */
    private List<TaxRate> getTaxRatesForItem(String itemId) {
        try {
            return mInventoryBinder.getTaxRatesForItem(itemId, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
        }
        return new ArrayList<>();
    }

    /**
     * The order is locked as soon as it has any credit, payment, refund or authorization, and open
     * otherwise; pre-auths, discounts and line items do not count. For example, removing an
     * order's only payment, with no credits, refunds or authorizations left, moves it back to open
     * on the next refresh.
     */
    private String determineOrderState(Order order) {
        boolean locked = order.isNotEmptyCredits() ||
                order.isNotEmptyPayments() ||
                order.isNotEmptyRefunds() ||
                order.isNotEmptyAuthorizations();

        return locked ? LOCKED : OPEN;
    }

    /**
     * Sent to any registered receiver, carrying the new order's id.
     */
    private void broadcastOrderCreated(String orderId) {
        Intent intent = new Intent("com.calvotro.intent.action.ORDER_CREATED");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends a one-line LINE_ITEM_ADDED intent; a null item gives a null item id.
     */
    private void broadcastLineItemAdded(LineItem lineItem, String orderId, Item item) {
        ArrayList<String> lineItemIds = new ArrayList<String>();
        lineItemIds.add(lineItem.getId());
        ArrayList<String> itemIds = new ArrayList<String>();
        itemIds.add(item == null ? null : item.getId());
        broadcastLineItemsAdded(orderId, itemIds, lineItemIds);
    }

    /**
     * The single item id and line item id extras are added only for one-element lists, while the
     * list extras are always present. For example, three added lines give only the list extras.
     */
    private void broadcastLineItemsAdded(String orderId, ArrayList<String> itemIds, ArrayList<String> lineItemIds) {
        Intent intent = new Intent("com.calvotro.intent.action.LINE_ITEM_ADDED");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        // This relies on itemIds and lineItemIds being built in pairs, one entry per line.
        if(itemIds.size() == 1) {
            intent.putExtra("com.calvotro.intent.extra.ITEM_ID", itemIds.get(0));
        }
        if(lineItemIds.size() == 1) {
            intent.putExtra("com.calvotro.intent.extra.LINE_ITEM_ID", lineItemIds.get(0));
        }
        intent.putStringArrayListExtra("com.calvotro.intent.extra.ITEM_IDS", itemIds);
        intent.putStringArrayListExtra("com.calvotro.intent.extra.LINE_ITEM_IDS", lineItemIds);

        mContext.sendBroadcast(intent);
    }

    /**
     * Builds paired id lists from the lines, queues the v2 onLineItemsAdded with the given pid,
     * then sends the intent.
     */
    private void broadcastLineItemsAdded(int pid, String orderId, Collection<LineItem> lineItems) {
        final ArrayList<String> itemIds = new ArrayList<>();
        final ArrayList<String> lineItemIds = new ArrayList<>();
        for (LineItem line : lineItems) {
            if (line.getItem() != null) {
                itemIds.add(line.getItem().getId());
            } else {
                itemIds.add(null);
            }
            lineItemIds.add(line.getId());
        }
        // The lambda captures lineItemIds, which this method does not change after this point.
        notifyChange(pid, (l, b) -> l.onLineItemsAdded(orderId, lineItemIds));
        broadcastLineItemsAdded(orderId, itemIds, lineItemIds);
    }

    /**
     * Sends the order, payment, amount and, when known, the tender's label key.
     */
    private void broadcastPaymentProcessed(String orderId, String paymentId, Long amount, String tenderLabelKey) {
        Intent intent = new Intent("com.calvotro.intent.action.PAYMENT_PROCESSED");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        intent.putExtra("com.calvotro.intent.extra.PAYMENT_ID", paymentId);
        intent.putExtra("com.calvotro.intent.extra.AMOUNT", amount);
        // A tender without a label key sends no tender extra.
        if (tenderLabelKey != null) {
            intent.putExtra("com.calvotro.intent.extra.TENDER", tenderLabelKey);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends the order id, credit id and credit amount.
     */
    private void broadcastCreditProcessed(String orderId, String creditId, Long amount) {
        Intent intent = new Intent("com.calvotro.intent.action.CREDIT_PROCESSED");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        intent.putExtra("com.calvotro.intent.extra.CREDIT_ID", creditId);
        intent.putExtra("com.calvotro.intent.extra.AMOUNT", amount);
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends the order id, the refunded payment's id and the refund amount, plus line item ids when
     * the refund lists lines. It expects the refund to carry a payment reference.
     */
    protected void broadcastRefundProcessed(String orderId, Refund refund) {
        Intent intent = new Intent("com.calvotro.intent.action.REFUND_PROCESSED");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        // Read from the refund's payment reference.
        intent.putExtra("com.calvotro.intent.extra.PAYMENT_ID", refund.getPayment().getId());
        intent.putExtra("com.calvotro.intent.extra.AMOUNT", refund.getAmount());
        if (refund.isNotEmptyLineItems()) {
            ArrayList<String> lineItemIds = new ArrayList<String>();
            for (Reference lineItemRef : refund.getLineItems()) {
                lineItemIds.add(lineItemRef.getId());
            }
            intent.putStringArrayListExtra("com.calvotro.intent.extra.LINE_ITEM_IDS", lineItemIds);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends the order id with the ids of the replaced line and the new line.
     */
    protected void broadcastExchangeProcess(String orderId, LineItem oldLineItem, LineItem newLineItem) {
        Intent intent = new Intent("com.calvotro.intent.action.EXCHANGED_PROCESSED");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        intent.putExtra("com.calvotro.intent.extra.OLD_LINE_ITEM_ID", oldLineItem.getId());
        intent.putExtra("com.calvotro.intent.extra.NEW_LINE_ITEM_ID", newLineItem.getId());
        mContext.sendBroadcast(intent);
    }

    /**
     * A null status is passed to the inventory binder, and a RemoteException is counted and
     * returns null.
     */
    private Item getItem(String itemId) {
        Item item;
        try {
            item = mInventoryBinder.getItem(itemId, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
            return null;
        }
        return item;
    }

    /**
     * Called from addLineItem only when the order had no line items. The merchant's default order
     * type is copied field by field into the order's own OrderType model and posted at once with a
     * full updateOrder, instead of through the change log.
     */
    private void setDefaultOrderType(Order order) {
        OrderType orderType = mMerchantImpl.getDefaultOrderType();
        List<OrderType> orderTypes = mMerchantImpl.getOrderTypes();
        // Set the default order type
        //  => if there is no order type already specified for the order
        //   and we have some existing order types
        //   and the order has no line items yet
        if (order.getOrderType() == null && !orderTypes.isEmpty() &&
                !order.isNotEmptyLineItems() && orderType != null && !Boolean.TRUE.equals(orderType.isDeleted)) {
            // Fully qualified, because the merchant-side OrderType imported above is a different
            // class.
            com.calvotro.sdk.v3.order.OrderType orderOrderType = new com.calvotro.sdk.v3.order.OrderType();
            orderOrderType.setId(orderType.id);
            orderOrderType.setIsDefault(orderType.isDefault);
            orderOrderType.setIsDeleted(orderType.isDeleted);
            orderOrderType.setLabel(orderType.label);
            orderOrderType.setLabelKey(orderType.labelKey);
            // An unset taxable value on the merchant type counts as taxable.
            if (orderType.isTaxable == null) {
                orderOrderType.setTaxable(true);
            } else {
                orderOrderType.setTaxable(orderType.isTaxable);
            }
            // Only an explicit false sets taxRemoved; an unset value leaves it alone.
            if (Boolean.FALSE.equals(orderType.isTaxable) && !order.getTaxRemoved()) {
                order.setTaxRemoved(true);
            }
            order.setOrderType(orderOrderType);
            // Posts the whole order object straight away.
            mEndpoints.updateOrder(order.getId(), order);
        }
    }

    /**
     * Adds a payment unless one with the same id is already on the order, stamps this device on
     * it, opens the cash drawer for a tender that opens it, and refreshes when something changed.
     * For a repeat id it instead merges pending extra data through
     * OrderUtils.mergePendingPaymentExtraData and refreshes only if that reports a change. Cash
     * back is recorded as a negative cash event and opens the drawer once. The transaction record,
     * PAYMENT_PROCESSED intent and v2 onPaymentProcessed follow whenever the input is valid, even
     * for a repeat id.
     */
    @Deprecated
    private Order addPaymentToOrder(Order order, Payment newPayment, ResultStatus resultStatus) {
        boolean isValid = order != null &&
                newPayment != null &&
                validate(newPayment, resultStatus);
        if (!isValid) {
            ALog.e(this, "invalid order or payment, order: %b, payment: %b", order != null, newPayment != null);
            return null;
        } else {
            boolean foundPayment = false;

            // Overwrites any device on the incoming payment.
            Reference deviceRef = new Reference().setId(mMerchantImpl.getDeviceId());
            newPayment.setDevice(deviceRef);

            List<Payment> allPayments;
            if (order.isNotEmptyPayments()) {
                allPayments = new ArrayList<>(order.getPayments());
            } else {
                allPayments = new ArrayList<>();
            }

            boolean notifyChange = false;
            boolean cashDrawerOpened = false;
            // Set before the duplicate check, so a repeat id that changes nothing still reports
            // 202.
            resultStatus.setStatusCode(202);
            // Duplicates are found by id alone.
            for (Payment payment : allPayments) {
                if (payment.getId().equals(newPayment.getId())) {
                    foundPayment = true;
                    break;
                }
            }
            if (!foundPayment) {
                allPayments.add(newPayment);
                order.setPayments(allPayments);
                notifyChange = true;

                // The drawer opens only for a newly added payment, never for a repeat.
                Tender paymentTender = newPayment.getTender();
                if (paymentTender.getOpensCashDrawer()) {
                    CashDrawer.open(mContext, mAccount);
                    cashDrawerOpened = true;
                }
            } else {
                // A repeat id refreshes only if merging its pending extra data changed something.
                notifyChange = OrderUtils.mergePendingPaymentExtraData(order, newPayment);
            }

            Order notifyOrder = order;
            // Without a change, the loaded order is returned as is, not re-saved.
            if (notifyChange) {
                notifyOrder = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
            }

            // Cash back is handled for a repeat id too.
            Long cashBackAmount = newPayment.getCashbackAmount();
            if(cashBackAmount != null && cashBackAmount > 0L) {
                try {
                    Clover clover = mCloverBinder.getClover(new ResultStatus());
                    String note = notifyOrder.isNotNullManualTransaction() && notifyOrder.getManualTransaction() ?
                            mContext.getString(R.string.cash_back_event_no_order, newPayment.getId())
                            : mContext.getString(R.string.cash_back_event, notifyOrder.getId(), newPayment.getId());
                    // cashBackAmount * -1: cash back of 2000 is logged as -2000. removePayment
                    // logs +2000 for the same payment.
                    CashManagementHelper.addCashEvent(mContext, clover,
                            CashEvent.EventType.TRANSACTION, cashBackAmount * -1, note,
                            mMerchantImpl.getActiveEmployee().getId());

                    // Avoids a second drawer open when the tender already opened it.
                    if (!cashDrawerOpened) {
                        CashDrawer.open(mContext, mAccount);
                    }
                } catch (Exception e) {
                    ALog.e(this, e, "invalid order or payment, order: %s, payment: %s", notifyOrder, newPayment);
                    Counters.instance(mContext).increment(OrderBinderImpl.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
                }
            }

            // The transaction record is updated in both the new and the repeat case.
            TransactionEvents.addPayment(mContext, mAccount, newPayment);

            final String notifyOrderId = notifyOrder.getId();
            // A payment without a tender sends no tender extra.
            broadcastPaymentProcessed(notifyOrderId, newPayment.getId(), newPayment.getAmount(), newPayment.getTender() != null ? newPayment.getTender().getLabelKey() : null);
            final Payment finalNewPayment = newPayment;
            notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                @Override
                public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                    l.onPaymentProcessed(notifyOrderId, finalNewPayment.getId());
                }
            });
            ALog.i(this, "payment successfully added to order: %b", OrderUtils.getPaymentById(notifyOrder, newPayment.getId()) != null);
            return notifyOrder;
        }
    }

    /**
     * Same validation, device stamp and duplicate check as addPaymentToOrder, without any
     * cash-drawer or cash-back handling. A new payment is saved and gets the v2 callback. A repeat
     * id is saved only if its pending extra data changed, and gets no callback. The transaction
     * record and the intent follow in both cases.
     */
    private Order addPaymentToOrder2(Order order, Payment newPayment, ResultStatus resultStatus) {
        boolean isValid = order != null &&
                newPayment != null &&
                validate(newPayment, resultStatus);
        if (!isValid) {
            ALog.e(this, "invalid order or payment, order: %b, payment: %b", order != null, newPayment != null);
            return null;
        } else {
            boolean foundPayment = false;

            Reference deviceRef = new Reference().setId(mMerchantImpl.getDeviceId());
            newPayment.setDevice(deviceRef);

            List<Payment> allPayments;
            if (order.isNotEmptyPayments()) {
                allPayments = new ArrayList<>(order.getPayments());
            } else {
                allPayments = new ArrayList<>();
            }

            resultStatus.setStatusCode(202);
            for (Payment payment : allPayments) {
                if (payment.getId().equals(newPayment.getId())) {
                    foundPayment = true;
                    break;
                }
            }
            // The v2 callback is sent only for a newly added payment.
            if (!foundPayment) {
                allPayments.add(newPayment);
                order.setPayments(allPayments);

                order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

                final String notifyOrderId = order.getId();
                final Payment finalNewPayment = newPayment;
                notifyChange(Binder.getCallingPid(), new UpdateRunner() {
                    @Override
                    public void executeUpdate(IOnOrderUpdateListener2 l, boolean onCallingProcess) throws RemoteException {
                        l.onPaymentProcessed(notifyOrderId, finalNewPayment.getId());
                    }
                });
            } else if (OrderUtils.mergePendingPaymentExtraData(order, newPayment)) {
                // A repeat id is saved only when the merge reports a change.
                order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
            }

            // Sent for both new and repeated payments.
            TransactionEvents.addPayment(mContext, mAccount, newPayment);

            final String notifyOrderId = order.getId();
            broadcastPaymentProcessed(notifyOrderId, newPayment.getId(), newPayment.getAmount(), newPayment.getTender() != null ? newPayment.getTender().getLabelKey() : null);

            ALog.i(this, "payment successfully added to order: %b", OrderUtils.getPaymentById(order, newPayment.getId()) != null);
            return order;
        }
    }

    /**
     * Returns the first line with a matching id, or null for a null order, an empty id, or an
     * order without line items.
     */
    private LineItem getLineItem(Order order, String lineItemId) {
        LineItem lineItem = null;
        if (order != null && !TextUtils.isEmpty(lineItemId) && order.isNotEmptyLineItems()) {
            for (LineItem li : order.getLineItems()) {
                if (lineItemId.equals(li.getId())) {
                    lineItem = li;
                    break;
                }
            }
        }

        return lineItem;
    }

    /**
     * Removes the rates excluded for the order's type on this line's inventory item, matching by
     * tax rate id, and falls back to the no-tax list when nothing remains. Without an order type
     * or an item reference, or on a RemoteException, no exclusion is applied. For example, rates
     * [A, B] with exclusion [B] give [A], and exclusion [A, B] gives the no-tax list.
     */
    private List<TaxRate> getTaxesApplicableToItem(Order order, LineItem lineItem, List<TaxRate> taxRates) {

        List<TaxRate> excludedTaxRateList = null;
        //we need to query the exclusion for this order type on this item
        try {
            // A custom line without an item reference skips the exclusion lookup.
            if (order.getOrderType() != null && lineItem.getItem() != null) {
                excludedTaxRateList = mInventoryBinder.getTaxRatesExcludedForItem(order.getOrderType().getId(), lineItem.getItem().getId(), new ResultStatus());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // A null or empty exclusion list leaves the rates as they came in.
        if (excludedTaxRateList != null && !excludedTaxRateList.isEmpty()) {
            Set<String> excludedTaxRateIdSet = new HashSet<String>();
            for (TaxRate taxRate : excludedTaxRateList) {
                excludedTaxRateIdSet.add(taxRate.getId());
            }
            List<TaxRate> filteredTaxRateList = new ArrayList<>();
            for (TaxRate taxRate : taxRates) {
                if (!excludedTaxRateIdSet.contains(taxRate.getId())) {
                    filteredTaxRateList.add(taxRate);
                }
            }
            taxRates = filteredTaxRateList;
        }
        // Also covers a null taxRates argument.
        if (taxRates == null || taxRates.isEmpty()) {
            // Loaded once and then kept in the field; every caller that ends up with no rates gets
            // this same list object.
            if (noTaxAppliedList.isEmpty()) {
                noTaxAppliedList = TaxRateHelper.getTaxRatesForNoTax(mContext);
            }
            taxRates = noTaxAppliedList;
        }

        return taxRates;
    }

    /**
     * Appends a line item to a new list on the order after setting its tax rates, filtered by
     * order type when that flag is on. seedPersistence true posts the line with createLineItem;
     * callers that bulk-create pass false. The return value is the object built by new
     * LineItem(lineItem), the one placed on the order, and callers must use it for further edits
     * rather than their argument.
     */
    private LineItem addLineItem(Order order, LineItem lineItem, List<TaxRate> taxRates, boolean seedPersistence) {
        List<LineItem> allLineItems;

        // Records emptiness before anything is added; only the first line of an empty order sets
        // the default type.
        boolean wasEmpty = !order.isNotEmptyLineItems();
        if (wasEmpty) {
            allLineItems = new ArrayList<>();
        } else {
            allLineItems = new ArrayList<>(order.getLineItems());
        }

        // Runs before the tax filter below, so the filter sees the order type just set.
        if (wasEmpty) {
            setDefaultOrderType(order);
        }

        // A blocking flag fetch runs for every line added.
        if (isFeatureEnabled(SettingName.TAX_RULE_BY_ORDER_TYPE)) {
            taxRates = getTaxesApplicableToItem(order, lineItem, taxRates);
        }
        lineItem.setTaxRates(taxRates);

        // What is posted is the argument itself, with its tax rates already set.
        if (seedPersistence) {
            mEndpoints.createLineItem(order.getId(), lineItem.getId(), lineItem);
        }

        // The order holds this object, so later discount or modification edits must go to the
        // returned value.
        LineItem rc = new LineItem(lineItem);
        allLineItems.add(rc);
        order.setLineItems(allLineItems);

        return rc;
    }

    /**
     * Builds an unsaved line for an inventory item, or null if the order or item is null. It gets
     * a new id, item reference, created time, bin, user data, code, names, inventory price and
     * revenue flag, with exchanged, refunded and printed false. Tax rates are the merchant
     * defaults when the item uses defaults, or the item's own rates, with the no-tax list when
     * either is empty.
     */
    private LineItem createLineItemFromInventoryItem(Order order, Item item, Integer unitQty, Long price, String bin, String userData) {
        LineItem rc = null;
        if (order != null && item != null) {
            rc = new LineItem();

            rc.setId(Ids.nextBase32Id());

            Reference itemRef = new Reference();
            itemRef.setId(item.getId());
            rc.setItem(itemRef);

            rc.setCreatedTime(System.currentTimeMillis());
            rc.setBinName(bin);
            rc.setUserData(userData);
            rc.setItemCode(item.getCode());

            rc.setPrice(item.getPrice());
            rc.setAlternateName(item.getAlternateName());
            rc.setName(item.getName());

            rc.setExchanged(false);
            rc.setRefunded(false);

            rc.setPrinted(false);

            rc.setIsRevenue(item.getIsRevenue());

            // PER_UNIT takes unitQty and the item's unit name, VARIABLE replaces the inventory
            // price with `price`, and any other type keeps the inventory price and ignores both
            // arguments.
            PriceType priceType = item.getPriceType();
            switch (priceType) {
                case PER_UNIT:
                    rc.setUnitQty(unitQty);
                    rc.setUnitName(item.getUnitName());
                    break;
                case VARIABLE:
                    rc.setPrice(price);
                    break;
                default:
                    break;
            }

            List<TaxRate> taxRates;
            // Items flagged to use default rates skip their own rate lookup.
            if (item.getDefaultTaxRates()) {
                taxRates = getDefaultTaxRates();
            } else {
                taxRates = getTaxRatesForItem(item.getId());
            }

            // An empty result, including one caused by a RemoteException, becomes the no-tax list.
            if (taxRates == null || taxRates.isEmpty()) {
                taxRates = TaxRateHelper.getTaxRatesForNoTax(mContext);
            }
            rc.setTaxRates(taxRates);
        }

        return rc;
    }

    /**
     * Gives the discount a fresh id, overwriting the caller's, appends it to a new list on the
     * line and posts it. The order is not refreshed here; callers refresh once after all their
     * additions.
     */
    private Discount addLineItemDiscount(String orderId, LineItem lineItem, Discount discount) {
        List<Discount> allDiscounts;
        if (lineItem.isNotEmptyDiscounts()) {
            allDiscounts = new ArrayList<Discount>(lineItem.getDiscounts());
        } else {
            allDiscounts = new ArrayList<Discount>();
        }
        // Set on the passed object, so callers can read the new id back from their own Discount.
        discount.setId(Ids.nextBase32Id());
        allDiscounts.add(discount);
        lineItem.setDiscounts(allDiscounts);

        // An empty line item id in this post is not possible here, since the line always exists.
        mEndpoints.createDiscount(orderId, lineItem.getId(), discount.getId(), discount);

        return discount;
    }

    /**
     * Gives the modification a fresh id, appends it to a new list on the line and posts it with
     * createModifier. Callers refresh the order afterwards.
     */
    private Modification addLineItemModification(String orderId, LineItem lineItem, Modification modification) {
        List<Modification> allModifications;
        if (lineItem.isNotEmptyModifications()) {
            allModifications = new ArrayList<Modification>(lineItem.getModifications());
        } else {
            allModifications = new ArrayList<Modification>();
        }
        // Set on the passed object, so callers read the id back from it for their callbacks.
        modification.setId(Ids.nextBase32Id());
        allModifications.add(modification);
        lineItem.setModifications(allModifications);

        mEndpoints.createModifier(orderId, lineItem.getId(), modification.getId(), modification);

        return modification;
    }

    /**
     * Prints without the reprint flag.
     */
    public boolean fire(String id, ResultStatus resultStatus) {
        return fire2(id, false, resultStatus);
    }
    
    /**
     * Loads the order under its lock but releases the lock before printing, so Fire works on the
     * loaded object without blocking other edits. 202 is set whatever checkAndMaybePrint returns,
     * and that result is returned as is.
     */
    public boolean fire2(String id, boolean isReprint, ResultStatus resultStatus) {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return false;

        ALog.i(this, "+ order id: %s", id);

        Order order;
        // The lock is held only for the cache load.
        synchronized (getLock(id)) {
            order = mCache.load(id);
        }
        // A missing order gives 400 and false.
        if (order != null) {
            Fire fire = new Fire(mContext, mAccount, mPrinterBinder, order, isReprint);
            boolean result = fire.checkAndMaybePrint();
            resultStatus.setStatusCode(202);
            return result;
        } else {
            resultStatus.setStatusCode(400);
            return false;
        }
    }

    /**
     * Returns the ids Fire would print for the order, without printing, with 202; a missing order
     * gives 400 and null.
     */
    public List<String> getLineItemsToFire(String id, ResultStatus resultStatus) {
        if (!hasPermission(Permission.ORDERS_W, resultStatus)) return null;

        Order order;
        synchronized (getLock(id)) {
            order = mCache.load(id);
        }
        if (order != null) {
            List<String> lineItemsToFire = getLineItemsToFire(order);
            resultStatus.setStatusCode(202);
            return lineItemsToFire;
        } else {
            resultStatus.setStatusCode(400);
            return null;
        }
    }

    /**
     * Uses the Fire constructor without the reprint flag.
     */
    private List<String> getLineItemsToFire(Order order) {
        Fire fire = new Fire(mContext, mAccount, mPrinterBinder, order);
        return fire.getLineItemsToPrint();
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    public boolean refire(String id, ResultStatus resultStatus) {
        throw new UnsupportedOperationException();
    }


    /**
     * Applies only line-item payment changes; a payment change without them gives 400. For each
     * listed line on the order, the line's entry for this payment is replaced by one carrying the
     * new percentage and bin name. The order's matching payment gets the new entries appended, and
     * only those entries are posted. The caller's payment object is returned whatever happened.
     */
    public Payment updatePayment(String orderId, Payment srcPayment, ResultStatus resultStatus) throws RemoteException {
        if (!isCallerClover(resultStatus)) return null;

        ALog.i(this, "+ payment: %s", (srcPayment != null ? srcPayment : null));

        // The payment must validate and carry an id.
        if (srcPayment == null || !validate(srcPayment, resultStatus) || !srcPayment.isNotNullId()) {
            resultStatus.setStatus(400,"invalid payment - payment: " + (srcPayment != null ? srcPayment.getId() : "null"));
        } else {
            // Only the fields the caller set are examined; other payment changes are ignored.
            Payment srcChanges = srcPayment.copyChanges();
            if (srcChanges.isNotEmptyLineItemPayments()) {
                // The identity is cleared only for the locked section.
                long token = Binder.clearCallingIdentity();
                synchronized (getLock(orderId)) {
                    Order order = mCache.load(orderId);
                    if (order != null && order.isNotEmptyLineItems() && order.isNotEmptyPayments()) {
                        Map<String, LineItem> lineItemMap = getLineItemMap(order.getLineItems());
                        for (LineItemPayment lineItemPayment : srcChanges.getLineItemPayments()) {
                            // In the caller's entries, the id names the line item; entries for
                            // lines not on the order are skipped.
                            if (lineItemMap.containsKey(lineItemPayment.getId())) {
                                LineItem lineItem = lineItemMap.get(lineItemPayment.getId());
                                // Keyed by payment id, so this payment's old entry on the line is
                                // replaced and other payments' entries are kept. The rebuilt list
                                // follows HashMap order.
                                Map<String, LineItemPayment> lineItemPaymentMap = getLineItemPaymentsMap(lineItem.getPayments());
                                LineItemPayment newLineItemPayment = new LineItemPayment();
                                // On the line's side, the entry's id is the payment's id, the
                                // reverse of the caller's entries, where the id names the line.
                                newLineItemPayment.setId(srcPayment.getId());
                                newLineItemPayment.setPercentage(lineItemPayment.getPercentage());
                                newLineItemPayment.setBinName(lineItemPayment.getBinName());
                                lineItemPaymentMap.put(srcPayment.getId(), newLineItemPayment);
                                lineItem.setPayments(new ArrayList<LineItemPayment>(lineItemPaymentMap.values()));
                                lineItem.resetChangeLog();
                            }
                        }

                        // The first payment on the order with the caller's id.
                        Payment modifiedPayment = null;
                        for (Payment payment : order.getPayments()) {
                            if (payment.getId().equals(srcPayment.getId())) {
                                modifiedPayment = payment;
                                break;
                            }
                        }

                        if (modifiedPayment != null) {
                            List<LineItemPayment> linePayments;
                            // The new entries are added to whatever the payment already lists.
                            if (modifiedPayment.isNotEmptyLineItemPayments()) {
                                linePayments = new ArrayList<LineItemPayment>(modifiedPayment.getLineItemPayments());
                            } else {
                                linePayments = new ArrayList<LineItemPayment>();
                            }
                            for (LineItemPayment newLineItemPayment : srcChanges.getLineItemPayments()) {
                                linePayments.add(newLineItemPayment);
                            }
                            modifiedPayment.setLineItemPayments(linePayments);
                            modifiedPayment.resetChangeLog();

                            // A payment carrying only the new entries is posted, not the merged
                            // list.
                            Payment newPayment = new Payment();
                            newPayment.setLineItemPayments( srcChanges.getLineItemPayments() );
                            mEndpoints.updatePayment(orderId, modifiedPayment.getId(), newPayment);

                            // A payment id that is not on the order skips both the post and the
                            // save, even though the lines were already edited in memory.
                            refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());
                        }
                    }
                }
                // Restores the identity after the lock is released.
                Binder.restoreCallingIdentity(token);
            } else {
                resultStatus.setStatus(400, "empty lineItemPayments");
            }
        }

        ALog.i(this, "- payment: %s", (srcPayment != null ? srcPayment : null));
        return srcPayment;
    }

    /**
     * Returns the pay requests in the task queue, read with the identity cleared, and sets 200.
     */
    public List<Payment> getPendingPayments(ResultStatus resultStatus) throws RemoteException {
        if (!hasPermission(Permission.ORDERS_R, resultStatus)) return null;

        ALog.i(this, "+");
        long token = Binder.clearCallingIdentity();
        List<Payment> pendingPayments = TaskQueueHelper.getPendingPayments(mContext, mAccount);
        resultStatus.setStatusCode(200);
        Binder.restoreCallingIdentity(token);
        return pendingPayments;
    }


    /**
     * Plural form: `quantity` fixed-price lines in one bulk post.
     */
    public List<LineItem> addFixedPriceLineItems(String id, String itemId, String binName, String userData, int quantity, ResultStatus resultStatus) throws RemoteException {
        if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, binName: %s, userData: %s",
                id, itemId, binName, userData);

        return addLineItems(id, itemId, 0, 0L, binName, userData, quantity, resultStatus);
    }

    /**
     * Plural form: `quantity` lines, each with unitQty when the item is per-unit.
     */
    public List<LineItem> addPerUnitLineItems(String id, String itemId, int unitQty, String binName, String userData, int quantity, ResultStatus resultStatus) throws RemoteException {
        if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, unitQuantity: %s, binName: %s, userData: %s",
                id, itemId, unitQty, binName, userData);

        return addLineItems(id, itemId, unitQty, 0L, binName, userData, quantity, resultStatus);
    }

    /**
     * Plural form: `quantity` lines, each with `price` when the item is variable-price.
     */
    public List<LineItem> addVariablePriceLineItems(String id, String itemId, long price, String binName, String userData, int quantity, ResultStatus resultStatus) throws RemoteException {
        if (LogConfig.DEBUG) ALog.i(this, "order: %s, itemId: %s, price: %s, binName: %s, userData: %s",
                id, itemId, price, binName, userData);

        return addLineItems(id, itemId, 0, price, binName, userData, quantity, resultStatus);
    }

    /**
     * No state change is allowed.
     */
    private boolean hasValidChanges(Order order, final ResultStatus resultStatus) {
        return hasValidChanges(order, false, resultStatus);
    }

    /**
     * Rejects a change set that touches any protected field; state is allowed only when
     * allowStateChanges is true. The status message includes the whole change set.
     */
    private boolean hasValidChanges(Order order, boolean allowStateChanges, final ResultStatus resultStatus) {
        Order orderChanges = order.copyChanges();

        // Fields absent from this list, such as the order type, employee or title, pass.
        if (orderChanges.hasLineItems() ||
                orderChanges.hasCredits() ||
                orderChanges.hasPayments() ||
                orderChanges.hasDiscounts() ||
                orderChanges.hasRefunds() ||
                orderChanges.hasClientCreatedTime() ||
                orderChanges.hasCreatedTime() ||
                orderChanges.hasCurrency() ||
                orderChanges.hasId() ||
                orderChanges.hasIsVat() ||
                (orderChanges.hasState() && !allowStateChanges) ||
                orderChanges.hasTotal() ||
                orderChanges.hasServiceCharge()) {
            ALog.i(this, "error - cannot update one or more of these fields: %s", orderChanges);
            resultStatus.setStatusMessage("cannot update one or more of these fields: " + orderChanges);
            resultStatus.setStatusCode(400);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rejects changes to modifications, discounts, payments, exchange and refund fields and the
     * id. Tax-rate changes pass only when isCustom is true.
     */
    private boolean hasValidChanges(LineItem lineItem, boolean isCustom, final ResultStatus resultStatus) {
        LineItem lineItemChanges = lineItem.copyChanges();

        // Changes to price, name, note, bin name, user data and printed are not refused here.
        if (lineItemChanges.hasModifications() ||
                lineItemChanges.hasDiscounts() ||
                (lineItemChanges.hasTaxRates() && !isCustom) ||
                lineItemChanges.hasPayments() ||
                lineItemChanges.hasExchanged() ||
                lineItemChanges.hasExchangedLineItem() ||
                lineItemChanges.hasRefunded() ||
                lineItemChanges.hasId()) {
            ALog.i(this, "error - cannot change any of these fields: %s", lineItemChanges);
            resultStatus.setStatusMessage("cannot update one or more of these fields: " + lineItemChanges);
            resultStatus.setStatusCode(400);
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only if the order type was set on this object since its last reset.
     */
    private boolean hasOrderTypeChanged(Order order) {
        Order orderChanges = order.copyChanges();
        return orderChanges.hasOrderType();
    }

    /**
     * Keys by line item id; if ids repeat, the later line replaces the earlier one.
     */
    private Map<String, LineItem> getLineItemMap(List<LineItem> lineItems) {
        Map<String, LineItem> lineItemMap = new HashMap<String, LineItem>(lineItems.size());
        for (LineItem li : lineItems) {
            lineItemMap.put(li.getId(), li);
        }

        return lineItemMap;
    }

    /**
     * Null-safe: null or empty input gives an empty map; if payment ids repeat, the later entry
     * wins.
     */
    private Map<String, LineItemPayment> getLineItemPaymentsMap(List<LineItemPayment> lineItemPayments) {
        Map<String, LineItemPayment> lineItemPaymentMap = new HashMap<String, LineItemPayment>();
        if (lineItemPayments != null && !lineItemPayments.isEmpty()) {
            for (LineItemPayment lineItemPayment : lineItemPayments) {
                lineItemPaymentMap.put(lineItemPayment.getId(), lineItemPayment);
            }
        }
        return lineItemPaymentMap;
    }

    /**
     * Copies the modifier's name, alternate name and price, with the price becoming the amount.
     * The id is assigned later by addLineItemModification.
     */
    private Modification createModification(Modifier modifier) {
        Modification mod = new Modification();
        mod.setModifier(modifier);
        mod.setName(modifier.getName());
        mod.setAlternateName(modifier.getAlternateName());
        mod.setAmount(modifier.getPrice());

        return mod;
    }

    /**
     * Looks the id up among regular payments.
     */
    private Order updateVoids(final String paymentId, VoidReason voidReason, ResultStatus resultStatus, Order order) {
        return updateVoids(paymentId, voidReason, resultStatus, order, null);
    }

    /**
     * Looks the id up among pre-auths when result is AUTH, otherwise among payments. If found and
     * not already among the voids, it is marked VOIDED with the given reason (USER_CANCEL when
     * null), appended to the voids and saved. A payment that is still pending also has its queued
     * pay task cancelled. An id found nowhere, or already voided, returns the order unchanged.
     */
    private Order updateVoids(final String paymentId, VoidReason voidReason, ResultStatus resultStatus, Order order, Result result) {
        // See if it matches any pending payments
        Payment pendingPayment = null;
        // Only AUTH changes the lookup; null or any other result searches payments.
        if (Result.AUTH.equals(result)) {
            pendingPayment = OrderUtils.getPreAuthById(order, paymentId);
        } else {
            pendingPayment = OrderUtils.getPaymentById(order, paymentId);
        }

        if (pendingPayment != null) {
            List<Payment> allVoids = order.getVoids();
            // Voids are matched by id, so voiding twice adds only one entry.
            boolean addVoid = true;
            if (allVoids != null) {
                for (Payment payment : allVoids) {
                    if (payment.getId().equals(pendingPayment.getId())) {
                        addVoid = false;
                        break;
                    }
                }
            }
            if (addVoid) {
                List<Payment> newVoidList = new ArrayList<>();
                if (allVoids != null && !allVoids.isEmpty()) {
                    newVoidList.addAll(allVoids);
                }

                // Mutates the payment object found on the order itself before it is copied into
                // the void list.
                pendingPayment.setVoidReason(voidReason == null ? VoidReason.USER_CANCEL : voidReason);
                pendingPayment.setResult(Result.VOIDED);

                newVoidList.add(pendingPayment);

                order.setVoids(newVoidList);
                // Saves the void list before the pending-task cancel is attempted.
                order = refreshAndUpdateOrder(order, resultStatus, Binder.getCallingPid());

                // Only a payment still pending can have a queued pay task to cancel.
                if (PaymentUtils.isPending(pendingPayment)) {
                    // The identity is cleared only around the task-queue call and restored in
                    // finally, even if the cancel throws.
                    long cloudBinderToken = Binder.clearCallingIdentity();
                    try {
                        boolean cancelTaskResult = TaskQueueHelper.cancelPayTask(mContext, mAccount, order.getId(), pendingPayment.getId());
                        ALog.d(this, "Attempted cancelling pay request on task queue for pending payment %s : %b", pendingPayment.getId(), cancelTaskResult);
                    } catch (Exception e){
                        ALog.e(this, e, "Failed trying to cancel pay request for pending payment");
                    } finally {
                        Binder.restoreCallingIdentity(cloudBinderToken);
                    }
                }
            }
        }
        return order;
    }

    /**
     * checkAllowed signals a denial by throwing SecurityException. A null permission is a
     * programming error and throws rather than returning 403.
     */
    private boolean hasPermission(Permission permission, ResultStatus resultStatus) {
        if (permission == null) {
            throw new IllegalArgumentException("Permission must not be null");
        }

        // checkAllowed decides for the calling app. A denial sets 403 naming the missing
        // permission and returns false, so callers can return their empty value.
        try {
            AppPermissions.instance(mContext).checkAllowed(permission);
            return true;
        } catch (SecurityException e) {
            ALog.v(this, e, "Calling process doesn't have appropriate permission");
            resultStatus.setStatus(403, "App doesn't have required permission: " + permission);
            return false;
        }
    }

    /**
     * AccountAuthenticator.checkCallerClover signals a denial by throwing SecurityException. This
     * turns it into 403 and false, logged as an error.
     */
    private boolean isCallerClover(ResultStatus resultStatus) {
        try {
            AccountAuthenticator.checkCallerClover(mContext);
            return true;
        } catch (SecurityException e) {
            ALog.e(this, e, "Calling process doesn't have appropriate permission");
            resultStatus.setStatus(403, "App doesn't have required permission");
            return false;
        }
    }

    /**
     * 400 with the order's text as the message, or "null order".
     */
    private void setBadRequestStatus(ResultStatus resultStatus, Order order) {
        resultStatus.setStatusCode(400);
        resultStatus.setStatusMessage(order != null ? order.toString() : "null order");
    }

    /**
     * Checks the DELETE_ORDERS role permission for the register package against the account's
     * roles.
     */
    private boolean isOrderDeleteAllowed() {
        Roles roles = new Roles(mContext, mAccount);
        return roles.isPermissionAllowed(DELETE_ORDERS_PERMISSION, REGISTER_APP_PACKAGE_NAME);
    }

    /**
     * Clones each source line with a new id and created time, without discounts, modifications,
     * tax rates or payments, and with refunded and exchanged false. Clones are added in memory
     * with the source's tax rates and posted in one bulk call. Then each source's discounts and
     * modifications are re-created on its clone with new ids, each posted on its own. The result
     * groups clones by source line id.
     */
    private Map<String, List<LineItem>> createNewlineItemsFromExisting(Order order, List<LineItem> srcLineItems, boolean isPaymentLineItems) throws JSONException {
        List<LineItem> rc = new ArrayList<>();
        for (LineItem srcLineItem : srcLineItems) {
            LineItem newLineItem = new LineItem(srcLineItem);
            newLineItem.setId(Ids.nextBase32Id());
            newLineItem.setCreatedTime(System.currentTimeMillis());
            newLineItem.setDiscounts(null);
            newLineItem.setModifications(null);
            newLineItem.setTaxRates(null);
            newLineItem.setPayments(null);
            // true keeps the source's printed flag; false always starts the clone unprinted.
            if (isPaymentLineItems) {
                newLineItem.setPrinted(srcLineItem.getPrinted());
            } else {
                newLineItem.setPrinted(false);
            }
            newLineItem.setRefunded(false);
            newLineItem.setExchanged(false);

            // false: the bulk call below posts all the clones.
            rc.add(addLineItem(order, newLineItem, srcLineItem.getTaxRates(), false));
        }

        // The clones must exist on the endpoint before their discounts and modifications are
        // posted.
        mEndpoints.createBulkLineItems(order.getId(), rc);

        Map<String, List<LineItem>> rcMap = new HashMap<>();
        // Relies on rc[i] being the clone of srcLineItems[i], since both lists are filled in the
        // same loop order.
        for (int i = 0; i< srcLineItems.size(); i++) {
            LineItem srcLineItem = srcLineItems.get(i);
            LineItem destLineItem = rc.get(i);

            if (srcLineItem.isNotEmptyDiscounts()) {
                for (Discount srcDiscount : srcLineItem.getDiscounts()) {
                    Discount destDiscount = new Discount(srcDiscount);
                    addLineItemDiscount(order.getId(), destLineItem, destDiscount);
                }
            }

            if (srcLineItem.isNotEmptyModifications()) {
                for (Modification srcModification : srcLineItem.getModifications()) {
                    Modification destModification = new Modification(srcModification);
                    addLineItemModification(order.getId(), destLineItem, destModification);
                }
            }

            destLineItem.resetChangeLog();
            // Sources that share an id end up in one list under that key.
            if (!rcMap.containsKey(srcLineItem.getId())) {
                rcMap.put(srcLineItem.getId(), new ArrayList<>());
            }
            rcMap.get(srcLineItem.getId()).add(destLineItem);
        }
        return rcMap;
    }
}
