package com.calvotro.core.api.terminal.emv;

/**
 * A revoked certification authority key (certificate serial), as the hex of its revocation
 * container.
 */
public class CapkRevokedKey {
  public String keyData;
}
