/*
 * Provides the sync API for inventory data over HTTP, with requests routed through a static
 * Dispatch table of endpoint paths. Most work is done by the parent class. A few cases are changed
 * here: a 404 on read becomes a null result, the "discount" endpoint gets camel-cased content
 * keys, and "item_stock" queries get a deleted-time filter and a fixed sort order.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.content.JsonContent;
import com.calvotro.content.sync.Dispatch;
import com.calvotro.content.sync.HttpSync;
import com.calvotro.content.sync.JsonSync;
import com.calvotro.content.sync.SyncApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InventorySync extends JsonSync {

  /**
   * Each call builds a new InventorySync for the given context and account, and all of them share
   * DISPATCH. DISPATCH is declared below, but it is read only when getSyncApi runs, and static
   * initialization has finished by then.
   */
  public static final SyncApi.Factory FACTORY = new SyncApi.Factory() {
    @Override
    public SyncApi getSyncApi(Context context, Account account) {
      return new InventorySync(context, account, DISPATCH);
    }
  };

  /**
   * Each endpoint has a default path plus one action routed to a different HTTP method and path.
   * For discounts, delete is a POST to ".../{id}/delete". For item stocks, create is a PUT to
   * ".../{id}".
   */
  private static final Dispatch DISPATCH = new Dispatch.Builder("{baseUrl}")
    .parameter("baseUrl", EngineSyncCommon.BASE_URL)
    .parameter("merchantId", EngineSyncCommon.MERCHANT_ID)

    //Discount Endpoint Info
    .endpoint("discount")
    .defaults("v2/merchant/{merchantId}/inventory/discounts")
    .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_POST, "v2/merchant/{merchantId}/inventory/discounts/{id}/delete")
    .add()

    //ItemStock Info
    .endpoint("item_stock")
    .defaults("v3/merchants/{merchantId}/item_stocks")
    .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT, "v3/merchants/{merchantId}/item_stocks/{id}")
    .add()

    .build();

  public InventorySync(Context context, Account account, Dispatch dispatch) {
    super(new HttpSync(context, account, new HttpImpl(context, account), dispatch));
  }

  @Override
  public String read(String endpoint, String id) throws IOException {
    try {
      return super.read(endpoint, id);
    } catch (JsonHttpClientException ex) {
      // A missing record is reported as null rather than as an error. Every other HTTP status is
      // rethrown to the caller.
      if (ex.getStatusCode() == 404) {
        return null;
      }
      throw ex;
    }
  }

  @Override
  public String getContentKey(String endpoint) {
    if (endpoint.equals("discount")) {
        return JsonContent.toCamelCase(endpoint);
    }
    return super.getContentKey(endpoint);
  }

  @Override
  public String getQueryContentKey(String endpoint) {
    if (endpoint.equals("discount")) {
      return pluralize(JsonContent.toCamelCase(endpoint));
    }
    return super.getQueryContentKey(endpoint);
  }

  @Override
  public SyncApi.QueryResult query(String endpoint, Map<String, List<String>> params) throws IOException {
    if (endpoint.equals("item_stock")) {
      List<String> filter = new ArrayList<String>();
      if (params.containsKey("deleted")) {
        // The caller's map is changed in place: "deleted" is removed and only its first value is
        // read. "true" (any case) gives "deletedTime IS NOT NULL". Any other value gives
        // "deletedTime IS NULL".
        boolean filterDeleted = Boolean.parseBoolean(params.remove("deleted").get(0));
        filter.add("deletedTime IS " + (filterDeleted ? "NOT " : "") + "NULL");
      }
      // An empty filter list is still stored when "deleted" is absent. Any "filter" or "orderBy"
      // the caller passed in is replaced.
      params.put("filter", filter);
      List<String> sort = new ArrayList<String>();
      sort.add("modifiedTime");
      params.put("orderBy", sort);
    }
    return super.query(endpoint, params);
  }

  public static String pluralize(String value) {
    // A trailing "y" becomes "ies", so "category" gives "categories". Anything else just gains an
    // "s", so "discount" gives "discounts".
    if (value.endsWith("y")) {
      return value.substring(0, value.length() - 1) + "ies";
    } else {
      return value + "s";
    }
  }

}
