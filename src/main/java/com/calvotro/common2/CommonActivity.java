/*
 * Base Android activity that binds a set of keyed service connectors when it is created, runs a
 * list of setup tasks each time it comes to the foreground, and caches the merchant, employee and
 * clover objects that connector callbacks deliver. On the main display onResume and onPause drive
 * onForeground and onBackground; on a secondary display onStart and onStop drive them instead, and
 * both paths share the lifecycle and setup flags held in mState. When a service disconnects,
 * UiHandler clears the cached objects and re-runs the setup tasks after a delay, up to a fixed
 * number of attempts. The class also keeps its own fragment list beside the FragmentManager back
 * stack, builds the options menu only once clover, merchant and employee are all known, and hands
 * content-view, menu and title calls to a delegate whenever the delegate asks to intercept them.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.fragments.AlertDialogFragment;
import com.calvotro.common.merchant.ServicePlanFeatures;
import com.calvotro.common.providers.PaymentFlowConnector;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Launch;
import com.calvotro.common.util.ScreenReceiver;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.appservices.ServiceConnectorManager;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.csf.Csf;
import com.calvotro.common2.test.TestHelper;
import com.calvotro.http.CloverRequester;
import com.calvotro.sdk.fragment.ReturnToMerchantDialogFragment;
import com.calvotro.sdk.fragment.RotateToMerchantDialogFragment;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v1.printer.CashDrawer;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Subclasses change behaviour by overriding the boolean hooks near the end of the class, such as
 * isBlockAppSwitches, isSecondaryDisplaySupported, isShowRefresh and isDeviceSelectorEnabled, and
 * the empty callbacks such as onMenuRefreshed. The listener interfaces let connectors push new
 * clover, employee and connection events into this instance.
 */
public abstract class CommonActivity extends Activity implements AlertDialogFragment.AlertDialogFragmentListener, CommonActivityApi, CloverConnector.OnCloverChangedListener, ServiceConnector.OnServiceConnectedListener, EmployeeConnector.OnActiveEmployeeChangedListener {
    private static final String TAG = "CommonActivity";

    // Connector keys
    public static final String INVENTORY_CONNECTOR = "inventory";
    /**
     * These keys are passed to the connector manager's getConnector and get; the clover and
     * employee connectors are cast straight to CloverConnector and EmployeeConnector, so whatever
     * is registered under those keys must have those types.
     */
    public static final String CUSTOMER_CONNECTOR = "customer";
    public static final String ORDER_CONNECTOR = "order";
    public static final String MERCHANT_CONNECTOR = "merchant";
    public static final String SHIFT_CONNECTOR = "shift";
    public static final String CLOVER_CONNECTOR = "clover";
    public static final String EMPLOYEE_CONNECTOR = "employee";
    public static final String PRINTER_CONNECTOR = "printer";

    /**
     * sync() builds a separate Account from these two values for the app updater authority instead
     * of using the activity's own account.
     */
    private static final String NEW_APP_UPDATER_ACCOUNT_TYPE = "com.calvotro.appupdater.account";
    private static final String NEW_APP_UPDATER_ACCOUNT_NAME = "App Updater";
    private static final String NEW_APP_UPDATER_AUTHORITY = "com.calvotro.appupdater.apps";

    private static final String EVENT_SEND_DEBUG = "send_debug";

    /**
     * With SERVICE_REBIND_DELAY of 2000 ms, each disconnect schedules a rebind two seconds later;
     * handleMessage raises mServiceBindAttempts by one per rebind, so after five rebinds the
     * counter reaches 5 and the next disconnect finishes the activity.
     */
    private static final int MAX_SERVICE_RETRY_ATTEMPTS = 5;
    private static final int SERVICE_REBIND_DELAY = 2 * 1000;

    /**
     * Set in onCreate from the application's dependencies and replaceable through
     * setServiceConnectorManager; package-private so code in the same package can reach it.
     */
    ServiceConnectorManager mServiceConnectorManager;
    /**
     * Created fresh in each onCreate, so a recreated activity starts with cleared flags; it holds
     * the resumed, stopped, destroyed and setupComplete flags, the running setup task and any
     * activity result held back until setup completes.
     */
    private CommonActivityState mState;
    /**
     * Created in onCreate only after the account check passes; onForeground registers
     * readCardReceiver with it and onBackground unregisters it.
     */
    private CardReader cardReader;


    /**
     * Request code that actionConfirmed maps to logout().
     */
    private static final int LOGOUT_CONFIRMATION = 2;

    /**
     * Null until onCloverChanged, onActiveEmployeeChanged or the setters fill them;
     * onCreateOptionsMenu and onPrepareOptionsMenu do nothing until clover, merchant and employee
     * are all non-null.
     */
    protected Merchant merchant = null;
    protected Employee employee = null;
    protected ServicePlanFeatures servicePlan = null;
    protected Clover clover = null;
    /**
     * Holds the menu last built by onCreateOptionsMenu; while it is null, refreshActionBar calls
     * invalidateOptionsMenu so the menu gets built, and once set it updates the items in place
     * instead.
     */
    private Menu mAppMenu;
    /**
     * Comes from the application's dependencies in onCreate; if it is null the activity shows a
     * toast and finishes before connecting anything.
     */
    Account account = null;
    /**
     * Mirrors the fragments added through stackFragment and replaceFragment, with the last element
     * as the visible top; the stack and dismiss methods must trim it by hand to stay in step with
     * the FragmentManager back stack.
     */
    private LinkedList<Fragment> mFragmentList = new LinkedList<Fragment>();

    /**
     * Only ever increased, by UiHandler on each rebind, so the retry cap counts over the whole
     * life of this instance.
     */
    private int mServiceBindAttempts;

    /**
     * Last customer-mode state seen; mCustomerModeReceiver compares against it so
     * onCustomerModeChanged fires only when the state actually changes.
     */
    private CustomerMode.State mCustomerMode = CustomerMode.State.DISABLED;

    /**
     * Never assigned in this class except by getDelegate, which fills it lazily with
     * CommonActivityDelegate.Stub.
     */
    private CommonActivityDelegate mActivityDelegate;


    /**
     * Created in onCreate only after the service connection succeeds; onActiveEmployeeChanged
     * reads it through getPermissionsChecker.
     */
    private PermissionsChecker mPermissionsChecker;

