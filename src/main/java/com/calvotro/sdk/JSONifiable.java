package com.calvotro.sdk;

import org.json.JSONObject;

/**
 * A model backed by a JSON object. Creator builds one from such an object (the models' JSON_CREATOR).
 */
public interface JSONifiable {

  JSONObject getJSONObject();

  interface Creator<T> {
    T create(JSONObject obj);
  }
}
