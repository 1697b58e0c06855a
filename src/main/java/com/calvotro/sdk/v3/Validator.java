package com.calvotro.sdk.v3;

/**
 * A data transfer object that checks its own constraints, throwing when one is broken.
 */
public interface Validator {

  void validate();
}
