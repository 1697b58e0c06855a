package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common2.appservices.ServiceConnectorManager;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Fills CommonActivity's fields. It has to be registered with DependencyInjector under
 * CommonActivity.class before inject is called.
 */
public class CommonActivityInjector implements DependencyInjector.Injector<CommonActivity> {
  @Override
  public void injectDependency(CommonActivity commonActivity) {
    commonActivity.account = getAccount(commonActivity);
    // The account must be set first because the connector manager is built from it. The activity
    // also acts as the connection listener.
    commonActivity.mServiceConnectorManager =
        getServiceConnectorManager(commonActivity, commonActivity.account, commonActivity);
    commonActivity.getState().setupTaskCreator = getSetupTaskCreator();
  }

  /**
   * You can override this to return a subclass to inject a mock task creator.
   */
  protected SetupAsyncTask.SetupAsyncTaskCreator getSetupTaskCreator() {
    return new SetupAsyncTask.SetupAsyncTaskCreator();
  }

  /**
   * Override this to return a mock account.
   */
  protected Account getAccount(Context commonActivity) {
    return CloverAccount.getAccount(commonActivity);
  }

  /**
   * Override this to return a mock service connector manager.
   */
  protected ServiceConnectorManager getServiceConnectorManager(Context commonActivity,
      Account account, ServiceConnector.OnServiceConnectedListener listener) {
    return new ServiceConnectorManager(commonActivity, account, listener);
  }
}
