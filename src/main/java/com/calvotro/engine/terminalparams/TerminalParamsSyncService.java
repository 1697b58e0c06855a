/*
 * Supplies the sync service with a terminal-params adapter built on the application context rather
 * than the service's own context, with auto-initialize on.
 */
package com.calvotro.engine.terminalparams;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class TerminalParamsSyncService extends SimpleSyncService<TerminalParamsSyncAdapter> {

  @Override
  protected TerminalParamsSyncAdapter newSyncAdapter(Context context) {
      return new TerminalParamsSyncAdapter(context.getApplicationContext(), true);
  }

}