    @Override
    public CommonActivityState getState() {
        return mState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must exist before the dependency setup below, because getState() writes setupTaskCreator
        // into it on the next lines.
        mState = new CommonActivityState();

        // The application object must implement CommonApplicationApi; any other application class
        // makes this cast throw ClassCastException.
        final CommonApplicationApi application = (CommonApplicationApi)getApplication();
        final CommonDependencies dependencies = application.getCommonDependencies();
        account = dependencies.getAccount(this);
        // The activity passes itself as the connection listener, so onServiceConnected and
        // onServiceDisconnected arrive here.
        mServiceConnectorManager = dependencies.getServiceConnectorManager(this, account, this);
        getState().setupTaskCreator = dependencies.getSetupTaskCreator();

        // The delegate gets onPreCreate before the platform's onCreate and onCreate right after
        // it, so it can act both before and after the framework restores saved state.
        getDelegate().onPreCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        getDelegate().onCreate(savedInstanceState);

        ALog.i(this, "%s +onCreate: %s", this, savedInstanceState);

        resolveRequestedOrientation();

        resolveSystemStatusBarColor();

        // Checked after super.onCreate so finish() runs on a properly created activity; returning
        // here skips the card reader, UI handler, connector binding and setup tasks.
        if (account == null) {
            toastLong(getString(R.string.clover_account_not_found));
            finish();
            return;
        }

        cardReader = new CardReader(this);
        mUiHandler = new UiHandler(this);
        // If the manager cannot start connecting, the activity finishes, and the permissions
        // checker and setup task list are never prepared.
        if (!mServiceConnectorManager.connect()) {
            finish();
            return;
        }

        mPermissionsChecker = createPermissionsChecker();

        // The flag and list are reset and then filled with the default tasks from SetupTasks;
        // subclasses add their own through addSetupTask, and onForeground hands the list to the
        // setup task creator.
        mState.setupComplete = false;
        mState.setupTasks.clear();
        SetupTasks.addTasks(this, mState.setupTasks);

        // Customer mode is read once here and later kept current by mCustomerModeReceiver, which
        // onStart registers; app switches are paused only when a subclass opts in through
        // isBlockAppSwitches.
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
            mCustomerMode = CustomerMode.getState(this);
            if (isBlockAppSwitches()) {
                pauseAppSwitches();
            }
        }

        ((CloverConnector)mServiceConnectorManager.getConnector(CLOVER_CONNECTOR)).addOnCloverChangedListener(this);
        ((EmployeeConnector)mServiceConnectorManager.getConnector(EMPLOYEE_CONNECTOR)).addOnActiveEmployeeChangedListener(this);

