/*
 * A PIN screen that logs an employee in. The account and PIN length come from the fragment
 * arguments, and an entered PIN is matched against the employees of that account's merchant. A
 * match becomes the merchant's active employee, is reported to the host activity if it listens,
 * and closes the activity.
 */
package com.calvotro.engine.authenticator;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.fragments.PinFragment;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;

public class EmployeeLoginFragment extends PinFragment {
  private static final String ARG_ACCOUNT = "account";
  private static final String ARG_PIN_LENGTH = "pinLength";

  /**
   * The values go into the arguments bundle so they survive the system recreating the fragment.
   */
  public static EmployeeLoginFragment newInstance(Account account, int pinLength) {
    EmployeeLoginFragment fragment = new EmployeeLoginFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_ACCOUNT, account);
    args.putInt(ARG_PIN_LENGTH, pinLength);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The maximum length is set before super.onCreate runs.
    setMaxLength(getArguments().getInt(ARG_PIN_LENGTH));
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    getActivity().getActionBar().removeAllTabs();
  }

  private Account getAccount() {
    return getArguments().getParcelable(ARG_ACCOUNT);
  }

  @Override
  protected void onPinEntered(String passcode) {
    // The entered PIN is cleared first, so the field is empty after both a match and a miss.
    clearPin();
    Merchant merchant = MerchantFactory.getByAccount(getActivity(), getAccount());
    // With no merchant for the account, the PIN is dropped and no error is shown.
    if (merchant == null)
      return;
    Employee employee = merchant.findEmployee(passcode);
    if (employee == null) {
      ALog.w(this, "invalid passcode");
      showError(R.string.pinError);
    }
    else {
      clearError();
      merchant.setActiveEmployee(employee);
      notifyOnLogin(employee);
      getActivity().finish();
    }
  }

  private void notifyOnLogin(Employee employee) {
    final Activity activity = getActivity();
    // A host activity that does not implement OnLoginListener is not notified, but the login still
    // stands.
    if(activity instanceof OnLoginListener) {
      ((OnLoginListener)activity).onLogin(employee);
    }
  }

  public interface OnLoginListener {
    void onLogin(Employee employee);
  }
}
