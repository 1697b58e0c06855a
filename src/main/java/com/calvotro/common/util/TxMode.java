/*
 * Keeps the terminal's transaction mode and terminal id in static fields, shared by the whole
 * process. They stay NOT_DEFINED and null until checkForTxMode reads the terminal parameters and
 * maps the operation-mode code to a mode.
 */
package com.calvotro.common.util;

import android.content.Context;

import com.calvotro.common2.terminalparams.TerminalParamsSyncClient;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

public enum TxMode {
  NOT_DEFINED, INTERNATIONAL, GERMAN, ARGENTINE;

  private static TxMode txMode = NOT_DEFINED;
  private static String terminalId;

  public static TxMode getTxMode() {
    return txMode;
  }

  public static String getTerminalId() {
    return terminalId;
  }

  public static void checkForTxMode(Context context) {
    TerminalParamsSyncClient client = new TerminalParamsSyncClient(context);
    TerminalParams tp = client.getTerminalParams();
    // Missing or empty parameters reset the mode but leave any earlier terminalId in place.
    if (tp == null || tp.isEmpty()) {
      txMode = NOT_DEFINED;
      return;
    }
    String transactionOperationMode = tp.getParam(TerminalParams.Param.TRANSACTION_OPERATION_MODE);
    // "01" maps to GERMAN and "03" to ARGENTINE, and both also store the terminal id. "00" maps to
    // INTERNATIONAL without touching terminalId. Any other code keeps the mode from the previous
    // call.
    if ("01".equals(transactionOperationMode)) {
      txMode = GERMAN;
      terminalId = tp.getParam(TerminalParams.Param.TERMINAL_ID);
    } else if ("03".equals(transactionOperationMode)) {
      txMode = ARGENTINE;
      terminalId = tp.getParam(TerminalParams.Param.TERMINAL_ID);
    } else if ("00".equals(transactionOperationMode)) {
      txMode = INTERNATIONAL;
    }
  }
}
