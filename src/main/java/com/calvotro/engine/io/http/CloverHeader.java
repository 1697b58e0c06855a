/*
 * Holds the custom header names; makeRequest sends the auth-token one.
 */
package com.calvotro.engine.io.http;

public interface CloverHeader {
  String X_CLOVER_TIME = "X-Clover-Time";
  String X_CLOVER_DEVICE = "X-Clover-Device";
  String X_CLOVER_AUTH_TOKEN = "X-Clover-Auth-Token";
}
