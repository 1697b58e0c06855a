/*
 * Implements IIds by handing each nextBase32Id call to the static Ids.nextBase32Id.
 */
package com.calvotro.sdk;

public class IdsImpl implements IIds {

  @Override
  public String nextBase32Id() {
    return Ids.nextBase32Id();
  }
}
