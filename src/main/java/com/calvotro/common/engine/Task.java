/*
 * Turns a request description into a row for the requests content provider. A caller fills a
 * Builder, calls build(), and later the queue code calls toValues() with a Context and Account to
 * get the columns. Request bodies are serialized into one post_data column, and missing details
 * are filled in. These include the calling app, the active employee and the testing flag, each
 * read from other provider tables on that account.
 */
package com.calvotro.common.engine;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.Json;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds immutable request data, but a CoreBaseRequest passed in is mutated in place each time
 * toValues() runs.
 */
public class Task {
  public static final Uri CONTENT_URI = Uri.parse("content://com.calvotro.requests/tasks");

  /**
   * Every setter is optional except method and uri, which build() requires; fields left unset stay
   * null.
   */
  public static class Builder {
    private String uri = null;
    private Method method = null;
    private String employeeId = null;
    private JSONObject jsonObject = null;
    private CoreBaseRequest coreBaseRequest = null;
    private JSONifiable jsonifiable = null;
    private List<JSONifiable> jsonifiables = null;
    private String postData = null;
    private Boolean encrypt = null;
    private Integer objectType = null;
    private String objectKey = null;
    private JSONObject objectExtra = null;
    private Boolean deferred = null;

    public Builder uri(String val) { uri = val; return this; }
    public Builder method(Method val) { method = val; return this; }
    public Builder employeeId(String val) { employeeId = val; return this; }
    public Builder jsonObject(JSONObject val) { jsonObject = val; return this; }
    public Builder coreBaseRequest(CoreBaseRequest val) { coreBaseRequest = val; return this; }
    public Builder jsonifiable(JSONifiable val) { jsonifiable = val; return this; }
    public Builder jsonifiables(List<JSONifiable> val) { jsonifiables = val; return this; }
    public Builder encrypt(Boolean val) { encrypt = val; return this; }
    public Builder objectType(Integer val) { objectType = val; return this; }
    public Builder objectKey(String val) { objectKey = val; return this; }
    public Builder objectExtra(JSONObject val) { objectExtra = val; return this; }

    /**
     * Fails fast with IllegalArgumentException, so a Task without a method or uri can never reach
     * the queue.
     */
    public Task build() {
      if (method == null) {
        throw new IllegalArgumentException("task method cannot be null");
      }
      if (uri == null) {
        throw new IllegalArgumentException("task uri cannot be null");
      }
      return new Task(uri, method, employeeId, jsonObject, coreBaseRequest, jsonifiable, jsonifiables, postData, encrypt, objectType, objectKey, objectExtra, deferred);
    }
  }

  public enum Method {
    GET,
    POST,
    PUT,
    DELETE
  }

  public final String uri;

  public final Method method;

  public final String employeeId;

  public final JSONObject jsonObject;

  public final CoreBaseRequest coreBaseRequest;

  private final JSONifiable jsonifiable;

  private final List<JSONifiable> jsonifiables;

  public final String postData;

  public final Boolean encrypt;

  private final Integer objectType;

  private final String objectKey;

  private final JSONObject objectExtra;

  private final Boolean deferred;

  private final Long requestTime;

  private final String requestId;

  /**
   * Builder.build() is the only caller, so method and uri arrive non-null here.
   */
  private Task(String uri, Method method, String employeeId, JSONObject jsonObject, CoreBaseRequest coreBaseRequest, JSONifiable jsonifiable, List<JSONifiable> jsonifiables, String postData, Boolean encrypt, Integer objectType, String objectKey, JSONObject objectExtra, Boolean deferred) {
    this.uri = uri;
    this.method = method;
    this.employeeId = employeeId;
    this.jsonObject = jsonObject;
    this.coreBaseRequest = coreBaseRequest;
    this.jsonifiable = jsonifiable;
    this.jsonifiables = jsonifiables;
    this.postData = postData;
    this.objectType = objectType;
    this.objectKey = objectKey;
    this.objectExtra = objectExtra;
    this.deferred = deferred;
    // Set the creation time and generate a request ID.
    requestTime = Long.valueOf(System.currentTimeMillis());
    // Both values are fixed when the Task is constructed, so repeated toValues() calls reuse them
    // while modified_time is taken fresh on each call.
    requestId = Ids.toUUID(Ids.uuid128());

    // A null encrypt becomes FALSE, so the field is never null and the unboxing in updateRequest
    // cannot throw.
    if (encrypt != null) {
      this.encrypt = encrypt;
    } else {
      this.encrypt = Boolean.FALSE;
    }
  }

