package com.calvotro.sdk;

/**
 * Id generation behind an interface, so a caller's ids can be replaced.
 */
public interface IIds {

  String nextBase32Id();
}
