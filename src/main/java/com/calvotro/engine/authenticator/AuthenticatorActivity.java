/*
 * Relays an account sign-in request to LoginActivity. Each resume passes the username and
 * auth-token-type extras on and starts LoginActivity for a result, and that result is turned into
 * the account-manager response before this activity finishes. The account type is fixed to
 * com.calvotro.account, the same value LoginActivity returns.
 */
package com.calvotro.engine.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.R;

/**
 * Activity which launches the login screen and reports the resulting account.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
  public static final String PARAM_USERNAME = "param_username";
  public static final String PARAM_AUTHTOKEN_TYPE = "param_authtoken_type";
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main_activity);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Extra-large screens are locked to landscape and all others to portrait, and this is
    // re-applied on every resume.
    if (isTabletSize()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    Intent intent = Utils.createIntent(this, LoginActivity.class);
    Intent intent2 = getIntent();
    String username = intent2.getStringExtra(PARAM_USERNAME);
    String authtokenType = intent2.getStringExtra(PARAM_AUTHTOKEN_TYPE);
    intent.putExtra(PARAM_USERNAME, username);
    intent.putExtra(PARAM_AUTHTOKEN_TYPE, authtokenType);
    startActivityForResult(intent,0);
  }

  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data) {
    // If no account name came back, result carries no extras and getExtras() returns null;
    // AccountAuthenticatorActivity then reports the request as canceled when it finishes.
    final Intent result = new Intent();
    ALog.d(this, "onActivityResult: data %s",data);
    if (data != null) {

      String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
      ALog.d(this, "onActivityResult: account name %s", accountName);
      if (accountName != null) {
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.calvotro.account");
      }
    }
    setAccountAuthenticatorResult(result.getExtras());
    // LoginActivity's result code is passed through unchanged.
    setResult(resultCode, result);
    finish();
  }

  private boolean isTabletSize() {
    // Only SCREENLAYOUT_SIZE_XLARGE counts as a tablet; a large screen gives false.
    return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }
}
