/*
 * Factory that each activity calls in onCreate for its account, its ServiceConnectorManager and
 * its setup-task creator; every call to the last two returns a new instance.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common2.appservices.ServiceConnectorManager;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.ServiceConnector;

public class CommonDependencies {
  
  public Account getAccount(Context context) {
    return CloverAccount.getAccount(context);
  }

  /**
   * The listener passed in is the activity itself, which is told when services connect.
   */
  public ServiceConnectorManager getServiceConnectorManager(Context context, Account account, ServiceConnector.OnServiceConnectedListener onServiceConnectedListener) {
    return new ServiceConnectorManager(context, account, onServiceConnectedListener);
  }

  public SetupAsyncTask.SetupAsyncTaskCreator getSetupTaskCreator() {
    return new SetupAsyncTask.SetupAsyncTaskCreator();
  }
}
