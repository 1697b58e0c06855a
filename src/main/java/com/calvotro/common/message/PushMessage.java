package com.calvotro.common.message;

import com.calvotro.common.analytics.ALog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the push socket: its id (acked and used to drop stale ones), the event, the app
 * it is meant for and the event's data. The data is kept as text, whether the server sent a string
 * or a JSON object.
 */
public class PushMessage {
  public String id;
  public String event;
  public String appId;
  public String data;

  /**
   * Text that is not a JSON object gives a message with no fields set.
   */
  public static PushMessage fromJsonString(String json) {
    PushMessage message = new PushMessage();
    try {
      JSONObject obj = new JSONObject(json);
      message.id = text(obj, "id");
      message.event = text(obj, "event");
      message.appId = text(obj, "appId");
      message.data = text(obj, "data");
    } catch (JSONException e) {
      ALog.w(PushMessage.class, e, "malformed push message: %s", json);
    }
    return message;
  }

  private static String text(JSONObject obj, String key) throws JSONException {
    return obj.isNull(key) ? null : obj.get(key).toString();
  }
}
