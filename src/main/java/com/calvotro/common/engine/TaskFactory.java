/*
 * Builds Task objects through Task.Builder, with one static overload per request body kind: a
 * CoreBaseRequest, a single JSONifiable, or a list of them. The first two kinds also have
 * overloads that take an encrypt flag. Every overload stores the same objectExtra shape,
 * {"optionalHeaders": {"X-Clover-Application-Tracker": header}}, so whatever reads the task's
 * extra finds the tracker header under that nested key. The overloads share no state. Each one
 * either returns the built task or, if building that JSON throws JSONException, logs the error and
 * returns null, so callers must check for null.
 */
package com.calvotro.common.engine;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.sdk.JSONifiable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskFactory {

  public static Task create(Task.Method method, String uri, CoreBaseRequest coreBaseRequest,//
      Integer objectType, String objectKey, String header) {
    // Stays null unless build() completes, and that null is what the caller receives when the JSON
    // step fails.
    Task t = null;
    try {
      // The header JSON is built inline before build() runs; with org.json a null header is not
      // stored, which leaves optionalHeaders as an empty object.
      t = new Task.Builder().method(method).uri(uri).coreBaseRequest(coreBaseRequest)//
              .objectType(objectType).objectKey(objectKey)//
              .objectExtra(new JSONObject().put("optionalHeaders", new JSONObject().put("X-Clover-Application-Tracker", header)))//
              .build();
    } catch (JSONException e) {
      // The failure is only logged, and the message carries the header name, not its value.
      ALog.e(TaskFactory.class, e, "Error in adding optional header %s", "X-Clover-Application-Tracker");
    }
    return t;
  }

  /**
   * Same as the CoreBaseRequest overload, except that the body is a single JSONifiable set through
   * jsonifiable().
   */
  public static Task create(Task.Method method, String uri, JSONifiable jsonifiable,//
      Integer objectType, String objectKey, String header) {
    Task t = null;
    try {
      t = new Task.Builder().method(method).uri(uri).jsonifiable(jsonifiable)//
              .objectType(objectType).objectKey(objectKey)//
              .objectExtra(new JSONObject().put("optionalHeaders", new JSONObject().put("X-Clover-Application-Tracker", header)))//
              .build();
    } catch (JSONException e) {
      ALog.e(TaskFactory.class, e, "Error in adding optional header %s", "X-Clover-Application-Tracker");
    }
    return t;
  }

  /**
   * List variant: the whole list goes to jsonifiables() as given, and the rest of the task is
   * built exactly as in the other overloads.
   */
  public static Task create(Task.Method method, String uri, List<JSONifiable> jsonifiables,//
      Integer objectType, String objectKey, String header) {
    Task t = null;
    try {
      t = new Task.Builder().method(method).uri(uri).jsonifiables(jsonifiables)//
              .objectType(objectType).objectKey(objectKey)//
              .objectExtra(new JSONObject().put("optionalHeaders", new JSONObject().put("X-Clover-Application-Tracker", header)))//
              .build();
    } catch (JSONException e) {
      ALog.e(TaskFactory.class, e, "Error in adding optional header %s", "X-Clover-Application-Tracker");
    }
    return t;
  }

  /**
   * Adds encrypt(encrypted) to the CoreBaseRequest overload; the Boolean is forwarded to the
   * builder as given.
   */
  public static Task create(Task.Method method, String uri, CoreBaseRequest coreBaseRequest,//
      Integer objectType, String objectKey, Boolean encrypted, String header) {
    Task t = null;
    try {
      t = new Task.Builder().method(method).uri(uri).coreBaseRequest(coreBaseRequest)//
              .objectType(objectType).objectKey(objectKey).encrypt(encrypted)//
              .objectExtra(new JSONObject().put("optionalHeaders", new JSONObject().put("X-Clover-Application-Tracker", header)))//
              .build();
    } catch (JSONException e) {
      ALog.e(TaskFactory.class, e, "Error in adding optional header %s", "X-Clover-Application-Tracker");
    }
    return t;
  }

  /**
   * JSONifiable counterpart of the encrypted overload; apart from the body setter, it builds the
   * same task.
   */
  public static Task create(Task.Method method, String uri,//
      JSONifiable jsonifiable, Integer objectType, String objectKey, Boolean encrypted, String header) {
    Task t = null;
    try {
      t = new Task.Builder().method(method).uri(uri).jsonifiable(jsonifiable)//
              .objectType(objectType).objectKey(objectKey)//
              .encrypt(encrypted)//
              .objectExtra(new JSONObject().put("optionalHeaders", new JSONObject().put("X-Clover-Application-Tracker", header)))//
              .build();
    } catch (JSONException e) {
      ALog.e(TaskFactory.class, e, "Error in adding optional header %s", "X-Clover-Application-Tracker");
    }
    return t;
  }
}
