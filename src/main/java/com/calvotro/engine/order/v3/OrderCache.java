/*
 * Keeps orders as JSON strings in a small in-memory LRU in front of a local orders content
 * provider, and writes to that provider in the background. save and delete update the cache at
 * once under a lock on mOrderCache, then queue provider work on mSerialExecutor. load reads the
 * cache first and falls back to the provider. An empty string in the cache marks an order as known
 * to be absent. The blacklist methods go straight to the provider and skip the cache.
 */
package com.calvotro.engine.order.v3;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.text.TextUtils;
import android.util.LruCache;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.concurrent.SerialExecutor;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.providers.OrdersProvider;
import com.calvotro.provider.OrdersContract;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.order.Order;

import java.util.Date;

public class OrderCache {
  private static final int DEFAULT_CACHE_SIZE = 10;

  /**
   * The cursor columns read by loadFromProvider; "created" is only used for the debug log.
   */
  private static final String[] ORDER_PROJECTION = {
    "created",
    "json"
  };

  private static final String ORDER_ID_WHERE_CLAUSE = "id=?";

  private static final String SUMMARY_ID_WHERE_CLAUSE = "id=?";

  private static final String SUMMARIES_ID_WHERE_CLAUSE = "id=?";

  private final Context mContext;
  private final Account mAccount;
  private final Uri mUri;
  private final Uri mSummariesUri;
  private final Uri mOrderSummaryUri;
  private final Uri mBlacklistUri;
  private final OrdersProvider mProvider;
  private final ContentProviderClient mClient;
  /**
   * Every provider write from save and delete is submitted here, so callers never block on the
   * database.
   */
  private final SerialExecutor mSerialExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  /**
   * Holds at most 10 orders, keyed by order id, with the JSON as the value; "" is a tombstone, so
   * a deleted or missing order is answered without a provider query.
   */
  private final LruCache<String, String> mOrderCache = new LruCache<String, String>(DEFAULT_CACHE_SIZE);
  private final Merchant mMerchant;

  public OrderCache(Context context, Account account, Merchant merchant) {
    mContext = context;
    mAccount = account;
    mUri = OrdersContract.OrdersV3.contentUriWithAccount(mAccount);
    mSummariesUri = OrdersContract.Summaries.contentUriWithAccount(account);
    mOrderSummaryUri = OrdersContract.OrderSummary.contentUriWithAccount(account);
    mBlacklistUri = OrdersContract.Blacklist.contentUriWithAccount(mAccount);
    mClient = mContext.getContentResolver().acquireContentProviderClient("com.calvotro.orders");
    // The provider must run in this process, because getLocalContentProvider returns null for a
    // remote provider and mProvider is called directly everywhere.
    mProvider = (OrdersProvider) mClient.getLocalContentProvider();
    mMerchant = merchant;
  }

  public void destroy() {
    // release throws IllegalStateException when the client is already released, so catching it
    // lets destroy be called more than once.
    try {
      mClient.release();
    } catch (IllegalStateException ise) {
    }
  }

  public void save(Order order) {
    save(order, true);
  }

  /**
   * With async false, only the cache entry changes and nothing is written to the provider.
   */
  public void save(Order order, boolean async) {
    final String orderId = order.getId();
    final String orderJson = order.getJSONObject().toString();
    final Reference employee = order.getEmployee();
    final String state = order.getState();

    if (TextUtils.isEmpty(orderId)) {
      throw new IllegalArgumentException("save - empty order id: " + orderJson);
    }

    // The put and the enqueue happen under the same lock that load and delete use, so a task is
    // never queued for JSON that another thread has already replaced in the cache.
    synchronized (mOrderCache) {
      mOrderCache.put(orderId, orderJson);
      if (async) {
        mSerialExecutor.execute(new Runnable() {
          @Override
          public void run() {
            String current = mOrderCache.get(orderId);
            // A queued write is skipped once a newer save or a delete has replaced this entry. For
            // example, if save(A) and then save(B) are queued for one id, A's task sees B in the
            // cache and does nothing. A null entry means the order was evicted, so the write still
            // runs.
            if (current == null || current.equals(orderJson)) {
              saveToProvider(orderId, orderJson, employee, state);
              saveSummaryToProvider(new Order(orderJson));
            }
          }
        });
      }
    }
  }

  public Order load(String orderId) {
    String orderJson = mOrderCache.get(orderId);
    if (orderJson == null) {
      orderJson = loadFromProvider(orderId);
      // A missing row is cached as "", so later loads of the same id skip the provider.
      if (orderJson == null) {
        orderJson = "";
      }

      synchronized (mOrderCache) {
        // A save or delete can land while the provider is being read; whatever they put in the
        // cache wins over the older provider result.
        final String cached = mOrderCache.get(orderId);
        if (cached == null) {
          mOrderCache.put(orderId, orderJson);
        } else {
          orderJson = cached;
        }
      }
    }

    Order o = null;
    if (!TextUtils.isEmpty(orderJson)) {
      final Order order = new Order(orderJson);

      // Outside testing, a stored test-mode order is deleted and load returns null, so test orders
      // never reach live merchants.
      if (!mMerchant.isTesting()) {
        if (Boolean.TRUE.equals(order.getTestMode())) {
          delete(orderId);
        } else {
          o = order;
        }
      } else {
        o = order;
      }

    }

    return o;
  }

