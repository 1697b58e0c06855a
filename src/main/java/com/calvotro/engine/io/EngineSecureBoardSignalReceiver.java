package com.calvotro.engine.io;

import android.content.Context;
import android.content.Intent;

import com.calvotro.common2.secureboard.SecureBoardSignalReceiver;

/**
 * Receiver that processes intents from the Clover Secure Board
 */
public class EngineSecureBoardSignalReceiver extends SecureBoardSignalReceiver {

  @Override
  protected void onCardInserted(Context context) {
    // The work is handed off to a service so the receiver returns quickly.
    context.startService(new Intent(context, EngineSecureBoardSignalService.class));
  }

}
