/*
 * Content provider that adds a "get_message" call on top of the generic provider's "get". It loads
 * the stored response bytes, parses them into BroadcastMessage objects and returns the first
 * message whose type equals the call argument, as JSON under "message". Other call methods pass
 * through to the base provider unchanged.
 */
package com.calvotro.engine.resellers;

import android.os.Bundle;

import com.calvotro.common.util.Utils;
import com.calvotro.engine.simplesync.SimpleSyncProvider;
import com.calvotro.sdk.v3.resellers.BroadcastMessage;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BroadcastMessagesSyncProvider extends SimpleSyncProvider {

  public static final String AUTHORITY = "com.calvotro.broadcast_messages";

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // The arg is used both as the key for the base "get" and as the message type to look for.
    if ("get_message".equals(method)) {
      Bundle bundle = new Bundle();
      Bundle response = super.call("get", arg, extras);

      if (response != null && response.containsKey("data")) {
        BroadcastMessage broadcastMessage =
            parseBroadcastMessages(response.getByteArray("data"),
                arg);
        if (broadcastMessage != null) {
          bundle.putString("message", broadcastMessage.getJSONObject().toString());
        }
      }
      // An empty bundle, never null, comes back when there is no data or no message of that type.
      return bundle;
    } else {
      return super.call(method, arg, extras);
    }
  }

  /**
   * Despite the plural name, this overload picks a single message: the first whose type equals
   * type, or null if none. type must not be null because equals is called on it.
   */
  private BroadcastMessage parseBroadcastMessages(byte[] data, String type) {
    BroadcastMessage result = null;
    List<BroadcastMessage> broadcastMessages = parseBroadcastMessages(data);
    if (broadcastMessages != null) {
      for (BroadcastMessage message: broadcastMessages) {
        if (type.equals(message.getType())) {
          result = message;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns an empty list for null or empty data and also when parsing throws, since the exception
   * is caught and only printed.
   */
  private List<BroadcastMessage> parseBroadcastMessages(byte[] data) {
    List<BroadcastMessage> results = new ArrayList<BroadcastMessage>();
    try {
      if (data != null && data.length > 0) {
        // Bytes are decoded with the platform default charset, and each element JSONObject becomes
        // a BroadcastMessage.
        results = Utils.elementsResponseToList(new String(data), new StdConverter<JSONObject, BroadcastMessage>() {
          @Override
          public BroadcastMessage convert(final JSONObject in) {
            return new BroadcastMessage(in);
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return results;
  }

}
