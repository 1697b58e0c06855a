package com.calvotro.engine.terminalparams;

import com.calvotro.engine.simplesync.SimpleSyncProvider;

/**
 * The terminal (EMV) parameters TerminalParamsSyncAdapter stores, which TerminalParamsSyncClient reads.
 */
public class TerminalParamsSyncProvider extends SimpleSyncProvider {

  public static final String AUTHORITY = "com.calvotro.terminal.emv.config";

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }
}
