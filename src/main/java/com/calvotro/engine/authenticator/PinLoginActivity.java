/*
 * Shows an employee passcode login screen for an account by hosting an EmployeeLoginFragment.
 * start() launches it, and onCreate first tries to lock the device on Clover hardware and closes
 * itself if that works. Otherwise it takes the account from the intent or from the active
 * merchant, locks the screen to landscape and adds the fragment with the merchant's PIN length.
 * onResume closes the screen once an employee is active. Every method looks up the merchant afresh
 * through getMerchant() and caches nothing.
 */
package com.calvotro.engine.authenticator;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.calvotro.common.activities.ActionBarActivity;
import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.engine.services.CloverRomServicesManager;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantSource;
import com.calvotro.sdk.util.Platform2;

public class PinLoginActivity extends Activity implements MerchantSource {

  private static final String EXTRA_ACCOUNT = "account";

  /**
   * Launches through an intent action rather than the class name; FLAG_ACTIVITY_NEW_TASK lets a
   * non-Activity context start it.
   */
  public static void start(Context context, Account account) {
    Intent intent = new Intent("com.calvotro.intent.action.START_PIN_LOGIN");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(EXTRA_ACCOUNT, account);
    context.startActivity(intent);

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

     // If we can lock clover device then we bailout
    if (Platform2.isClover()) {
      try {
        CloverRomServicesManager.lockNow(this);
        finish();
        return;
      } catch (Exception e) {
        // Locking failed, continue showing the activity
      }
    }

    Account mAccount = getIntent().getParcelableExtra(EXTRA_ACCOUNT);

    // A missing merchant surfaces here as a NullPointerException from getMerchant().getAccount(),
    // which is logged and finishes the activity.
    if(mAccount == null) {
      // try to get the account from the merchant
      ALog.e(this, "no account");
      try{
        mAccount = getMerchant().getAccount();
      } catch (NullPointerException npe) {
        ALog.e(this, "NO MERCHANT FOUND FOR PASSCODE LOGIN");
        finish();
      }
    }

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    setContentView(R.layout.pin_login_activity);

    Window window = getWindow();
    View rootView = window.getDecorView().findViewById(android.R.id.content);
    rootView.setSystemUiVisibility(268435456);

    Merchant merchant = getMerchant();

    EmployeeLoginFragment employeeLoginFragment =
        EmployeeLoginFragment.newInstance(mAccount, merchant != null ? merchant.getPinLength(6) : 6);
    getFragmentManager().beginTransaction()
        .add(R.id.main, employeeLoginFragment)
        .commit();
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateStatusBar();

    // On Clover, once the merchant reports an active employee, for example after a successful
    // login, the screen closes.
    if (Platform2.isClover()) {
      Merchant merchant = getMerchant(); 
      if (merchant != null && merchant.getActiveEmployee() != null) {
        finish();
      }
    }
  }

  private void updateStatusBar() {
    Merchant merchant = getMerchant();
    // The title is the merchant name followed by its "titleSuffix" local property, which defaults
    // to "", so "Cafe" plus "" gives "Cafe"; with no merchant the title is empty.
    String merchantName = (merchant != null ? merchant.getName() + merchant.getStringLocalProperty("titleSuffix", "") : "");
    getActionBar().setTitle(merchantName);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Merchant merchant = getMerchant();
    if(merchant != null && merchant.isTesting()) {
      getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.testmode));
    } else {
      getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_solid_dark_holo));
    }
    // The item id is the refresh ordinal, so onOptionsItemSelected can map it back by indexing
    // OptionsMenu.values().
    menu.add(Menu.NONE, ActionBarActivity.OptionsMenu.refresh.ordinal(), 0, getResources().getString(R.string.menuRefresh))
        .setIcon(getResources().getDrawable(R.drawable.ic_menu_refresh))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // This indexing only works for ids that came from an OptionsMenu ordinal.
    ActionBarActivity.OptionsMenu menuOption = ActionBarActivity.OptionsMenu.values()[item.getItemId()];
    switch (menuOption) {
      case refresh: {
        systemWideRefresh();
        return true;
      }

      default: return super.onOptionsItemSelected(item);
    }
  }

  private void systemWideRefresh() {
    Merchant merchant = getMerchant();
    if (merchant != null) {
      merchant.sync();
    }
  }
 
  @Override
  public void onBackPressed() {
    // Back is ignored on this screen
  }

  @Override
  public Merchant getMerchant() {
    // This is called on every lifecycle step, so it always reflects the merchant that is active at
    // that moment.
    return MerchantFactory.getActive(this); 
  }

}