        ALog.i(this, "%s -onCreate", this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Each of these overrides checks isInterceptNativeMethods on every call; when the delegate
        // intercepts, the platform implementation is skipped entirely rather than also being
        // called.
        if (getDelegate().isInterceptNativeMethods()) {
            return getDelegate().getMenuInflater();
        } else {
            return super.getMenuInflater();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (getDelegate().isInterceptNativeMethods()) {
            getDelegate().setContentView(layoutResID);
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view) {
        if (getDelegate().isInterceptNativeMethods()) {
            getDelegate().setContentView(view);
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (getDelegate().isInterceptNativeMethods()) {
            getDelegate().setContentView(view, params);
        } else {
            super.setContentView(view, params);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        if (getDelegate().isInterceptNativeMethods()) {
            getDelegate().addContentView(view, params);
        } else {
            super.addContentView(view, params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    protected void resolveRequestedOrientation() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // Reads android:screenOrientation from the current theme, and only when the attribute
        // resolves does it apply it.
        if (theme.resolveAttribute(android.R.attr.screenOrientation, typedValue, true)) {
            // Only values at or above SCREEN_ORIENTATION_UNSPECIFIED (-1) are applied; for example
            // a theme value of 1, portrait, is set, while anything below -1 is ignored.
            if (typedValue.data >= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                setRequestedOrientation(typedValue.data);
            }
        }
    }

    protected void resolveSystemStatusBarColor() {
        // Context.getColor and the light status bar flag used further down need API 23, so older
        // releases keep the theme's default status bar.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        boolean resolved = theme.resolveAttribute(R.attr.isLightStatusBar, typedValue, true);
        // The status bar counts as light only when the attribute resolves and holds a nonzero
        // value; a theme without the attribute leaves the status bar as it is.
        boolean isLightStatusBar = resolved && typedValue.data != 0;
        if (isLightStatusBar) {
            setStatusBarColor(R.color.status_bar_color);
            setWindowLightStatusBar();
        }
    }

    /**
     * Tasks reach the setup run only through the list that onForeground hands to the creator, so a
     * task added here takes effect on the next foreground pass.
     */
    protected void addSetupTask(SetupTasks.SetupCallable task) {
        mState.setupTasks.add(task);
    }

    protected void removeSetupTask(SetupTasks.SetupCallable task) {
        mState.setupTasks.remove(task);
    }

    @Override
    public void onResume() {
        ALog.i(this, "%s +onResume", this);

        super.onResume();
        // On a secondary display onStart calls onForeground instead, so this check stops it from
        // running twice.
        if (!isRunningOnSecondaryDisplay()) {
            onForeground();
        }

        ALog.i(this, "%s -onResume", this);
    }

    public void onForeground() {
        ALog.i(this, "%s +onForeground", this);

        mState.resumed = true;
        // elapsedRealtime is monotonic, so the timestamp is not affected by changes to the wall
        // clock.
        mState.resumeTimestamp = SystemClock.elapsedRealtime();

        // Cancelling before creating a new task keeps at most one setup run going;
        // setupTaskCreator must already be set by onCreate, or this line throws.
        if (mState.setupTask != null) {
            mState.setupTask.cancel(true);
        }

        mState.setupTask = mState.setupTaskCreator.create(this, mState.setupTasks);
        mState.setupTask.execute();

        // Both receivers are registered here and unregistered in onBackground, so every
        // onForeground must be matched by one onBackground.
        cardReader.register(readCardReceiver);
        screenReceiver.register();

        ALog.i(this, "%s -onForeground", this);
    }

    /**
     * The argument is a color resource id and not a color value, because it goes through getColor;
     * the translucent flag is cleared and the draw-background flag set because the window ignores
     * setStatusBarColor otherwise.
     */
    public void setStatusBarColor(int primaryDark) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(getColor(primaryDark));
    }

    public void setWindowLightStatusBar() {
        if (Build.VERSION.SDK_INT >= 23) {
            // setSystemUiVisibility replaces the whole flag set, so any flags set earlier, such as
            // hidden navigation, are cleared by this call.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public void setWindowDarkStatusBar() {
        if (Build.VERSION.SDK_INT >= 23) {
            // A dark status bar is obtained by setting only the layout-stable flag, which drops
            // the light flag.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public void setServiceConnectorManager(ServiceConnectorManager serviceConnectorManager) {
        // onDestroy removes listeners and disconnects through whichever manager is held at that
        // moment.
        this.mServiceConnectorManager = serviceConnectorManager;
    }

    @Override
    public <S extends ServiceConnector> S getConnector(String key) {
        // The generic return type is unchecked, so a caller that asks for the wrong connector type
        // gets a ClassCastException at the call site.
        return mServiceConnectorManager.getConnector(key);
    }

    public ServicePlanFeatures getServicePlan() {
        return servicePlan;
    }

    @Override
    public Merchant getMerchant() {
        return merchant;
    }

    @Override
    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public Employee getEmployee() {
        return employee;
    }

    @Override
    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    @Override
    public Clover getClover() {
        return clover;
    }

    @Override
    public void setClover(Clover clover) {
        this.clover = clover;
    }

    @Override
    public boolean completeSetup() {
        // Entry point for the setup machinery through CommonActivityApi; subclasses change what
        // happens by overriding onSetupComplete.
        return onSetupComplete();
    }

    protected boolean onSetupComplete() {
        ALog.i(this, "%s", this);
        // Requires merchant to be set by the time setup completes; the plan features come from the
        // merchant's modules, the same way as in onCloverChanged.
        servicePlan = new ServicePlanFeatures(merchant.getModules());

        // show Test Mode box?
        refreshActionBar();

        return true;
    }

    @Override
    public void onPause() {
        ALog.i(this, "%s +onPause", this);

        // onBackground runs before super.onPause, mirroring onResume, where onForeground runs
        // after super.onResume.
        if (!isRunningOnSecondaryDisplay()) {
            onBackground();
        }
        super.onPause();

        ALog.i(this, "%s -onPause", this);
    }

    public void onBackground() {
        ALog.i(this, "%s +onBackground", this);

        mState.resumed = false;
        // Clearing setupComplete makes the clover and employee callbacks skip refreshActionBar and
        // makes onActivityResult hold results back until the next setup completes.
        mState.setupComplete = false;

        if (mState.setupTask != null) {
            mState.setupTask.cancel(true);
        }

        cardReader.unregister(readCardReceiver);
        screenReceiver.unregister();

        // While the activity is only pausing, app switches stay blocked; they are resumed here
        // only when it is finishing, and again in onDestroy.
        if (isBlockAppSwitches() && isFinishing()) {
            resumeAppSwitches();
        }

        ALog.i(this, "%s -onBackground", this);
    }

    @Override
    protected void onDestroy() {
        ALog.i(this, "%s +onDestroy", this);

        mState.destroyed = true;
        // Uses get and a null check rather than getConnector, because onServiceDisconnected may
        // already have removed the connector.
        CloverConnector cloverConnector = (CloverConnector) mServiceConnectorManager.get(CLOVER_CONNECTOR);
        if (cloverConnector != null) {
            cloverConnector.removeOnCloverChangedListener(this);
        }
        EmployeeConnector employeeConnector = (EmployeeConnector) mServiceConnectorManager.get(EMPLOYEE_CONNECTOR);
        if (employeeConnector != null) {
            employeeConnector.removeOnActiveEmployeeChangedListener(this);
        }

        disconnect();

        // Pairs with pauseAppSwitches in onCreate, so the blocking does not outlive the activity.
        if (isBlockAppSwitches()) {
            resumeAppSwitches();
        }
        super.onDestroy();

        ALog.i(this, "%s -onDestroy", this);

        getDelegate().onDestroy();
    }

    @Override
    public void onApkDependenciesFailed() {
        // Other applications are out of date, so launch the UpdateAppsActivity
        final Intent intent = new Intent().setComponent(new ComponentName(getPackageName(), "com.calvotro.common.appcompat.UpdateAppsActivity"));
        // The update screen is looked up inside this app's own package; if it is not there, the
        // user is told other apps are out of date and a full sync is requested instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Toast we couldn't find a package and try to sync apps to update them
            Toast.makeText(this, R.string.other_applications_are_out_of_date_toast, Toast.LENGTH_LONG).show();
            sync();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's title the same as the activity title on every change.
        getDelegate().setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu() {
        if (getDelegate().isInterceptNativeMethods()) {
            getDelegate().invalidateOptionsMenu();
        } else {
            super.invalidateOptionsMenu();
        }
    }

    @Override
    public void onServiceConnected(ServiceConnector manager) {
        ALog.d(this, "%s service connected: %s", this, manager);
    }

    @Override
    public void onServiceDisconnected(ServiceConnector manager) {
        ALog.i(this, "%s %s", this, manager);

        // Removing any queued rebind first means repeated disconnects leave only one pending
        // MSG_REBIND.
        mUiHandler.removeMessages(MSG_REBIND);

        mServiceConnectorManager.removeConnector(manager);

        // Gives up when the activity is going away or the retry cap is reached; otherwise it
        // schedules a rebind, for example with 3 attempts so far a new rebind runs 2000 ms later
        // and raises the count to 4.
        if (isFinishing() || mState.destroyed || mServiceBindAttempts >= MAX_SERVICE_RETRY_ATTEMPTS) {
            finish();
        } else {
            Message message = mUiHandler.obtainMessage(MSG_REBIND);
            mUiHandler.sendMessageDelayed(message, SERVICE_REBIND_DELAY);
        }
    }

    @Override
    public void disconnect() {
        mServiceConnectorManager.disconnect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Failures to start an activity, or a missing menu resource, are logged and swallowed, and
        // super's result is returned in every case, including items handled here.
        try {
            int itemId = item.getItemId();
            if (item.getItemId() == android.R.id.home) {
                onHomePressed();
            } else if (itemId == R.id.menu_refresh) {
                systemWideRefresh();
            } else if (itemId == R.id.menu_connection_state) {
                // Failure to open the diagnostics screen is ignored entirely, with no log.
                try {
                    startActivity(Utils.createIntent("com.calvotro.intent.action.START_HELP_DIAGNOSTICS"));
                } catch (Exception e) {
                    // pass
                }
            } else if (itemId == R.id.menu_help) {
                startActivity(Utils.createIntent("com.calvotro.intent.action.START_HELP"));
            } else if (itemId == R.id.menu_user_logout) {
                logout();
            }
        } catch (ActivityNotFoundException e) {
            ALog.e(this, "Unable to start activity");
        } catch (NullPointerException e) {
            ALog.e(this, "Menu option unavailable");
        } catch (ArrayIndexOutOfBoundsException e) {
            ALog.d(this, "Menu option not found");
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onHomePressed() {
        // do nothing
    }

    protected void onSetupOptionsItemSelected() {
        Launch.startSetup(this, null);
    }

    public void showDialog(DialogFragment dialog) {
        // The "dialog" tag acts as a single slot: any earlier dialog under that tag is removed in
        // the same transaction that shows the new one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, "dialog");
    }

    public void logout() {
        // Only an employee with a PIN triggers a logout through the employee connector; with no
        // employee or no PIN nothing happens.
        if (employee == null) {
            return;
        }
        if (employee.getPin() != null) {
            EmployeeConnector employeeConnector = (EmployeeConnector) mServiceConnectorManager.getConnector(EMPLOYEE_CONNECTOR);
            employeeConnector.logout(new EmployeeConnector.EmployeeCallback<Void>());
        }
    }

    protected void toastLong(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void actionConfirmed(int requestCode) {
        // Request codes other than LOGOUT_CONFIRMATION are ignored.
        switch (requestCode) {
            case LOGOUT_CONFIRMATION:
                logout();
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Until onCreateOptionsMenu has built mAppMenu and all three objects are known, the menu
        // is shown as is, without updating items or calling super.
        if (mAppMenu == null || clover == null || merchant == null || employee == null) {
            return true;
        }

        MenuBuilder.updateMenuItems(mAppMenu, clover, getCurrentFocus());
        showUser();
        onMenuRefreshed(mAppMenu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing built still shows a menu; once data arrives,
        // refreshActionBar sees mAppMenu is null and invalidates, which calls this again and
        // builds the menu.
        if (clover == null || merchant == null || employee == null) {
            return true;
        }

        mAppMenu = menu;
        MenuBuilder menuBuilder = createMenuBuilder();
        menuBuilder.build(mAppMenu);

        return super.onCreateOptionsMenu(mAppMenu);
    }

    protected void onMenuRefreshed(Menu menu) {

    }

    protected void onDeviceSelectorMenuRefreshed(MenuItem item, MenuItem merchantItem) {
        MenuBuilder.defaultDeviceSelectorMenuItemListener.onMenuItemRefreshed(item, merchantItem);
    }
    protected void onSearchMenuRefreshed(MenuItem item, MenuItem merchantItem){
        MenuBuilder.defaultSearchMenuItemListener.onMenuItemRefreshed(item, merchantItem);
    }

    protected Drawable getTestModeActionBarBackground() {
        return getResources().getDrawable(R.drawable.testmode);
    }

    protected Drawable getActionBarBackground() {
        // Uses the theme's action bar background, and falls back to the built-in dark drawable
        // when the attribute gives none.
        Drawable background = getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarBackground}).getDrawable(0);
        if (background == null) {
            background = getResources().getDrawable(R.drawable.abs__ab_solid_dark_holo);
        }
        return background;
    }

    private void showUser() {
        // On isClover platforms or in self-service mode nothing is shown; with no employee at all
        // the PIN login screen is started instead.
        if (Platform2.isClover() || clover.isSelfServiceEnabled()) {
            return;
        }
        if (employee == null) {
            startPinLoginActivity();
            return;
        }
        if (employee.getPin() == null) {
            return;
        }

        // Once an employee with a PIN is active, a leftover login dialog under this tag is
        // dismissed.
        Fragment prev = getFragmentManager().findFragmentByTag("EmployeeLoginDialogFragment");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) prev;
                dialog.dismiss();
            }
        }
    }

    public void systemWideRefresh() {
        sync();
        // The package is set explicitly so the scheduled-task intent goes to that one service
        // rather than being resolved implicitly.
        startService(new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine"));
    }

    public void updateTestModeDisplay() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            // Requires clover to be non-null; refreshActionBar only calls this inside its clover
            // check.
            if (clover.isTesting()) {
                bar.setBackgroundDrawable(getTestModeActionBarBackground());
            } else {
                bar.setBackgroundDrawable(getActionBarBackground());
            }
        }
    }

    /**
     * Adds test mode or region suffix to the action bar title.
     */
    protected void refreshActionBar() {
        // The suffix from clover is appended to the activity's title as getTitle returns it, and
        // the result goes to both the action bar and the delegate.
        String title = getTitle().toString();

        if (clover != null) {
            // testing mode
            title += clover.getTitleSuffix();
            if (getActionBar() != null) {
                getActionBar().setTitle(title);
            }
            getDelegate().setTitle(title);
            updateTestModeDisplay();
        }

        // With no menu yet the whole menu is invalidated so onCreateOptionsMenu can build it;
        // otherwise the existing items are updated in place.
        if (mAppMenu == null) {
            invalidateOptionsMenu();
        } else {
            MenuBuilder.updateMenuItems(mAppMenu, clover, getCurrentFocus());
        }
    }

    public void sync() {
        Bundle bundle = new Bundle();
        // Manual and expedited extras ask the sync framework to run each request now, ahead of
        // normally scheduled syncs.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, "com.calvotro.inventory", bundle);
        ContentResolver.requestSync(account, "com.calvotro.merchants", bundle);
        ContentResolver.requestSync(account, "com.calvotro.orders", bundle);
        ContentResolver.requestSync(account, "com.calvotro.roles", bundle);
        ContentResolver.requestSync(account, "com.calvotro.entitlements", bundle);
        ContentResolver.requestSync(account, "com.calvotro.apps", bundle);
        Account appUpdaterAccount = new Account(NEW_APP_UPDATER_ACCOUNT_NAME, NEW_APP_UPDATER_ACCOUNT_TYPE);
        ContentResolver.requestSync(appUpdaterAccount, NEW_APP_UPDATER_AUTHORITY, bundle);
        ContentResolver.requestSync(account, "com.calvotro.merchant.devices.v2", bundle);
        ContentResolver.requestSync(account, "com.calvotro.terminal.emv.config", bundle);
        ContentResolver.requestSync(account, "com.calvotro.sync_settings", bundle);
        ContentResolver.requestSync(account, "com.calvotro.settings", bundle);
        ContentResolver.requestSync(account, "com.calvotro.v3.merchant", bundle);
    }

    @Override
    public void onActiveEmployeeChanged(Employee employee) {
        ALog.d(this, "%s employee changed: %s", this, employee);
        // A null employee only starts PIN login off isClover platforms; the cached employee field
        // keeps its old value in that case.
        if (employee == null) {
            if (!Platform2.isClover()) {
                startPinLoginActivity();
            }
        } else {
            this.employee = employee;
            // The action bar is refreshed only when setup is complete, the activity is not
            // finishing and not stopped, so a background or half-set-up activity is left alone.
            if (mState.setupComplete && !isFinishing() && !mState.stopped) {
                refreshActionBar();
            }
        }

        if(employee != null){
            // Check permissions to access this application in a background thread,
            // and call finish() if the employee is not allowed to have access.
            final PermissionsChecker permissionsChecker = getPermissionsChecker();
            // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
            // thread, so the access checks stay off the UI thread while the finish and toast
            // happen on it.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    permissionsChecker.notifyStartChecking();
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    boolean hasAccess = permissionsChecker.checkAccessPermission(CommonActivity.this, getAccount(), employee);
                    // Detailed permissions are checked only when access is granted and setup has
                    // completed; isSetupComplete is read from the worker thread here.
                    if (hasAccess && isSetupComplete()) {
                        permissionsChecker.checkPermissions(CommonActivity.this, getAccount(), employee);
                    }
                    return hasAccess;
                }

                @Override
                protected void onPostExecute(Boolean hasAccess) {
                    // Without access the activity always finishes, but the toast is shown only
                    // while it is resumed so nothing pops up over another screen.
                    if (!hasAccess) {
                        if(isActivityResumed()) {
                            Toast.makeText(CommonActivity.this, R.string.you_do_not_have_permission_to_use_this_app, Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    } else if(isSetupComplete()) {
                        permissionsChecker.notifyChecked();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onCloverChanged(Clover clover) {
        ALog.i(this, "%s clover changed: %s", this, clover);
        // Assumes a non-null clover whose merchant is non-null; both are dereferenced with no
        // check.
        this.clover = clover;
        merchant = clover.getMerchant();
        servicePlan = new ServicePlanFeatures(merchant.getModules());
        if (mState.setupComplete && !isFinishing() && !mState.stopped) {
            refreshActionBar();
        }
    }

    public void openCashDrawer() {
        // Both openCashDrawer and print need merchant to be set, since its account is read
        // directly.
        CashDrawer.open(this, merchant.getAccount());
    }

    public void print(PrintJob job) {
        job.print(this, merchant.getAccount());
    }

    public void dismissFragment() {
        dismissFragment(null);
    }

    public void dismissFragment(EditText editText) {
        // Hides the keyboard for the given field first, marks the top fragment dismissed, pops the
        // back stack, and then brings the fragment list into line through showTopFragment.
        if (editText != null) {
            new KeyboardHelper(this).hideKeyboard(editText);
        }
        Fragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof CommonFragment) {
            ((CommonFragment) fragment).setDismissed();
        }
        getFragmentManager().popBackStack();
        showTopFragment();
    }

    public void dismissFragmentsByType(Class aType, boolean includeLastMatch) {
        // Back stack names come from the fragment class's simple name; a flag of 1 is
        // FragmentManager.POP_BACK_STACK_INCLUSIVE, which also pops the matching entry.
        boolean result = true;
        final String aTag = aType.getSimpleName();
        FragmentManager fragmentManager = getFragmentManager();

        while (result) {
            // Example: with stack A,B,C,D and B not inclusive, the first pass pops C and D and
            // returns true, the list loses D and C, and the second pass finds B on top, pops
            // nothing and ends the loop.
            result = fragmentManager.popBackStackImmediate(aTag, includeLastMatch ? 1 : 0);
            if (result) {
                while (!mFragmentList.isEmpty()) {
                    // The list is trimmed from the end until its last fragment's class simple name
                    // equals the tag, matching the back stack state just popped to.
                    if (!getFragmentTag(mFragmentList.peekLast()).equals(aTag)) {
                        mFragmentList.removeLast();
                    } else {
                        if (includeLastMatch) {
                            mFragmentList.removeLast();
                        }
                        break;
                    }
                }
            }
        }
    }

    public void dismissAllFragments() {
        boolean result = true;
        FragmentManager fragmentManager = getFragmentManager();
        while (result) {
            // popBackStackImmediate runs synchronously and returns false once the back stack is
            // empty, which ends the loop; the list is then cleared to match.
            result = fragmentManager.popBackStackImmediate();
            ALog.d(this, "%s dismissAllFragments popBackStackImmediate: %s", getClass().getSimpleName(), result);
        }
        mFragmentList.clear();
    }

    public void stackFragment(Fragment fragment, int containerViewId) {
        stackFragment(fragment, containerViewId, null);
    }

    public void stackFragment(Fragment fragment, int containerViewId, String tag) {
        // hide current top
        if (mFragmentList.size() > 0) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            for (Fragment aFragment : mFragmentList) {
                transaction.hide(aFragment);
            }
            transaction.commit();
        }
        // add new top
        if (tag == null) {
            // Without an explicit tag the class simple name is used, which is what
            // dismissFragmentsByType searches for.
            tag = getFragmentTag(fragment);
        }
        // The back stack entry is named with the same tag, so popping this entry removes the added
        // fragment.
        FragmentTransaction transaction = getFragmentManager().beginTransaction().addToBackStack(tag);
        transaction.add(containerViewId, fragment, tag);
        transaction.commit();
        mFragmentList.add(fragment);

        if (LogConfig.DEBUG) {
            ALog.d(this, "%s stackFragment added: %s", getClass().getSimpleName(), tag);
            for (Fragment aFragment : mFragmentList) {
                ALog.d(this, "%s stackFragment fragment stack: %s", getClass().getSimpleName(), getFragmentTag(aFragment));
            }
        }
    }

    private void showTopFragment() {
        // remove current
        if (!mFragmentList.isEmpty()) {
            // Drops the fragment that the last pop removed, on the assumption that one pop undid
            // exactly one stackFragment.
            Fragment fragment = mFragmentList.removeLast();

            if (LogConfig.DEBUG) {
                ALog.d(this, "%s showTopFragment removed: %s", getClass().getSimpleName(), getFragmentTag(fragment));
                for (Fragment aFragment : mFragmentList) {
                    ALog.d(this, "%s showTopFragment fragment stack: %s", getClass().getSimpleName(), getFragmentTag(aFragment));
                }
            }
        }
        // show current's top
        if (!mFragmentList.isEmpty()) {
            // The new last fragment was hidden when something was stacked on it, so it is shown
            // again here.
            Fragment fragment = mFragmentList.getLast();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.show(fragment);
            transaction.commit();
        }
    }

    public Fragment getTopFragment() {
        if (!mFragmentList.isEmpty()) {
            return mFragmentList.peekLast();
        }
        return null;
    }

    public void replaceFragment(Fragment fragment, int containerViewId) {
        replaceFragment(fragment, containerViewId, null);
    }

    public void replaceFragment(Fragment fragment, int containerViewId, boolean allowStateLoss) {
        replaceFragment(fragment, containerViewId, null, allowStateLoss);
    }

    public void replaceFragment(Fragment fragment, int containerViewId, String tag) {
        replaceFragment(fragment, containerViewId, tag, false);
    }

    public void replaceFragment(Fragment fragment, int containerViewId, String tag, boolean allowStateLoss) {
        // Skipped once the activity is finishing or destroyed, because committing then would fail
        // or act on a dead activity.
        if (isFinishing() || isActivityDestroyed()) {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);

        Fragment curFragment = getTopFragment();
        if (curFragment != null) {
            ALog.d(this, "%s replacing fragment: %s with: %s", getClass().getSimpleName(), curFragment, fragment);
        } else {
            ALog.d(this, "%s replaceFragment fragment, adding: %s", getClass().getSimpleName(), fragment);
        }

        // replace removes every fragment in the container and adds this one, and the transaction
        // is not added to the back stack.
        transaction.replace(containerViewId, fragment, tag);

        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }

        // Running pending transactions synchronously attaches the new fragment before the list is
        // reset to hold it alone.
        fragmentManager.executePendingTransactions();
        mFragmentList.clear();
        mFragmentList.add(fragment);
    }

    private String getFragmentTag(Fragment fragment) {
        // Two instances of the same class get the same tag, so back stack and list matches are by
        // class, not by instance.
        return fragment.getClass().getSimpleName();
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public void setAuthResult(CloverAuth.AuthResult authResult) {
        mState.authResult = authResult;
    }

    public String getToken() {
        // Both token and base URL stay null until setAuthResult supplies an auth result.
        return mState.authResult != null ? mState.authResult.authToken : null;
    }

    public String getBaseApiUrl() {
        return mState.authResult != null ? mState.authResult.baseUrl : null;
    }

    public String getMerchantId() {
        // The auth result's merchant id wins when present and non-empty; for example, an empty id
        // there with a merchant set returns merchant.getId(), and with neither it returns null.
        if (mState.authResult != null && !TextUtils.isEmpty(mState.authResult.merchantId)) {
            return mState.authResult.merchantId;
        } else {
            return merchant != null ? merchant.getId() : null;
        }
    }

    @Override
    public CloverAuth.AuthResult getAuthResult() {
        return mState.authResult;
    }

    public boolean isSetupComplete() {
        return mState.setupComplete;
    }

    @Override
    protected void onStart() {
        ALog.i(this, "%s +onStart", this);

        super.onStart();
        // Registered here and unregistered in onStop under the same feature check, so the two
        // calls always pair.
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
            IntentFilter filter = new IntentFilter("clover.intent.action.CUSTOMER_MODE");
            registerReceiver(mCustomerModeReceiver, filter);
        }
        mState.stopped = false;
        if (isRunningOnSecondaryDisplay()) {
            // A subclass must opt in through isSecondaryDisplaySupported; otherwise starting on a
            // secondary display throws.
            if (!isSecondaryDisplaySupported()) {
                throw new IllegalStateException("The class " + getClass() + " does not support running on a secondary display");
            }
            // onStart runs on the UI thread, and runOnUiThread runs the runnable at once when
            // called from there, so onForeground runs before onStart returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onForeground();
                }
            });
        }

        ALog.i(this, "%s -onStart", this);
    }

    @Override
    protected void onStop() {
        ALog.i(this, "%s +onStop", this);

        // Mirrors onStart: on a secondary display the background work happens here rather than in
        // onPause.
        if (isRunningOnSecondaryDisplay()) {
            onBackground();
        }
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
            unregisterReceiver(mCustomerModeReceiver);
        }
        super.onStop();

        // Set after super.onStop, so callbacks arriving during the platform's stop still see the
        // activity as not stopped.
        mState.stopped = true;

        getDelegate().onStop();

        ALog.i(this, "%s -onStop", this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed pops the back stack or finishes; the fragment list is then brought
        // into line and the new top shown.
        showTopFragment();
    }

    public boolean isActivityResumed() {
        return mState.resumed;
    }

    public boolean isActivityStopped() {
        return mState.stopped;
    }

    public boolean isActivityDestroyed() {
        return mState.destroyed;
    }

    void addOnSetupCompleteListener(OnSetupCompleteListener listener) {
        // Listeners are stored in the shared state; nothing in this class calls them.
        mState.onSetupListeners.add(listener);
    }

    void removeOnSetupCompleteListener(OnSetupCompleteListener listener) {
        // Empty lists and null listeners are ignored, so removing twice or removing null is
        // harmless.
        if (mState.onSetupListeners != null && !mState.onSetupListeners.isEmpty()) {
            if (listener != null) {
                mState.onSetupListeners.remove(listener);
            }
        }
    }

    @Override
    public void startPinLoginActivity() {
        try {
            // If no activity handles the PIN login action the failure is only logged and the
            // current screen stays.
            startActivity(new Intent("com.calvotro.intent.action.START_PIN_LOGIN"));
        } catch (ActivityNotFoundException e) {
            ALog.w(this, "startPinLoginActivity ActivityNotFoundException");
        }
    }

    @Override
    public boolean isAnalytics() {
        return ((CommonApplicationApi)getApplication()).isAnalytics();
    }

    @Override
    public boolean isSystemSecure() {
        return ((CommonApplicationApi)getApplication()).isSystemSecure();
    }

    @Override
    public void deliverSetupCompleteActivityResult(int requestCode, int resultCode, Intent data) {
        onSetupCompleteActivityResult(requestCode, resultCode, data);
    }

    protected void onSetupCompleteActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the extras when present; the result itself is handled below whether or not it
        // carries data.
        if (data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();
            ALog.i(this, "%s requestCode:%d resultCode:%d, data(%s)%s", this, requestCode, resultCode, b.size(), b.toString());
        } else {
            ALog.i(this, "%s requestCode:%d resultCode:%d", this, requestCode, resultCode);
        }

        // After setup the result is posted to the UI handler, so it is delivered after the current
        // message finishes; before setup it is stored in the state, and a later result overwrites
        // an earlier one.
        if (getState().setupComplete) {
            final int finalRequestCode = requestCode;
            final int finalResultCode = resultCode;
            final Intent finalData = data;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverSetupCompleteActivityResult(finalRequestCode, finalResultCode, finalData);
                }
            });
        } else {
            mState.activityResultData = data;
            mState.activityResultRequestCode = requestCode;
            mState.activityResultResultCode = resultCode;
        }
    }

    protected void hideSystemUi() {
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
            // The current flags are read and extended rather than replaced, so flags already set
            // on the decor view stay.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // Hide the Navigation Bar
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // Keeps the Navigation Bar hidden
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } else if (Platform.isCloverStation()) {
            findViewById(android.R.id.content).getRootView().setSystemUiVisibility(268435456);
        }
    }

    protected final boolean isRunningOnSecondaryDisplay() {
        return PlatformUtil.isRunningOnSecondaryDisplay(this);
    }

    public boolean isBlockAppSwitches() {
        return false;
    }

    protected boolean isSecondaryDisplaySupported() {
        return false;
    }

    /**
     * Called when we need to pause app switches by calling the protected ActivityManager.stopAppSwitches()
     */
    protected void pauseAppSwitches() {
        // Calls the hidden stopAppSwitches through reflection; it is skipped on a secondary
        // display, and any reflection failure is logged, not thrown.
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
            if (isRunningOnSecondaryDisplay()) {
                ALog.i(this, "Ignoring request to pause app switches for activity running on secondary display, resume will also be ignored");
                return;
            }

            try {
                Object activityManager = getActivityManagerNative();
                if (activityManager != null) {
                    activityManager.getClass().getMethod("stopAppSwitches").invoke(activityManager);
                }
            } catch (Exception e) {
                ALog.i(this, "%s", (e.getMessage() != null) ? e.getMessage() : e.getClass().getName());
            }
        }
    }

