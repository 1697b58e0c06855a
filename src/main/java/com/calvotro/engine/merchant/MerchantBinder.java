/*
 * Binder given to merchant-service clients, with a destroy hook run at service shutdown.
 */
package com.calvotro.engine.merchant;

import android.os.IBinder;

public interface MerchantBinder extends IBinder {
  public void destroy();
}
