/*
 * Shows a PIN screen that identifies an employee by passcode, employee card swipe or fingerprint,
 * and ends with RESULT_OK and the employee id when that employee passes the requested check. The
 * activity copies its request from intent extras in onCreate, and the nested fragment reads them
 * back through the private getters. Each input path turns its input into an employee id and hands
 * it to validateEmployee. That method either compares the id with a required employee, matches the
 * employee's role against the given account roles or against admin/manager, or asks Roles about a
 * permission. On success, finishWithOkResult sets the result, optionally fires a success broadcast
 * and/or service intent taken from the extras, and finishes; the swipe receiver and fingerprint
 * listening exist only between onResume and onPause.
 */
package com.calvotro.engine.employee;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.fragments.PinFragment;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.employees.EmployeeCardAnalytics;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.ga.lib.CloverAnalytics;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantSource;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;
import com.calvotro.sdk.v3.employees.Roles;

import java.util.List;

/**
 * Implements MerchantSource so the PIN fragment can ask this activity for the merchant that
 * belongs to the requested account.
 */
public class AuthenticateEmployeeActivity extends Activity implements MerchantSource {
  private Account account;
  private String employeeId;
  private List<AccountRole> accountRoles;

  /**
   * Request settings are read once in onCreate and only the nested fragment reads them afterwards,
   * through the getters below.
   */
  private String requiredPermission;
  private String packageName;
  private boolean validateRole;
  private String reason;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_authenticate_employee);

    // Null when the extra is absent, which makes getMerchant fall back to the active merchant.
    account = getIntent().getParcelableExtra("clover.intent.extra.ACCOUNT"); // must be {@code Account}
    employeeId = getIntent().getStringExtra("clover.intent.extra.EMPLOYEE_ID");
    // When non-null, this list alone decides success: the employee's role must match one of its
    // entries, and no permission check is made.
    accountRoles = getIntent().getParcelableArrayListExtra("clover.intent.extra.ACCOUNT_ROLES");

    requiredPermission = getIntent().getStringExtra("clover.intent.extra.PERMISSIONS");
    packageName = getIntent().getStringExtra("clover.intent.extra.PACKAGE");
    // Defaults to false; when true, only ADMIN or MANAGER pass, unless account roles were
    // supplied.
    validateRole = getIntent().getBooleanExtra("clover.intent.extra.CHECK_ROLE", false);
    reason = getIntent().getStringExtra("clover.intent.extra.REASON");

    // The cancel button is hidden unless the caller asked for it; pressing it returns
    // RESULT_CANCELED with no data.
    boolean showCancelButton = getIntent().getBooleanExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", false);

    if (!showCancelButton) {
      findViewById(R.id.button_cancel).setVisibility(View.GONE);
    } else {
      findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          AuthenticateEmployeeActivity.this.setResult(RESULT_CANCELED, null);
          AuthenticateEmployeeActivity.this.finish();
        }
      });
    }

    // Only on first creation; after recreation the fragment manager restores the existing "main"
    // fragment, and adding another would stack a second PIN screen.
    if (savedInstanceState == null) {
      // The fragment's maximum PIN length comes from the merchant of this request.
      AuthenticateEmployeeFragment fragment =
              AuthenticateEmployeeFragment.newInstance(getMerchant().getPinLength(6));
      getFragmentManager().beginTransaction()
              .add(R.id.main, fragment, "main")
              .commit();
    }
  }

  /**
   * Returns the package extra when given, otherwise the calling package, which is null if the
   * activity was not started for a result; the fragment's isAnalytics reads metadata for this
   * package.
   */
  @Override
  public String getPackageName() {
    return packageName == null ? getCallingPackage() : packageName;
  }

  private String getRequiredPermission() {
    return requiredPermission;
  }

  private Account getAccount() {
    return account;
  }

  private String getEmployeeId() {
    return employeeId;
  }

  private boolean getValidateRole() {
    return validateRole;
  }

  private List<AccountRole> getAccountRoles() {
    return accountRoles;
  }

  private String getReason() {
    return reason;
  }

  /**
   * Looked up on every call rather than cached; it is called on the main thread in onCreate and on
   * a background thread in onPinEntered.
   */
  public Merchant getMerchant() {
    return account == null ? MerchantFactory.getActive(this) :
            MerchantFactory.getByAccount(this, account);
  }

  /**
   * Extends the PIN pad with two alternative inputs, card swipe and fingerprint, which are offered
   * only when login cards exist or fingerprints are enrolled.
   */
  public static class AuthenticateEmployeeFragment extends PinFragment {
    private static final String ARG_PIN_LEN = "pinLength";
    private static final String EMPLOYEE_CARD_SWIPE_CARDNUM = "CARD_NUM";

    /**
     * Guards register/unregister so each happens at most once per resume; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean receiverIsRegistered;
    private AuthenticateEmployeeActivity activity;
    private CloverAnalytics cloverAnalytics;
    private EmployeeCardAnalytics employeeCardAnalytics;
    private boolean isProd;
    /**
     * Signal of the most recent fingerprint session; onPause cancels it.
     */
    private CancellationSignal fingerprintCancellationSignal;

    private EmployeeConnector employeeConnector;

    /**
     * Account used for the role and permission checks: the account extra if given, otherwise the
     * device's account.
     */
    private Account currentAccount;

    private EmployeeFingerprintAuthenticator employeeFingerprintAuthenticator;

    private enum AuthType {
      PASSCODE,
      CARD_SWIPE,
      FINGERPRINT
    }

    /**
     * Keeping the length in the fragment arguments lets it survive recreation, where onCreate
     * reads it back.
     */
    public static AuthenticateEmployeeFragment newInstance(int maxLength) {
      AuthenticateEmployeeFragment fragment = new AuthenticateEmployeeFragment();
      Bundle args = new Bundle();
      args.putInt(ARG_PIN_LEN, maxLength);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * Maps a swiped card number to an employee; a null employee becomes a null id, which
     * validateEmployee reports as no employee found.
     */
    private final BroadcastReceiver swipeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ALog.d(AuthenticateEmployeeActivity.class, "Got card swipe");
        final String cardNum = intent.getStringExtra(EMPLOYEE_CARD_SWIPE_CARDNUM);
        employeeConnector.getEmployeeForCard(cardNum, new EmployeeConnector.EmployeeCallback<Employee>() {
          @Override
          public void onServiceSuccess(Employee employee, ResultStatus status) {
            validateEmployee(currentAccount, employee == null ? null : employee.getId(), AuthType.CARD_SWIPE);
          }
        });
      }
    };

    /**
     * Each resume re-checks whether login cards exist, listens for swipes and starts a new
     * fingerprint session; onPause undoes the last two.
     */
    @Override
    public void onResume() {
      super.onResume();
      updateSwipeEnabled();
      registerCardSwipeReceiver();
      startFingerprintAuthentication();
    }

    @Override
    public void onPause() {
      unregisterCardSwipeReceiver();
      stopFingerprintAuthentication();
      super.onPause();
    }

    /**
     * The connector is released here, after the receiver and fingerprint session have already been
     * stopped in onPause.
     */
    @Override
    public void onDestroy() {
      if (employeeConnector != null) {
        employeeConnector.disconnect();
        employeeConnector = null;
      }
      super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Assumes the host is AuthenticateEmployeeActivity; the fragment reads its request through
      // that activity's private getters.
      activity = (AuthenticateEmployeeActivity) getActivity();
      currentAccount = activity.getAccount() != null ? activity.getAccount() :
              CloverAccount.getAccount(activity);
      // Built with the account extra as given, which may be null, rather than with the fallback
      // stored in currentAccount.
      employeeConnector = new EmployeeConnector(activity, activity.getAccount(), null);
      employeeConnector.connect();

      setMaxLength(getArguments().getInt(ARG_PIN_LEN));
      // Repeated wrong entries lock the pad; finishWithOkResult clears the lockout on success.
      setLockoutOnErrors(true);

      isProd = CloverConfig.newInstance(activity).isProd();
      cloverAnalytics = new CloverAnalytics(activity);
      Merchant merchant = activity.getMerchant();
      employeeCardAnalytics = new EmployeeCardAnalytics(isSystemSecure(), isAnalytics(),
              cloverAnalytics, isProd, merchant.getId());

      // Must run after the connector exists, because the authenticator keeps it for mapping
      // fingerprints to employees.
      initFingerprintAuthentication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      View v = super.onCreateView(inflater, container, savedInstanceState);
      // The title is the caller's reason extra.
      showTitle(activity.getReason());
      return v;
    }

    @Override
    protected void onPinEntered(final String pin) {
      super.onPinEntered(pin);
      ALog.d(this, "Passcode entered");
      // findEmployee runs on the thread pool, off the main thread, and its result is handed to
      // validateEmployee as a PASSCODE attempt.
      new ConnectorSafeAsyncTask<Void, Void, String>(activity) {
        @Override
        protected String doInBackground(Void... params) {
          com.calvotro.sdk.Employee employee = activity.getMerchant().findEmployee(pin);
          return employee == null ? null : employee.getId();
        }
        @Override
        protected void onSafePostExecute(String employeeId) {
          validateEmployee(currentAccount, employeeId, AuthType.PASSCODE);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decides in order: an empty id fails; a required employee id must match exactly (for example,
     * required "A" and swiped "B" gives "Incorrect employee"); otherwise a background role or
     * permission check decides. The currentAccount parameter hides the field of the same name, and
     * every caller passes that field.
     */
    private void validateEmployee(Account currentAccount, final String employeeId, final AuthType type) {
      if (TextUtils.isEmpty(employeeId)) {
        ALog.i(this, "No employee found");
        showError(type);
        onValidateFailure(type);
      } else if (activity.getEmployeeId() != null) {
        if (activity.getEmployeeId().equals(employeeId)) {
          onValidateSuccess(type);
          finishWithOkResult(employeeId);
        } else {
          ALog.i(this, "Incorrect employee");
          showError(type);
          onValidateFailure(type);
        }
      } else {
        new ConnectorSafeAsyncTask<Void, Void, Boolean>(activity) {
          @Override
          protected Boolean doInBackground(Void... params) {
            boolean isPermAllowed;
            List<AccountRole> accountRoles = activity.getAccountRoles();
            // For V3 account roles
            if (accountRoles != null ) {
              com.calvotro.sdk.Employee employee =
                      MerchantFactory.getByAccount(activity, currentAccount).getEmployee(employeeId);

              // Matches by enum name, so the employee passes if its role name equals the name of
              // any listed AccountRole; an empty list always fails.
              isPermAllowed = false;
              for (AccountRole accountRole : accountRoles) {
                if (employee.getRole().name().equals(accountRole.name())) {
                  isPermAllowed = true;
                  break;
                }
              }
            } else if (activity.getIntent().hasExtra("com.calvotro.intent.action.BROADCAST_SUCCESS_INTENT") ||
                       activity.getIntent().hasExtra("com.calvotro.intent.action.SERVICE_SUCCESS_INTENT") ||
                       activity.getValidateRole()) {
              com.calvotro.sdk.Employee employee =
                      MerchantFactory.getByAccount(activity, currentAccount).getEmployee(employeeId);

              switch (employee.getRole()) {
                case ADMIN:
                case MANAGER:
                  isPermAllowed = true;
                  break;
                default:
                  isPermAllowed = false;
              }
            } else {
              // Otherwise Roles decides whether this employee has requiredPermission.
              Roles roles = new Roles(activity, currentAccount);
              // the permission set is the caller's own: the package extra may name another app
              String packageName = activity.getCallingPackage();
              isPermAllowed = roles.isPermissionAllowed(activity.getRequiredPermission(), packageName, employeeId);
            }
            return isPermAllowed;
          }
          @Override
          protected void onSafePostExecute(Boolean result) {
            if (result) {
              onValidateSuccess(type);
              finishWithOkResult(employeeId);
            } else {
              ALog.i(this, "Manager Override failure: permission/role check failure.");
              // A failed role or permission check shows one permission message, whatever the input
              // type.
              showError(R.string.permission_error);
              onValidateFailure(type);
            }
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }

    /**
     * Picks a failure message that names the input the user tried.
     */
    private void showError(AuthType type) {
      switch (type) {
        case PASSCODE:
          showError(R.string.auth_failed_passcode);
          break;
        case CARD_SWIPE:
          showError(R.string.auth_failed_swipe);
          break;
        case FINGERPRINT:
          showError(R.string.auth_failed_fingerprint);
          break;
        default:
          break;
      }
    }

    /**
     * Only card swipes report success to analytics.
     */
    private void onValidateSuccess(AuthType type) {
      switch (type) {
        case CARD_SWIPE:
          employeeCardAnalytics.sendGaManagerOverride();
          break;
        default:
          break;
      }
    }

    /**
     * A failed fingerprint match restarts listening, because the system session ends once a
     * fingerprint has been recognized.
     */
    private void onValidateFailure(AuthType type) {
      switch (type) {
        case CARD_SWIPE:
          employeeCardAnalytics.sendGaManagerOverrideFailure();
          break;
        case FINGERPRINT:
          startFingerprintAuthentication();
          break;
        default:
          break;
      }
    }

    private void finishWithOkResult(String employeeId) {
      // Stops a second success, for example from two inputs close together, from setting the
      // result and firing the success intents again.
      if (activity == null || activity.isFinishing()) {
        return;
      }

      // Clear the error lockout after a successful authentication
      resetLockout();

      Intent intent = new Intent();
      // The id is returned under the same extra key the caller uses to name a required employee.
      if (employeeId != null) {
        intent.putExtra("clover.intent.extra.EMPLOYEE_ID", employeeId);
        activity.setResult(RESULT_OK, intent);
      } else {
        activity.setResult(RESULT_OK);
      }
      // If both success intents are present, the broadcast is sent before the service is started;
      // both go out before finish.
      if (activity.getIntent().hasExtra("com.calvotro.intent.action.BROADCAST_SUCCESS_INTENT")) {
        Intent intentToSend = (Intent) activity.getIntent().getParcelableExtra("com.calvotro.intent.action.BROADCAST_SUCCESS_INTENT");
        activity.sendBroadcast(intentToSend);
      }
      if (activity.getIntent().hasExtra("com.calvotro.intent.action.SERVICE_SUCCESS_INTENT")) {
        Intent intentToSend = (Intent) activity.getIntent().getParcelableExtra("com.calvotro.intent.action.SERVICE_SUCCESS_INTENT");
        activity.startService(intentToSend);
      }
      activity.finish();
    }

    /**
     * Swipe events arrive as broadcasts with this action and carry the card number in CARD_NUM.
     */
    private void registerCardSwipeReceiver() {
      if (!receiverIsRegistered) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvotro.intent.action.EMPLOYEE_CARD_SWIPE");
        activity.registerReceiver(swipeReceiver, filter);
        receiverIsRegistered = true;
      }
    }

    private void unregisterCardSwipeReceiver() {
      if (receiverIsRegistered) {
        activity.unregisterReceiver(swipeReceiver);
        receiverIsRegistered = false;
      }
    }


    private void initFingerprintAuthentication() {
      employeeFingerprintAuthenticator = new EmployeeFingerprintAuthenticator(activity, employeeConnector);
    }

    /**
     * Hides the fingerprint option when nothing is enrolled or the device is unsupported. Each
     * call creates a new signal, and the callback keeps its own copy so it can tell whether its
     * own session was cancelled rather than a later one.
     */
    private void startFingerprintAuthentication() {
      if(!employeeFingerprintAuthenticator.hasEnrolledFingerprints()) {
        setAuthAltFingerprint(false);
        return;
      }

      setAuthAltFingerprint(true);
      final CancellationSignal localCancelSignal = new CancellationSignal();

      EmployeeFingerprintAuthenticator.ResultCallback resultCallback = new EmployeeFingerprintAuthenticator.ResultCallback() {
        @Override
        public void onSuccess(Employee employee) {
          ALog.d(AuthenticateEmployeeActivity.class, "Got employee for fingerprint");
          validateEmployee(currentAccount, employee.getId(), AuthType.FINGERPRINT);
        }

        @Override
        public void onFailed(String errorString) {
          ALog.d(AuthenticateEmployeeActivity.class, "Fingerprint failed %s", errorString);
          // Help and not-recognized messages are shown while the session keeps running.
          AuthenticateEmployeeFragment.this.showError(errorString);
        }

        @Override
        public void onError() {
          ALog.d(AuthenticateEmployeeActivity.class, "Fingerprint error");
          if (localCancelSignal.isCanceled()) { // canceled because the fragment was paused
            return;
          }
          // Any other error hides the fingerprint option, and listening does not restart until the
          // next resume.
          setAuthAltFingerprint(false);
        }
      };

      this.fingerprintCancellationSignal = localCancelSignal;
      employeeFingerprintAuthenticator.authenticate(resultCallback, this.fingerprintCancellationSignal);
    }

    private void stopFingerprintAuthentication() {
      // On unsupported devices no session was started and the signal is never set.
      if (!employeeFingerprintAuthenticator.isSupported()) {
        return;
      }
      if (fingerprintCancellationSignal != null) {
        fingerprintCancellationSignal.cancel();
      }
    }

    /**
     * Shows the swipe option only if at least one employee login card row exists; a null cursor or
     * a query error counts as none.
     */
    private void updateSwipeEnabled() {
      final Context context = getActivity();
      new ConnectorSafeAsyncTask<Void, Void, Boolean>(activity) {
        @Override
        protected Boolean doInBackground(Void... params) {
          Cursor c;
          boolean result;
          try {
            c = context.getContentResolver().query(
                    MerchantsContract.EmployeeLoginCard.CONTENT_URI,
                    new String[] { BaseColumns._ID }, null, null, BaseColumns._ID + " ASC LIMIT 1");
            if (c == null) {
              return false;
            }
            result = c.getCount() > 0;
          } catch (Exception e) {
            ALog.w(AuthenticateEmployeeActivity.class, e, "Error determining if login cards enabled");
            return false;
          }
          // The cursor is closed after counting; a failed close is logged but does not change the
          // result.
          try {
            c.close();
          } catch (Exception e) {
            ALog.w(AuthenticateEmployeeActivity.class, e, "Error determining if login cards enabled");
          }
          return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
          // Runs on the main thread, so the PIN pad can be updated directly.
          setAuthAltSwipe(result);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isSystemSecure() {
      // True only when the ro.secure property is "1"; if the property is missing, the "0" default
      // gives false.
      return "1".equals(SystemProperties.get(activity, "ro.secure", "0"));
    }

    /**
     * Reads the boolean "analytics" metadata of the package returned by getPackageName. A missing
     * metadata bundle, a missing key or an unknown package all yield true, so only an explicit
     * false disables analytics.
     */
    private boolean isAnalytics() {
      boolean analytics;
      try {
        final ApplicationInfo ai =
                activity.getPackageManager()
                        .getApplicationInfo(
                                activity.getPackageName(),
                                PackageManager.GET_META_DATA);
        if (ai.metaData != null) {
          Boolean flag = (Boolean) ai.metaData.get("analytics");
          if (flag != null) {
            analytics = flag;
          } else {
            analytics = true;
          }
        } else {
          analytics = true;
        }
      } catch (PackageManager.NameNotFoundException e) {
        ALog.w(this, "Calling package name not found, no analytics will be sent.");
        analytics = true;
      }
      ALog.i(this, "analytics? %b, for package: %s", analytics, activity.getPackageName());
      return analytics;
    }
  }
}