    /**
     * Called when we need to resume app switches by calling the protected ActivityManager.resumeAppSwitches()
     */
    protected void resumeAppSwitches() {
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
            if (isRunningOnSecondaryDisplay()) {
                // Matches pauseAppSwitches, which never paused anything for a secondary display,
                // so there is nothing to resume.
                return;
            }

            try {
                Object activityManager = getActivityManagerNative();
                if (activityManager != null) {
                    activityManager.getClass().getMethod("resumeAppSwitches").invoke(activityManager);
                }
            } catch (Exception e) {
                ALog.i(this, "%s", (e.getMessage() != null) ? e.getMessage() : e.getClass().getName());
            }
        }
    }

    private Object getActivityManagerNative() {
        try {
            Class<?> c = getClassLoader().loadClass("android.app.ActivityManagerNative"); // Get the ActivityManagerNative.class
            // getDefault is static, so the object passed to invoke is ignored; any failure falls
            // through to a null return, and both callers check for null.
            return c.getMethod("getDefault").invoke(c); // Get the pre-defined static method to retrieve the object instance
        } catch (ClassNotFoundException e) {
            ALog.i(this, "No Such Class Found Exception%s", ((e.getMessage() != null) ? e.getMessage() : e.getClass().getName()));
        } catch (Exception e) {
            ALog.i(this, "General Exception occurred%s", ((e.getMessage() != null) ? e.getMessage() : e.getClass().getName()));
        }

        return null;
    }

    /**
     * Builds the default menu from the current clover, with optional device selector, refresh, user name and help items.
     */
    public MenuBuilder createMenuBuilder() {
        // Needs clover to be non-null; onCreateOptionsMenu only calls this after checking it.
        MenuBuilder menuBuilder = MenuBuilder.createDefaultFromClover(this, clover);
        if (isDeviceSelectorEnabled()) {
            menuBuilder.enableDeviceSelector(true, new MenuBuilder.MenuItemListener() {
                @Override
                public void onMenuItemRefreshed(MenuItem menuItem, MenuItem merchantVisibleMenuItem) {
                    onDeviceSelectorMenuRefreshed(menuItem, merchantVisibleMenuItem);
                }
            }, R.menu.device_selector_menu_item);
        }
        menuBuilder.showRefresh(isShowRefresh());

        // The user name is shown under the same conditions as showUser: not isClover, not
        // self-service, and an employee with a PIN.
        if (!Platform2.isClover() && !clover.isSelfServiceEnabled() && employee != null && employee.getPin() != null) {
            menuBuilder.showUserName(employee.getName());
        }
        if (isShowHelp()) {
            menuBuilder.showHelp(true);
        }
        return menuBuilder;
    }

    @Override
    public boolean isApkDependenciesMet() {
        return true;
    }

    protected void sendDebug() {
        Csf.instance(this).sendDebug();
    }

    public boolean isShowRefresh() {
        return true;
    }

    public boolean isShowHelp() {
        return true;
    }

    protected boolean isDeviceSelectorEnabled() {
        return false;
    }

    @Override
    public boolean isRequiresEmployee() {
        return true;
    }

    protected void onCustomerModeChanged(CustomerMode.State mode) {
        // do nothing
    }

    public boolean isCustomerMode() {
        // With the customer-mode feature the state is read fresh each call; without it, portrait
        // orientation on an isClover platform counts as customer mode.
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_MODE)) {
            return CustomerMode.getState(this) == CustomerMode.State.ENABLED;
        } else {
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && Platform2.isClover();
        }
    }


    public void showReturnToMerchantDialog(final int bodyResId) {
        showReturnToMerchantDialog(-1, bodyResId);
    }

    public void showReturnToMerchantDialog(int titleResId, final int bodyResId) {
        final DialogFragment dialog;

        // With the rotation feature the dialog asks to rotate the device and both resource ids are
        // ignored; otherwise the texts come from the cardholder's language, and a title id of -1
        // selects the default title.
        if (Platform2.supportsFeature(getContext(), Platform2.Feature.CUSTOMER_ROTATION)) {
            dialog = RotateToMerchantDialogFragment.newInstance(getString(R.string.rotateInstructions));
        } else {
            Resources cardholderResources = getCardholderLocaleBasedResources();

            dialog =
                    titleResId != -1 ?
                            ReturnToMerchantDialogFragment.newInstance(cardholderResources.getString(titleResId), cardholderResources.getString(bodyResId)) :
                            ReturnToMerchantDialogFragment.newInstance(cardholderResources.getString(com.calvotro.android.sdk.R.string.returnToMerchantTitle), cardholderResources.getString(bodyResId));
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, "dialog");
        // A test event broadcast goes out each time the dialog is shown.
        sendBroadcast(TestHelper.buildTestEventIntent("RETURN_TO_MERCHANT"));
    }

    public void showReturnToMerchantDialog(int resId, int titleResId, final int bodyResId) {
        final DialogFragment dialog;

        // This overload always uses the cardholder-language dialog, with no rotation-feature
        // check.
        Resources cardholderResources = getCardholderLocaleBasedResources();

        dialog =
                titleResId != -1 ?
                        ReturnToMerchantDialogFragment.newInstance(resId, null, cardholderResources.getString(titleResId), cardholderResources.getString(bodyResId)) :
                        ReturnToMerchantDialogFragment.newInstance(resId, null, cardholderResources.getString(com.calvotro.android.sdk.R.string.returnToMerchantTitle), cardholderResources.getString(bodyResId));

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, "dialog");
        sendBroadcast(TestHelper.buildTestEventIntent("RETURN_TO_MERCHANT"));
    }

    @Override
    public void finish() {
        super.finish();
        ALog.i(this, "%s finish", this);
    }

    public CommonActivityDelegate getDelegate() {
        // Defaults to the Stub delegate so every forwarding call has a non-null target.
        if (mActivityDelegate == null) {
            mActivityDelegate = CommonActivityDelegate.Stub;
        }
        return mActivityDelegate;
    }

    protected PermissionsChecker createPermissionsChecker() {
        return new PermissionsChecker(getPackageName());
    }

    @Override
    public PermissionsChecker getPermissionsChecker() {
        return mPermissionsChecker;
    }

    @Override
    public String toString() {
        // Every log line prints this identity hash, for example "@1b2c3d", to tell instances
        // apart.
        return "@" + Integer.toHexString(hashCode());
    }

    protected CloverRequester getCloverRequester() {
        return ((CommonApplicationApi)getApplicationContext()).getCloverRequester();
    }

    /**
     * Gets the resources based on cardholder's default language
     *
     * @return Resources
     */
    protected Resources getCardholderLocaleBasedResources() {
        PaymentFlowConnector pfc = new PaymentFlowConnector(this);
        Locale cardHolderLanguage = pfc.getCardholderLanguage();

        // When the cardholder's language differs from the default locale, resources come from a
        // context built with a copy of the configuration set to that locale; otherwise the normal
        // resources are returned.
        if (!cardHolderLanguage.equals(Locale.getDefault())) {
            Configuration config = new Configuration(getResources().getConfiguration());
            config.locale = cardHolderLanguage;
            return createConfigurationContext(config).getResources();
        } else {
            return super.getResources();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    public ServiceConnector.OnServiceConnectedListener getServiceConnectedListener() {
        return this;
    }

    @Deprecated
    public void showFragment(Fragment fragment) {
    }

    @Override
    public void onAlertDialogFragmentDismiss(int requestCode, String tag) {

    }

    @Override
    public void onAlertDialogFragmentButtonClick(int requestCode, String tag, int buttonId) {

    }

    @Override
    public void onAlertDialogFragmentListClick(int requestCode, String tag, int position) {

    }

    /*
     * CardReaderReceiver Stuff
     */

    private final CardReader.CardReadReceiver readCardReceiver =
            new CardReader.CardReadReceiver() {
                @Override
                protected void onReadCardSuccess(ReadCardResult result) {
                    // A successful or empty card read invalidates the menu so its items are
                    // rebuilt or updated; failures change nothing.
                    invalidateOptionsMenu();
                }

                @Override
                protected void onReadCardEmpty() {
                    invalidateOptionsMenu();
                }

                @Override
                protected void onReadCardFailure(int status, String message) {
                }
            };

    /*
     * ScreenOnOffReceiver Stuff
     */

    private final ScreenReceiver screenReceiver = new ScreenReceiver(this) {
        @Override
        protected void onScreenOn() {
        }

        @Override
        protected void onScreenOff() {
            // The menu is invalidated when the screen turns off; turning it on does nothing.
            invalidateOptionsMenu();
        }
    };

    /**
     * The only message type UiHandler handles; posted runnables, as in onActivityResult, run
     * directly and bypass handleMessage.
     */
    private static final int MSG_REBIND = 0;

    private CommonActivity.UiHandler mUiHandler;

    private BroadcastReceiver mCustomerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mCustomerMode is updated before the hook runs, so the hook and isBlockAppSwitches
            // see the new state.
            CustomerMode.State mode = CustomerMode.getStateFromIntent(intent);
            if (mCustomerMode != mode) {
                mCustomerMode = mode;
                onCustomerModeChanged(mCustomerMode);
            }
        }
    };

    /**
     * Static, holding only a weak reference, so delayed rebind messages do not keep a destroyed
     * activity reachable; created in onCreate, so it uses the main thread's looper.
     */
    private static class UiHandler extends Handler {

        private final WeakReference<CommonActivity> mActivity;

        public UiHandler(CommonActivity activity) {
            mActivity = new WeakReference<CommonActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CommonActivity activity = mActivity.get();
            // A rebind that arrives after the activity is gone, finishing or destroyed is dropped.
            if (activity == null || activity.isFinishing() || activity.mState.destroyed) {
                return;
            }
            // Cached clover, employee and auth data are cleared so nothing stale survives the
            // reconnect; the setup tasks then run again to restore them.
            activity.employee = null;
            activity.clover = null;
            activity.mState.authResult = null;
            activity.mServiceBindAttempts++;

            if (activity.mState.setupTask != null) {
                activity.mState.setupTask.cancel(true);
            }

            // recreate bindings and run services again
            activity.mState.setupTask = activity.mState.setupTaskCreator.create(activity, activity.mState.setupTasks);
            activity.mState.setupTask.execute();
        }
    }
}
