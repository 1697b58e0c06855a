package com.calvotro.sdk.v1;

import org.json.JSONException;

/**
 * A v1 model that checks its own constraints, throwing when one is broken.
 */
public interface Validator {

  /** Broken constraints throw unchecked; a model whose JSON can't be read may throw JSONException. */
  void validate() throws JSONException;
}
