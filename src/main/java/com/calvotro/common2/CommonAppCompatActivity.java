/*
 * Base activity that ties a screen's lifecycle to background setup work, service connectors, an
 * options menu and an optional app-switch lock. onCreate takes an account, a
 * ServiceConnectorManager and a setup-task creator from the application's CommonDependencies, and
 * finishes at once if there is no account or the connect fails. Each move to the foreground
 * cancels any running setup task, starts a fresh one over the shared mState.setupTasks list, and
 * registers card-read and screen receivers that onBackground unregisters. On the main display
 * onResume/onPause drive this pair; on a secondary display onStart/onStop do. The menu is built
 * only once clover, merchant and employee are all set.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.fragments.AlertDialogFragment;
import com.calvotro.common.merchant.ServicePlanFeatures;
import com.calvotro.common.util.ScreenReceiver;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.appservices.ServiceConnectorManager;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.LinkedList;

public abstract class CommonAppCompatActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogFragmentListener, CommonActivityApi, CloverConnector.OnCloverChangedListener, ServiceConnector.OnServiceConnectedListener, EmployeeConnector.OnActiveEmployeeChangedListener {
  /**
   * Reruns setup from scratch when it handles a message: it drops the loaded employee, clover and
   * auth result, then starts a new setup task the same way onForeground does.
   */
  private static class UiHandler extends Handler {
    /**
     * Held weakly so that a queued message does not keep a finished activity in memory.
     */
    private final WeakReference<CommonAppCompatActivity> mActivity;

    public UiHandler(CommonAppCompatActivity activity) {
      mActivity = new WeakReference<CommonAppCompatActivity>(activity);
    }

    @Override public void handleMessage(Message msg) {
      CommonAppCompatActivity activity = mActivity.get();
      // A cleared reference, a finishing activity or a destroyed one means there is nothing left
      // to set up, so the message is dropped.
      if (activity == null || activity.isFinishing() || activity.mState.destroyed) {
        return;
      }

      activity.employee = null;
      activity.clover = null;
      activity.mState.authResult = null;

      // Counts each rerun; the count is never reset in this class.
      activity.mServiceBindAttempts++;
      if (activity.mState.setupTask != null) {
        // Only one setup task may run at a time, so the previous one is cancelled before it is
        // replaced.
        activity.mState.setupTask.cancel(true);
      }
      activity.mState.setupTask = activity.mState.setupTaskCreator.create(activity, activity.mState.setupTasks);
      activity.mState.setupTask.execute();
    }
  }

  /**
   * Holds the lifecycle flags, the current setup task, its task list and the last activity result;
   * created anew in each onCreate.
   */
  private CommonActivityState mState;
  ServiceConnectorManager mServiceConnectorManager;
  private UiHandler mUiHandler;
  private Menu mAppMenu;
  private int mServiceBindAttempts;
  private CardReader cardReader;
  protected Merchant merchant = null;
  protected Employee employee = null;
  protected ServicePlanFeatures servicePlan = null;
  protected Clover clover = null;
  Account account = null;
  private PermissionsChecker mPermissionsChecker;

  /**
   * Used as a stack: the last element is the fragment on top, and showTopFragment pops it on back.
   */
  private LinkedList<Fragment> mFragmentList = new LinkedList<Fragment>();

  @Override public void onCreate(Bundle savedInstanceState) {
    mState = new CommonActivityState();
    // The application must implement CommonApplicationApi, or this cast throws ClassCastException.
    CommonDependencies commonDependencies = ((CommonApplicationApi) getApplication()).getCommonDependencies();
    account = commonDependencies.getAccount(this);
    // Passes this activity as the connection listener, and the connect call below starts the
    // binding.
    mServiceConnectorManager = commonDependencies.getServiceConnectorManager(this, account, this);
    mState.setupTaskCreator = commonDependencies.getSetupTaskCreator();

    // The dependencies above are read before super.onCreate runs.
    super.onCreate(savedInstanceState);

    ALog.i(this, "%s +onCreate: %s", this, savedInstanceState);

    resolveRequestedOrientation();
    resolveSystemStatusBarColor();

    // Without an account nothing else can work, so the user is told and the activity closes before
    // any receivers or connectors are set up.
    if (account == null) {
      toastLong(getString(R.string.clover_account_not_found));
      finish();
      return;
    }

    cardReader = new CardReader(this);
    mUiHandler = new UiHandler(this);
    // A failed connect ends the activity right away, without a message.
    if (!mServiceConnectorManager.connect()) {
      finish();
      return;
    }
    mPermissionsChecker = createPermissionsChecker();
    mState.setupComplete = false;
    mState.setupTasks.clear();
    // The setup task list is refilled on every create; later steps then register this activity as
    // a listener on the "clover" and "employee" connectors, and onDestroy removes both.
    SetupTasks.addTasks(this, mState.setupTasks);

    // The customer-mode state is read once here; after that, mCustomerModeReceiver keeps it
    // current.
    if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
      mCustomerMode = CustomerMode.getState(this);
      // Subclasses that return true from isBlockAppSwitches lock app switching for their whole
      // life; onBackground (when finishing) and onDestroy undo it.
      if (isBlockAppSwitches()) {
        pauseAppSwitches();
      }
    }

    ((CloverConnector) mServiceConnectorManager.getConnector("clover")).addOnCloverChangedListener(this);
    ((EmployeeConnector) mServiceConnectorManager.getConnector("employee")).addOnActiveEmployeeChangedListener(this);

    ALog.i(this, "%s -onCreate", this);
  }

  protected void resolveRequestedOrientation() {
    TypedValue a = new TypedValue();
    // Applies the theme's screenOrientation value only if it resolves and is at least -1, the
    // unspecified value; lower values leave the orientation as is.
    if (getTheme().resolveAttribute(android.R.attr.screenOrientation, a, true) &&
        a.data >= -1) {
      setRequestedOrientation(a.data);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  protected void resolveSystemStatusBarColor() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }
    TypedValue typedValue = new TypedValue();
    int isLight = 0;
    // A boolean theme attribute resolves to nonzero data when true, so a missing or false
    // attribute leaves isLight at 0 and the status bar unchanged.
    if (getTheme().resolveAttribute(R.attr.isLightStatusBar, typedValue, true)) {
      isLight = typedValue.data;
    }
    if (isLight != 0) {
      setStatusBarColor(R.color.status_bar_color);
      setWindowLightStatusBar();
    }
  }

  @Override public void onResume() {
    ALog.i(this, "%s +onResume", this);
    super.onResume();

    // On a secondary display, onStart and onStop drive the foreground and background steps
    // instead, so they are skipped here.
    if (!isRunningOnSecondaryDisplay()) {
      onForeground();
    }

    ALog.i(this, "%s -onResume", this);
  }

  public void onForeground() {
    ALog.i(this, "%s +onForeground", this);

    mState.resumed = true;
    // Elapsed realtime is used so that changes to the wall clock do not distort the time since
    // resume.
    mState.resumeTimestamp = SystemClock.elapsedRealtime();

    // Start running tasks to setup a fresh set of data.
    if (mState.setupTask != null) {
      mState.setupTask.cancel(true);
    }
    // A new task over the same setupTasks list, so every return to the foreground reloads data.
    mState.setupTask = mState.setupTaskCreator.create(this, mState.setupTasks);
    mState.setupTask.execute();

    // Register various receivers that listen for events
    // that this activity cares about.
    cardReader.register(readCardReceiver);
    // Both registrations must stay paired with the unregister calls in onBackground.
    screenReceiver.register();

    ALog.i(this, "%s -onForeground", this);
  }

  // for API 23 or later to set system status bar color
  public void setStatusBarColor(int resId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The window must draw its system bar backgrounds and must not use a translucent status bar
      // for setStatusBarColor to take effect; getColor(int) also needs API 23, hence the guard.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
          WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      getWindow().setStatusBarColor(getColor(resId));
    }
  }

  // for API 23 or later to change dark text in the system status bar
  public void setWindowLightStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The light-status-bar flag makes the system draw dark icons and text on a light status bar
      // colour.
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }

  @Override
  public void onPause() {
    ALog.i(this, "%s +onPause", this);

    if (!isRunningOnSecondaryDisplay()) {
      // Runs before super.onPause so that tasks and receivers are released while the activity is
      // still fully valid.
      onBackground();
    }

    super.onPause();

    ALog.i(this, "%s -onPause", this);
  }

  public void onBackground() {
    ALog.i(this, "%s +onBackground", this);

    mState.resumed = false;
    // Cleared so that the next onForeground runs the whole setup again.
    mState.setupComplete = false;

    // Stop any running tasks to setup data.
    if (mState.setupTask != null) {
      mState.setupTask.cancel(true);
    }

    // Unregister various receivers that listen for events
    // that this activity no longer cares about (for now).
    cardReader.unregister(readCardReceiver);
    screenReceiver.unregister();
    // App switches are restored here only when the activity is finishing; a plain pause keeps the
    // lock for when the user comes back.
    if (isBlockAppSwitches() && isFinishing()) {
      resumeAppSwitches();
    }

    ALog.i(this, "%s -onBackground", this);
  }

  @Override protected void onDestroy() {
    ALog.i(this, "%s +onDestroy", this);
    mState.destroyed = true;

    // These lookups are null-checked, so a listener is removed only when its connector is present.
    final CloverConnector cloverConnector = (CloverConnector) mServiceConnectorManager.get("clover");
    if (cloverConnector != null) {
      cloverConnector.removeOnCloverChangedListener(this);
    }
    final EmployeeConnector employeeConnector = (EmployeeConnector) mServiceConnectorManager.get("employee");
    if (employeeConnector != null) {
      employeeConnector.removeOnActiveEmployeeChangedListener(this);
    }

    // Releases every connector that the manager bound in onCreate.
    disconnect();
    // Restores app switching even if onBackground did not, for example when the activity was not
    // finishing at pause time.
    if (isBlockAppSwitches()) {
      resumeAppSwitches();
    }
    super.onDestroy();

    ALog.i(this, "%s -onDestroy", this);
  }

  @Override
  public void disconnect() {
    mServiceConnectorManager.disconnect();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    try {
      int itemId = item.getItemId();

      // Any id that matches none of the branches falls through; the method's result always comes
      // from super.
      if (item.getItemId() == android.R.id.home) {
        onHomePressed();
      } else if (itemId == R.id.menu_refresh) {
        systemWideRefresh();
      } else if (itemId == R.id.menu_connection_state) {
          // Errors from the diagnostics launch are swallowed here, so they never reach the outer
          // handlers.
          try {
            this.startActivity(Utils.createIntent("com.calvotro.intent.action.START_HELP_DIAGNOSTICS"));
          } catch (Exception e){
            // Do nothing
          }

      } else if (itemId == R.id.menu_help) {
        startActivity(Utils.createIntent("com.calvotro.intent.action.START_HELP"));
      } else if (itemId == R.id.menu_user_logout) {
        logout();
      }
    } catch (ActivityNotFoundException anf) {
      ALog.e(this, "Unable to start activity");
    } catch (NullPointerException npe) {
      ALog.e(this, "Menu option unavailable");
    } catch (ArrayIndexOutOfBoundsException e) {
      ALog.d(this, "Menu option not found");
    }
    return super.onOptionsItemSelected(item);
  }

  public void logout() {
    // Only an employee with a PIN is logged out through the employee connector; with no employee,
    // or one without a PIN, nothing happens.
    if (employee == null) {
      return;
    }
    if (employee.getPin() != null) {
      EmployeeConnector employeeConnector = (EmployeeConnector) mServiceConnectorManager.getConnector("employee");
      employeeConnector.logout(new EmployeeConnector.EmployeeCallback<Void>());
    }
  }

  protected void onHomePressed() {
  }

  protected void toastLong(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Until the menu exists and clover, merchant and employee are all loaded, the menu is shown as
    // is and nothing is updated.
    if (mAppMenu == null || clover == null || merchant == null || employee == null) {
      return true;
    }
    // Refreshes the items from clover's state and the focused view, then the user check, then the
    // subclass hook.
    MenuBuilder.updateMenuItems(mAppMenu, clover, getCurrentFocus());

    showUser();

    onMenuRefreshed(mAppMenu);
    return super.onPrepareOptionsMenu(menu);
  }

  protected void onMenuRefreshed(Menu menu) {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // While data is still loading, the menu stays empty and mAppMenu stays null, so
    // onPrepareOptionsMenu does nothing until the menu is invalidated again.
    if (clover == null || merchant == null || employee == null) {
      return true;
    }
    this.mAppMenu = menu;
    MenuBuilder builder = createMenuBuilder();
    builder.build(mAppMenu);
    return super.onCreateOptionsMenu(menu);
  }

  private void showUser() {
    // Applies only when Platform2.isClover() is false and clover has self-service off.
    if (!Platform2.isClover() && !clover.isSelfServiceEnabled()) {

      // No employee means nobody is signed in, so the PIN login screen is opened.
      if (employee == null) {
        startPinLoginActivity();
        return;
      }

      if (employee.getPin() == null) {
        return;
      }
      // An employee with a PIN is signed in, so any open dialog tagged EmployeeLoginDialogFragment
      // is dismissed.
      Fragment f = getSupportFragmentManager().findFragmentByTag("EmployeeLoginDialogFragment");
      if (f != null && f instanceof DialogFragment) {
        ((DialogFragment) f).dismiss();
      }
    }
  }

  public void systemWideRefresh() {
    sync();
    // Sends the scheduled-task action to an explicit package, so only that package's service
    // receives it.
    Intent scheduledTasks = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
    startService(scheduledTasks);
  }

  public void sync() {
    Bundle extras = new Bundle();
    // Manual and expedited flags ask the sync framework to run now instead of waiting for its
    // schedule.
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    // Issues 12 sync requests in total: 11 authorities on this.account and 1 on a separate account
    // built below.
    ContentResolver.requestSync(this.account, "com.calvotro.inventory", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.merchants", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.orders", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.roles", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.entitlements", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.apps", extras);
    // This one authority is synced under its own account name and type, not the merchant account.
    ContentResolver
        .requestSync(new Account("App Updater", "com.calvotro.appupdater.account"),
            "com.calvotro.appupdater.apps", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.merchant.devices.v2", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.terminal.emv.config", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.sync_settings", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.settings", extras);
    ContentResolver.requestSync(this.account, "com.calvotro.v3.merchant", extras);
  }

  private void showTopFragment() {
    if (!mFragmentList.isEmpty()) {
      // Pops the fragment being left by back. For example, a stack [A, B, C] becomes [A, B], and B
      // is then shown.
      Fragment removedFragment = mFragmentList.removeLast();
      if (LogConfig.DEBUG) {
        ALog.d(this, "%s showTopFragment removed: %s", this.getClass().getSimpleName(), getFragmentTag(removedFragment));
        for (Fragment fragment : mFragmentList) {
          ALog.d(this, "%s showTopFragment fragment stack: %s", this.getClass().getSimpleName(), getFragmentTag(fragment));
        }
      }
    }
    // Checked again because the pop above may have emptied the stack, and then nothing is shown.
    if (!mFragmentList.isEmpty()) {
      Fragment topFragment = mFragmentList.getLast();
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.show(topFragment);
      transaction.commit();
    }
  }

  private String getFragmentTag(Fragment fragment) {
    return fragment.getClass().getSimpleName();
  }

  public MenuBuilder createMenuBuilder() {
    // Starts from the defaults for clover, then applies the refresh and help switches; the user
    // name is added only under the same conditions showUser uses, plus a signed-in employee with a
    // PIN.
    MenuBuilder menuBuilder = MenuBuilder.createDefaultFromClover(this, clover);
    menuBuilder.showRefresh(isShowRefresh());
    if (!Platform2.isClover() && !clover.isSelfServiceEnabled() && employee != null && employee.getPin() != null) {
      menuBuilder.showUserName(employee.getName());
    }
    if (isShowHelp()) {
      menuBuilder.showHelp(true);
    }
    return menuBuilder;
  }

  /**
   * Subclasses override this to hide the refresh item.
   */
  public boolean isShowRefresh() {
    return true;
  }

  /**
   * Subclasses override this to hide the help item.
   */
  public boolean isShowHelp() {
    return true;
  }

  @Override
  protected void onStart() {
    ALog.i(this, "%s +onStart", this);
    super.onStart();

    // Registered only where customer mode is supported; onStop must unregister under the same
    // check, because unregistering a receiver that was never registered throws.
    if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
      IntentFilter filter = new IntentFilter("clover.intent.action.CUSTOMER_MODE");
      registerReceiver(mCustomerModeReceiver, filter);
    }

    mState.stopped = false;
    if (isRunningOnSecondaryDisplay()) {
      if (isSecondaryDisplaySupported()) {
        // onStart runs on the UI thread, so runOnUiThread runs onForeground at once.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onForeground();
          }
        });
      } else {
        // Activities placed on a secondary display must override isSecondaryDisplaySupported to
        // return true, or startup fails here.
        throw new IllegalStateException("The class " + getClass() + " does not support running on a secondary display");
      }
    }

    ALog.i(this, "%s -onStart", this);
  }

  @Override
  protected void onStop() {
    ALog.i(this, "%s +onStop", this);

    if (isRunningOnSecondaryDisplay()) {
      // Pairs with the onForeground call in onStart for secondary displays.
      onBackground();
    }

    if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
      unregisterReceiver(mCustomerModeReceiver);
    }

    super.onStop();
    // Set only after super.onStop has returned.
    mState.stopped = true;

    ALog.i(this, "%s -onStop", this);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after the system has handled back, so the next fragment in mFragmentList is shown.
    showTopFragment();
  }

  @Override
  public void startPinLoginActivity() {
    try {
      // An implicit intent; if no app handles it, the failure is logged and the current screen
      // stays.
      Intent pinLoginIntent = new Intent("com.calvotro.intent.action.START_PIN_LOGIN");
      startActivity(pinLoginIntent);
    } catch (ActivityNotFoundException anfe) {
      ALog.w(this, "startPinLoginActivity ActivityNotFoundException");
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Data and its extras may each be null; only a non-null bundle has its size and contents
    // logged.
    Bundle b =  (data==null)?null:data.getExtras();
    if (b != null) {
      int size = b.size();
      ALog.i(this, "%s requestCode:%d resultCode:%d, data(%s)%s", this, requestCode, resultCode, size, b.toString());
    } else {
      ALog.i(this, "%s requestCode:%d resultCode:%d", this, requestCode, resultCode);
    }
    // Keeps only the latest result on mState, replacing any earlier one.
    mState.activityResultData = data;
    mState.activityResultRequestCode = requestCode;
    mState.activityResultResultCode = resultCode;
  }

  @Override
  public void finish() {
    super.finish();
    ALog.i(this, "%s finish", this);
  }

  protected boolean isRunningOnSecondaryDisplay() {
    return PlatformUtil.isRunningOnSecondaryDisplay(this);
  }

  /**
   * Subclasses return true to lock app switching while they are alive.
   */
  public boolean isBlockAppSwitches() {
    return false;
  }

  /**
   * Defaults to false, so onStart throws for any activity on a secondary display unless this is
   * overridden.
   */
  protected boolean isSecondaryDisplaySupported() {
    return false;
  }

  protected void pauseAppSwitches() {
    if (!Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
      return;
    }
    // Skipped on a secondary display, and resumeAppSwitches skips there too, so the two calls stay
    // balanced.
    if (isRunningOnSecondaryDisplay()) {
      ALog.i(this, "Ignore pauseAppSwitches for activity on secondary display, resumeAppSwitches will also be ignored");
      return;
    }
    try {
      Object activityManager = getActivityManagerNative();
      if (activityManager != null) {
        // Calls stopAppSwitches by reflection on the manager object; any failure, including a
        // missing method, is only logged.
        Method stopAppSwitches = activityManager.getClass().getMethod("stopAppSwitches");
        stopAppSwitches.invoke(activityManager);
      }
    } catch (Exception e) {
      ALog.i(this, "%s", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    }
  }

  protected void resumeAppSwitches() {
    if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
      // Mirrors pauseAppSwitches: the same feature check and the same secondary-display skip.
      if (isRunningOnSecondaryDisplay()) {
        return;
      }
      try {
        Object activityManager = getActivityManagerNative();
        if (activityManager != null) {
          // Reflective call to resumeAppSwitches; errors are logged and never thrown.
          Method resumeAppSwitches = activityManager.getClass().getMethod("resumeAppSwitches");
          resumeAppSwitches.invoke(activityManager);
        }
      } catch (Exception e) {
        ALog.i(this, "%s", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
      }
    }
  }

  // Looks up ActivityManagerNative.getDefault() by reflection, since it is a hidden API.
  private Object getActivityManagerNative() {
    try {
      Class<?> activityManagerNativeClass = this.getClassLoader().loadClass("android.app.ActivityManagerNative");
      Method getDefaultManagerMethod = activityManagerNativeClass.getMethod("getDefault");
      // getDefault is static, so the receiver argument is ignored. A null return after any failure
      // tells callers to skip the call.
      return getDefaultManagerMethod.invoke(activityManagerNativeClass);
    } catch (ClassNotFoundException err) {
      ALog.i(this, "No Such Class Found Exception%s", err.getMessage() != null ? err.getMessage() : err.getClass().getName());
    } catch (Exception err) {
      ALog.i(this, "General Exception occurred%s", err.getMessage() != null ? err.getMessage() : err.getClass().getName());
    }
    return null;
  }

  /**
   * Subclasses override this to supply a different PermissionsChecker.
   */
  protected PermissionsChecker createPermissionsChecker() {
    return new PermissionsChecker(getPackageName());
  }

  @Override
  public String toString() {
    // Gives each instance a short identity for log lines; for example, a hashCode of 255 prints as
    // "@ff".
    return "@" + Integer.toHexString(hashCode());
  }

  @Override
  public Context getContext() {
    return this;
  }

  // Refreshes the menu after a card read
  private final CardReader.CardReadReceiver readCardReceiver = new CardReader.CardReadReceiver() {
    @Override
    protected void onReadCardSuccess(ReadCardResult result) {
      // invalidateOptionsMenu makes the framework call onCreateOptionsMenu and
      // onPrepareOptionsMenu again, so the menu is rebuilt after any card read that does not fail.
      invalidateOptionsMenu();
    }

    @Override
    protected void onReadCardFailure(int messageId, String message) {
      // Do nothing.
    }

    @Override
    protected void onReadCardEmpty() {
      invalidateOptionsMenu();
    }
  };

  /**
   * Registered in onForeground and unregistered in onBackground; turning the screen off rebuilds
   * the menu, and turning it on does nothing.
   */
  private final ScreenReceiver screenReceiver = new ScreenReceiver(this) {
    @Override
    protected void onScreenOff() {
      invalidateOptionsMenu();
    }

    @Override
    protected void onScreenOn() {
      // Do nothing.
    }
  };

  /**
   * Stays DISABLED unless onCreate finds customer mode supported.
   */
  private CustomerMode.State mCustomerMode = CustomerMode.State.DISABLED;

  private BroadcastReceiver mCustomerModeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      CustomerMode.State state = CustomerMode.getStateFromIntent(intent);
      // A broadcast that repeats the current state is ignored, so the hook fires only on a real
      // change.
      if (mCustomerMode != state) {
        mCustomerMode = state;
        onCustomerModeChanged(mCustomerMode);
      }
    }
  };

  /**
   * Subclasses override this to react to customer-mode changes.
   */
  protected void onCustomerModeChanged(CustomerMode.State state) {
    // Do nothing.
  }

  /**
   * Lets an object report whether it has been dismissed and mark itself dismissed.
   */
  public static interface Dismissable {
    public boolean isDismissed();
    public void setDismissed();
  }
}
