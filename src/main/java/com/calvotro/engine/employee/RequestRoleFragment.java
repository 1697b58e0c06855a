/*
 * PIN entry fragment that checks the entered PIN against the merchant's employees and enforces the
 * requested role. newInstance stores the account, role and PIN length as arguments, and onCreate
 * applies the length as the maximum input length. When the employee matches and has a sufficient
 * role, it may send a broadcast and start a service from intents found in the host activity's
 * extras, each filtered by getSuccessIntent. It then finishes the activity with RESULT_OK and the
 * employee's id.
 */
package com.calvotro.engine.employee;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.calvotro.common.fragments.PinFragment;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;

@Deprecated
public class RequestRoleFragment extends PinFragment {
  private static final String TAG = RequestRoleFragment.class.getSimpleName();

  private static final String ARG_ACCOUNT = "account";
  private static final String ARG_ROLE = "role";
  private static final String ARG_PIN_LENGTH = "pinLength";

  public static RequestRoleFragment newInstance(Account account, Employee.Role role, int pinLength) {
    RequestRoleFragment fragment = new RequestRoleFragment();
    Bundle args = new Bundle();

    args.putParcelable(ARG_ACCOUNT, account);
    args.putSerializable(ARG_ROLE, role);
    args.putInt(ARG_PIN_LENGTH, pinLength);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setMaxLength(getArguments().getInt(ARG_PIN_LENGTH));
    super.onCreate(savedInstanceState);
  }

  public interface OnLoginListener {
    public void onLogin(Employee employee);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes any action bar tabs when the fragment pauses.
    getActivity().getActionBar().removeAllTabs();
  }

  private Account getAccount() {
    return getArguments().getParcelable(ARG_ACCOUNT);
    }

  private Employee.Role getRole() {
    return (Employee.Role) getArguments().getSerializable(ARG_ROLE);
  }

  /**
   * Returns the intent stored under the given extra, or null. A caller from this package gets it
   * unchanged. For any other caller, an intent whose component or package is this package is
   * refused. Otherwise the selector and the URI-permission grant flags are stripped. An implicit
   * intent is also refused when any broadcast receiver in this package would match it.
   */
  private Intent getSuccessIntent(String extra) {
    Intent intent = getActivity().getIntent().getParcelableExtra(extra);
    if (intent == null) return null;
    String ownPackage = getActivity().getPackageName();
    ComponentName caller = getActivity().getCallingActivity();
    if (caller != null && ownPackage.equals(caller.getPackageName())) return intent;
    ComponentName target = intent.getComponent();
    String targetPackage = target != null ? target.getPackageName() : intent.getPackage();
    if (ownPackage.equals(targetPackage)) return null;
    intent.setSelector(null);
    intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    // The broadcast-receiver check applies to both the broadcast and the service extras, since
    // both go through this method.
    if (targetPackage == null) {
      for (ResolveInfo receiver : getActivity().getPackageManager().queryBroadcastReceivers(intent, 0)) {
        if (ownPackage.equals(receiver.activityInfo.packageName)) return null;
      }
    }
    return intent;
  }

  @Override
  protected void onPinEntered(String pin) {
    // The PIN is cleared before the lookup, so the input resets whether or not it matches.
    clearPin();
    Merchant merchant = MerchantFactory.getByAccount(getActivity(), getAccount());
    // When no merchant exists for the account, the method returns without showing an error and the
    // activity stays open.
    if (merchant == null) return;

    Employee employee = merchant.findEmployee(pin);
    if (employee == null) {
      showError(R.string.pinError);
    } else {
      // A MANAGER passes unless ADMIN was requested, an EMPLOYEE passes only when EMPLOYEE was
      // requested, and any other role passes. Example: with MANAGER requested, an EMPLOYEE gets
      // role_error and the method returns.
      switch (employee.getRole()) {
        case MANAGER:
          if (getRole() == Employee.Role.ADMIN) {
            showError(R.string.role_error, getRole());
            return;
          }
          break;
        case EMPLOYEE:
          if (getRole() != Employee.Role.EMPLOYEE) {
            showError(R.string.role_error, getRole());
            return;
          }
          break;
        default:
      }

      clearError();
      // The broadcast and service extras are checked independently, so either one, both or neither
      // may fire before the result is set.
      if (getActivity().getIntent().hasExtra("com.calvotro.intent.action.BROADCAST_SUCCESS_INTENT")) {
        Intent successIntent = getSuccessIntent("com.calvotro.intent.action.BROADCAST_SUCCESS_INTENT");
        if (successIntent != null) getActivity().sendBroadcast(successIntent);
      }
      if (getActivity().getIntent().hasExtra("com.calvotro.intent.action.SERVICE_SUCCESS_INTENT")) {
        Intent successIntent = getSuccessIntent("com.calvotro.intent.action.SERVICE_SUCCESS_INTENT");
        if (successIntent != null) getActivity().startService(successIntent);
      }
      // The result carries only the employee's id, under "id".
      Intent resultIntent = new Intent();
      resultIntent.putExtra("id", employee.getId());
      getActivity().setResult(Activity.RESULT_OK, resultIntent);
      getActivity().finish();
    }
  }
}
