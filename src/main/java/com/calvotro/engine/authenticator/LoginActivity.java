/*
 * Hosts the login fragment and the dialogs it opens, and returns the logged-in account to its
 * caller. onCreate adds LoginFragment once and sets the action-bar title from the long app name
 * plus a configured suffix. onResume locks the orientation and runs Utils.checkTime. Fragments
 * call showDialogTitle, hideKeyboard and popToLoginFragment, and loginDone ends the activity with
 * the account name and type as the result that AuthenticatorActivity reads.
 */
package com.calvotro.engine.authenticator;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.R;

public class LoginActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.login_activity);
    // A fragment restored after recreation is kept instead of being replaced by a fresh
    // LoginFragment.
    if (getFragmentManager().findFragmentById(R.id.loginFragment) == null) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.replace(R.id.loginFragment, LoginFragment.newInstance());
      ft.commit();
    }

    String suffix = CloverConfig.instance(this).get(C.string.target_title_suffix);
    getActionBar().setTitle(getString(R.string.app_name_long) + suffix);
    getActionBar().setDisplayHomeAsUpEnabled(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isTabletSize()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    Utils.checkTime(this);
  }

  public void showDialogTitle(String title, View viewWithTitle)
  {
    TextView customTitle;
    // Looks in the given view first and otherwise in the activity layout; a missing title view is
    // ignored.
    if (viewWithTitle != null) customTitle = (TextView)viewWithTitle.findViewById(R.id.customTitle);
    else customTitle = (TextView)findViewById(R.id.customTitle);
    if(customTitle!=null)customTitle.setVisibility(View.GONE);

  }

  public void hideKeyboard(EditText toClose) {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm!=null) {
      // Without an input manager, or without a window token for the field, the window is set to
      // keep the keyboard hidden instead.
      if (toClose!=null && toClose.getWindowToken() !=null){
        imm.hideSoftInputFromWindow(toClose.getWindowToken(), 0);
      }
      else getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    else{
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
  }


  public void popToLoginFragment() {
    // popBackStack is asynchronous, while the soft-input mode is reset at once to the login
    // fragment's resize-and-hidden setting.
    getFragmentManager().popBackStack();
    //it is the login fragment, so switch mode back
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  public void loginDone(EngineMerchantImpl merchantImpl) {
    Intent result = new Intent();
    // A null merchant still finishes with RESULT_OK but no extras, so AuthenticatorActivity finds
    // no account name.
    if (merchantImpl != null) {
      ALog.d(this, "Login done for merchant %s", merchantImpl.getName());

      result.putExtra(AccountManager.KEY_ACCOUNT_NAME, merchantImpl.getAccountName());
      result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.calvotro.account");
    }
    setResult(RESULT_OK, result);
    finish();
  }

  private boolean isTabletSize() {
    return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }
}
