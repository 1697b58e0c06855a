package com.calvotro.core.api.terminal.emv;

/**
 * A certification authority public key for the EMV kernel, as the hex of its key container.
 */
public class CapkKey {
  public String keyData;
}