  /**
   * Builds the insert row; it is package-private and queries the provider, so it should run off
   * the main thread.
   */
  ContentValues toValues(Context context, Account account) {
    ContentValues values = new ContentValues();
    values.put("modified_time", System.currentTimeMillis());
    values.put("state", 0);
    values.put("request_id", requestId);
    values.put("request_time", requestTime);
    // Can be null when no package is found for the calling uid; the column is still written.
    values.put("requestor", getCallerPackageNameAndVersion(context));
    if (uri != null) {
      values.put("uri", uri);
    }
    if (method != null) {
      values.put("method", method.name());
    }
    if (employeeId != null) {
      values.put("account_id", employeeId);
    } else {
      // Without an explicit employee, the first active employee on the account is stored, or null
      // if none exists.
      values.put("account_id", getActiveEmployeeId(context, account));
    }
    // Each body source below writes the same post_data key, so the last non-null one wins in this
    // order: jsonObject, coreBaseRequest, jsonifiable, jsonifiables, postData.
    if (jsonObject != null) {
      values.put("post_data", jsonObject.toString());
    }
    // On a serialization failure the error is logged and any earlier post_data value stays in
    // place.
    if (coreBaseRequest != null) {
      try {
        updateRequest(context, account, coreBaseRequest, encrypt);
        values.put("post_data", Json.mapper.writeValueAsString(coreBaseRequest));
      } catch (Exception e) {
        ALog.e(TaskQueueHelper.class, e, "failed to convert CoreBaseRequest for uri: %s", uri);
      }
    }
    if (jsonifiable != null) {
      values.put("post_data", jsonifiable.getJSONObject().toString());
    }
    if (jsonifiables != null) {
      try {
        values.put("post_data", getWrappedInElements(jsonifiables).toString());
      } catch (JSONException e) {
        ALog.e(TaskQueueHelper.class, e, "failed to add JSONifiables list for uri: %s", uri);
      }
    }
    if (postData != null) {
      values.put("post_data", postData);
    }
    // Stored as 1 or 0 because ContentValues has no column type for booleans.
    if (encrypt != null) {
      values.put("encrypt", Boolean.TRUE.equals(encrypt) ? 1 : 0);
    }
    // Both columns are written only as a pair, and only for a positive type with a key; for
    // example, a type of 0 drops both.
    if (objectType != null && objectType > 0 && objectKey != null) {
      values.put("obj_type", objectType);
      values.put("obj_key", objectKey);
    }
    if (objectExtra != null) {
      try {
        values.put("obj_extra", objectExtra.toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (deferred != null) {
      try {
        values.put("deferred", deferred);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return values;
  }

  /**
   * Returns the first package for the calling uid plus its version code, e.g. "pkg-42"; if the
   * package info lookup fails, just "pkg" is returned.
   */
  private static String getCallerPackageNameAndVersion(Context context) {
    PackageManager pm = context.getPackageManager();
    String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
    String packageAndVersion = null;
    if (null != packages && packages.length > 0) {
      packageAndVersion = packages[0];
      try {
        PackageInfo packageInfo = pm.getPackageInfo(packageAndVersion, 0);
        packageAndVersion += "-" + packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        // noop
      }
    }
    return packageAndVersion;
  }

  /**
   * Mutates the caller's object: marks it async, copies the encrypt flag, and fills time and
   * account only when they are absent.
   */
  private static void updateRequest(Context context, Account account, CoreBaseRequest coreBaseRequest, boolean encrypt) {
    coreBaseRequest.async = Boolean.TRUE;
    coreBaseRequest.encrypted = encrypt;
    // A fresh UUID is assigned on every call, so serializing the same Task twice yields two
    // different request UUIDs.
    coreBaseRequest.requestUuid = Ids.toUUID(Ids.uuid128());
    if (coreBaseRequest.requestTime == null) {
      coreBaseRequest.requestTime = System.currentTimeMillis();
    }
    if (coreBaseRequest.accountId == null) {
      String accountId = getActiveEmployeeId(context, account);
      if (accountId != null) {
        coreBaseRequest.accountId = accountId;
      }
    }
    // Always overwritten, unlike requestTime and accountId.
    coreBaseRequest.testing = isTesting(context, account);
  }

  /**
   * Matches rows whose active column equals "1".
   */
  private static final String ACTIVE_EMPLOYEE_SELECTION = String.format(Locale.US, "%s=?", "active");
  private static final String[] ACTIVE_EMPLOYEE_SELECTION_ARGS = { "1" };
  private static final String[] ACTIVE_EMPLOYEE_PROJECTION = { "id" };

  /**
   * Reads only the first matching row; the cursor is closed in finally even when the query or read
   * throws.
   */
  private static String getActiveEmployeeId(Context context, Account account) {
    Uri uri = MerchantsContract.Employees.contentUriWithAccount(account);
    Cursor cursor = null;
    String employeeId = null;
    try {
      cursor = context.getContentResolver().query(uri, ACTIVE_EMPLOYEE_PROJECTION, ACTIVE_EMPLOYEE_SELECTION, ACTIVE_EMPLOYEE_SELECTION_ARGS, null);
      if (cursor != null && cursor.moveToFirst()) {
        employeeId = cursor.getString(cursor.getColumnIndex("id"));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return employeeId;
  }

  private static final String TESTING_SELECTION = String.format(Locale.US, "%s=?", "name");
  private static final String[] TESTING_SELECTION_ARGS = { "isTesting" };
  private static final String[] TESTING_PROJECTION = { "value" };

  /**
   * True only when the isTesting property's value parses as "true" (case-insensitive); a missing
   * row or other text gives false.
   */
  private static boolean isTesting(Context context, Account account) {
    Uri uri = MerchantsContract.LocalProperties.contentUriWithAccount(account);
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(uri, TESTING_PROJECTION, TESTING_SELECTION, TESTING_SELECTION_ARGS, null);
      if (cursor != null && cursor.moveToFirst()) {
        return Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("value")));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return false;
  }

  /**
   * Wraps the list as {"elements":[...]}; an empty list gives {"elements":[]}.
   */
  private static <T extends JSONifiable> JSONObject getWrappedInElements(List<T> list) throws JSONException {
    JSONObject result = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    for (T t : list) {
      jsonArray.put(t.getJSONObject());
    }
    result.put("elements", jsonArray);
    return result;
  }
}