  public void delete(String orderId) {
    delete(orderId, true);
  }

  public void delete(final String orderId, boolean async) {
    if (TextUtils.isEmpty(orderId)) {
      throw new IllegalArgumentException("delete - empty order id");
    }
    synchronized (mOrderCache) {
      // The "" tombstone makes load return null right away and cancels any pending save task for
      // this id, because its JSON no longer matches the cache.
      mOrderCache.put(orderId, "");
      if (async) {
        mSerialExecutor.execute(new Runnable() {
          @Override
          public void run() {
            deleteFromProvider(orderId);
            deleteSummaryFromProvider(orderId);
          }
        });
      }
    }
  }

  public void drop(String orderId) {
    // Unlike delete, this only forgets the cached copy, so the next load reads the provider again.
    mOrderCache.remove(orderId);
  }

  private void saveToProvider(final String orderId, String orderJson, Reference employee, String state) {

    // The provider is called with this process's identity instead of a Binder caller's, and the
    // identity is restored at the end.
    long token = Binder.clearCallingIdentity();
    final ContentValues values = new ContentValues();
    values.put("id", orderId);
    values.put("json", orderJson);
    values.put("created", System.currentTimeMillis());

    if (employee != null) {
      values.put("employee_id", employee.getId());
    }
    values.put("state", state);
    Order order = new Order(orderJson);
    values.put("modified_time", order.getModifiedTime());

    EngineMerchantImpl merchant = MerchantFactory.getByAccount(mContext, mAccount);

    // Upsert: if the update matches no row for this id, the values are inserted as a new row.
    long updated = mProvider.update(mUri, values, ORDER_ID_WHERE_CLAUSE, new String[]{orderId});
    if (updated <= 0) {
      Uri uri = mProvider.insert(mUri, values);
      ALog.d(this, "save - inserted: %s", uri.toString());
    } else {
      ALog.d(this, "save - updated: %s", updated);
    }
    // The same ContentValues object is cleared and refilled with the summary fields for the
    // order-summary table.
    values.clear();
    OrdersProvider.getValuesForSummaryFields(merchant, order, values);
    mProvider.insert(mOrderSummaryUri, values);
    Binder.restoreCallingIdentity(token);
  }

  private String loadFromProvider(String orderId) {
    String orderJson = null;

    long token = Binder.clearCallingIdentity();
    // A single order is fetched through the path mUri/u/<orderId> rather than a where clause.
    Uri uri = mUri.buildUpon().appendPath("u").appendPath(orderId).build();

    Cursor cursor = mProvider.query(uri, ORDER_PROJECTION, null, null, null);
    try {
      if (cursor != null && cursor.moveToFirst()) {
        orderJson = cursor.getString(cursor.getColumnIndex("json"));
        final long created = cursor.getLong(cursor.getColumnIndex("created"));
        ALog.d(this, "load - orderId: %s, created: %s", orderId, new Date(created));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    Binder.restoreCallingIdentity(token);

    return orderJson;
  }

  private void deleteFromProvider(String orderId) {

    long token = Binder.clearCallingIdentity();
    final int deleted = mProvider.delete(mUri, ORDER_ID_WHERE_CLAUSE, new String[]{orderId});
    ALog.d(this, "delete - %s", deleted);
    // The matching order-summary row is removed together with the order row.
    mProvider.delete(mOrderSummaryUri, SUMMARY_ID_WHERE_CLAUSE, new String[]{orderId});
    Binder.restoreCallingIdentity(token);
  }

  private void saveSummaryToProvider(Order order) {

    long token = Binder.clearCallingIdentity();
    // Orders without a state get no entry in the summaries table.
    if(order.getState() == null)
    {
      return;
    }
    ContentValues summaryValues = new ContentValues();
    mProvider.getOrderSummaryValues(mMerchant, order, summaryValues);
    mProvider.insert(mSummariesUri, summaryValues);
    Binder.restoreCallingIdentity(token);
  }

  private void deleteSummaryFromProvider(String orderId) {
    long token = Binder.clearCallingIdentity();
    final int deleted = mProvider.delete(mSummariesUri, SUMMARIES_ID_WHERE_CLAUSE, new String[]{orderId});
    ALog.d(this, "delete summary - %s", deleted);
    Binder.restoreCallingIdentity(token);
  }

  public void addBlacklistedOrderPayment(String orderUUID, String paymentUUID) {
    long token = Binder.clearCallingIdentity();
    ContentValues baseValues = new ContentValues();
    baseValues.put("order_id", orderUUID);
    baseValues.put("payment_id", paymentUUID);
    baseValues.put("created", System.currentTimeMillis());
    mProvider.insert(mBlacklistUri, baseValues);
    Binder.restoreCallingIdentity(token);
  }

  public void removeBlacklistedOrderPayment(String orderUUID, String paymentUUID) {
    long token = Binder.clearCallingIdentity();
    // Only the entry matching both the order id and the payment id is removed.
    int deleted = mProvider.delete(mBlacklistUri, "order_id = ? AND payment_id = ? ", new String[]{orderUUID, paymentUUID});
    ALog.i(this, "delete blacklist entry : %s", deleted);
    Binder.restoreCallingIdentity(token);
  }

}
