package com.calvotro.sdk.v1;

/**
 * A v1 model that checks its own constraints, throwing when one is broken.
 */
public interface Validator {

  void validate();
}
