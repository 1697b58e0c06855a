/*
 * Base activity that rebuilds its options menu and action bar from the current merchant's state,
 * and ties card-reader and screen-state receivers to a foreground period. On a secondary display
 * onStart/onStop call onForeground/onBackground; elsewhere onResume/onPause do. onForeground
 * registers both receivers and calls refreshActionBar, which invalidates the menu, toggles the
 * test-mode panels and sets the title. onPrepareOptionsMenu then calls refreshMenu, which clears
 * the menu and re-adds items whose ids are OptionsMenu ordinals, so onOptionsItemSelected maps an
 * item id back to an enum constant by index. Subclasses supply getMerchantManager, onHomePressed
 * and, through MerchantSource, getMerchant.
 */
package com.calvotro.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.fragments.DisableSelfServiceDialogFragment;
import com.calvotro.common.util.Launch;
import com.calvotro.common.util.ScreenReceiver;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.PlatformUtil;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantManager;
import com.calvotro.sdk.MerchantSource;
import com.calvotro.sdk.util.Platform2;

/**
 * <p>
 * This activity creates an Action Bar and registers receivers so that:
 * </p>
 * <ul>
 * <li>The Action Bar can be kept consistent with current state</li>
 * <li>The Card Reader can be managed according to the foreground-background state
 * of the activity.</li>
 * </ul>
 * 
 * <h3>Action Bar</h3>
 * 
 * <p>
 * This activity creates a default Action Bar and, via {@link #refreshActionBar()}, ensures
 * that the Action Bar is kept up-to-date throughout the activity's lifecycle.
 * </p>
 * 
 * <h3>Card Reader</h3>
 * 
 * <p>
 * This activity manages the card reader so that the user can swipe/insert/tap at any time. This
 * activity invalidates the options menu when the card reader is used since swiping a card can
 * change which action bar buttons are visible.
 * </p>
 */
@Deprecated
public abstract class ActionBarActivity extends Activity implements MerchantSource {

  private static final String TAG = ActionBarActivity.class.getSimpleName();

  // Action Ids
  private static final int LOGOUT_CONFIRMATION = 2;

  /**
   * When non-null, refreshMenu shows this text as a printer-error item, which opens the print
   * queue like print_queue does; it is public and read here only at each menu rebuild.
   */
  public String printStatus = null;

  /**
   * Menu item ids are the ordinals of these constants, so reordering or inserting constants
   * changes the ids; counting from updates = 0, refresh is 5 and user_logout is 9.
   */
  public static enum OptionsMenu {
    updates, offline, add_test_mode, remove_test_mode, new_update, refresh, user_group, user_menu, user_clockin, user_logout, user_single, user_name, setup, print_queue, help, accounts, exit, home, printer_error
  };

  public ActionBarActivity() {
  }

  // activity state
  private CardReader cardReader;
  /**
   * Menu handed to onCreateOptionsMenu; null until then, so refreshMenu(), showUser and hideUser
   * skip their menu work before the menu exists.
   */
  private Menu      mAppMenu;
  /**
   * Keeps showUser from launching the PIN login screen more than once per foreground period;
   * onForeground resets it to false.
   */
  private boolean   pinLoginStarted = false;
  // these correspond to ids of RelativeLayouts that contain test mode fragments

  private int testModeLeftId = -1;
  /**
   * Both ids stay -1 until initTestMode is called; updateTestModeDisplay skips any layout it
   * cannot find.
   */
  private int testModeRightId = -1;

  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);

    // Created here, before any foreground callback, because onForeground and onBackground use it
    // without a null check.
    cardReader = new CardReader(this);
  }

  @Override
  protected void onStart() {
    ALog.i(this, "%s +onStart", this);
    super.onStart();
    // On a secondary display onForeground is driven by onStart/onStop instead of onResume/onPause
    if (isRunningOnSecondaryDisplay()) {
      if (!isSecondaryDisplaySupported()) {
        // Running on a secondary display is allowed only when a subclass overrides
        // isSecondaryDisplaySupported to return true; the base version returns false, so starting
        // fails with this exception.
        throw new IllegalStateException("The class " + this.getClass() + " does not support running on a secondary display");
      }
      // Called from onStart, which is already on the UI thread, so runOnUiThread runs onForeground
      // immediately.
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
    // Mirrors onStart: on a secondary display the background step happens here, before
    // super.onStop.
    if (isRunningOnSecondaryDisplay()) {
      onBackground();
    }
    super.onStop();
    ALog.i(this, "%s -onStop", this);
  }

  @Override
  public void onResume() {
    ALog.i(this, "%s +onResume", this);
    super.onResume();
    // On the main display onResume and onPause are the foreground boundaries, so each onForeground
    // pairs with one onBackground.
    if (!isRunningOnSecondaryDisplay()) {
      onForeground();
    }
    ALog.i(this, "%s -onResume", this);
  }

  /**
   * Called when this activity becomes visible.
   *
   * Takes care of registering things which should be bound to the full lifetime of the Activity
   */
  public void onForeground() {
    ALog.i(this, "%s +onForeground", this);
    // Registering here and unregistering in onBackground limits card-read and screen-off events,
    // which rebuild the menu, to the foreground period.
    cardReader.register(readCardReceiver);
    screenReceiver.register();
    // Reset so that, if no employee is active, the next menu rebuild may start PIN login again.
    pinLoginStarted = false;
    refreshActionBar();
    ALog.i(this, "%s -onForeground", this);
  }

  @Override
  public void onPause() {
    ALog.i(this, "%s +onPause", this);
    if (!isRunningOnSecondaryDisplay()) {
      onBackground();
    }
    super.onPause();
    ALog.i(this, "%s -onPause", this);
  }

  /**
   * Called when this activity becomes invisible.
   *
   * Takes care of disengaging things which should be bound to the full lifetime of the Activity
   */
  public void onBackground() {
    ALog.i(this, "%s +onBackground", this);
    // Undoes the two registrations made in onForeground.
    cardReader.unregister(readCardReceiver);
    screenReceiver.unregister();
    ALog.i(this, "%s -onBackground", this);
  }

  protected final boolean isRunningOnSecondaryDisplay() {
    return PlatformUtil.isRunningOnSecondaryDisplay(this);
  }

  protected boolean isSecondaryDisplaySupported() {
    // Subclasses return true to be allowed on a secondary display; see onStart.
    return false;
  }

  // Dialogs
  private void showMerchantsDialog(final Merchant[] merchants) {
    // Without a merchant manager no dialog is shown.
    final MerchantManager manager = getMerchantManager();

    if (manager == null) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(getResources().getString(R.string.accountPickerTitle));

    final String[] names = new String[merchants.length];

    // Index of the preselected choice; -1 preselects nothing. With several active merchants the
    // last wins, e.g. active at 0 and 2 gives 2.
    int defaultNumber = -1;

    for (int i = 0; i < names.length; i++) {
      names[i] = merchants[i].getName();
      if (merchants[i].isActive()) {
        defaultNumber = i;
      }
    }

    builder.setSingleChoiceItems(names, defaultNumber, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Names and merchants share indices, so the tapped row activates the merchant at that same
        // index.
        merchants[which].setActive();
      }
    });

    builder.setPositiveButton(getResources().getString(R.string.accountPickerNewAccount), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Same null-argument add call that addAccount makes when no merchants exist.
        manager.addMerchant(null);
      }
    });

    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    builder.show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The home/up button goes to the subclass's onHomePressed; any other id is treated as an
    // OptionsMenu ordinal.
    if (item.getItemId() == android.R.id.home) {

      onHomePressed();
    }
    else {
      try {

        // Ids were set from ordinals in refreshMenu and showUser, so indexing values() recovers
        // the constant, e.g. id 5 gives refresh.
        OptionsMenu selection = OptionsMenu.values()[item.getItemId()];

        switch (selection) {
        case refresh:
          systemWideRefresh();
          break;
        case setup:
          Launch.startSetup(this, null);
          break;
        // A printer-error item falls through to open the print queue, the same as the print_queue
        // item.
        case printer_error:
        case print_queue:
          startActivity(Utils.createIntent("com.calvotro.intent.action.START_PRINT_QUEUE"));
          break;
        case help:
          startActivity(Utils.createIntent("com.calvotro.intent.action.START_HELP"));
          break;
        case exit:
          // The exit item, added only in self-service mode, shows the disable-self-service dialog
          // through showDialog.
          showDialog(DisableSelfServiceDialogFragment.newInstance());
          break;
        case user_logout:
          logout();
          break;
        // Items such as offline, user_menu and the syncing label, whose id is 0 and so maps to
        // updates, have no action.
        default:
          break;
        }
      }
      catch (ActivityNotFoundException e) {
        // A missing target for the print-queue or help intent is logged instead of crashing.
        ALog.e(this, "Unable to start activity");
      }
      catch (NullPointerException e) {
        ALog.e(this, "Menu option unavailable");
      }
    }

    // Super is called for every item, handled or not.
    return super.onOptionsItemSelected(item);
  }

  public void showDialog(DialogFragment dialog) {

    // Any fragment tagged "dialog" is removed in the same transaction that shows the new one, so
    // only one such dialog stays.
    FragmentTransaction ft = getFragmentManager().beginTransaction();

    Fragment prev = getFragmentManager().findFragmentByTag("dialog");

    if (null != prev) {
      ft.remove(prev);
    }

    // Create and show the dialog
    dialog.show(ft, "dialog");
  }

  /**
   * With no merchants the add flow starts directly; otherwise a picker lists the existing
   * merchants plus a new-account button.
   */
  private void addAccount() {

    // depending on if we have more than 1 merchant...
    MerchantManager manager = getMerchantManager();

    if (manager == null) {
      return;
    }
    Merchant[] merchants = manager.getMerchants();

    if ((merchants == null) || (merchants.length == 0)) {
      // go straight to the add function.
      manager.addMerchant(null);
    }
    else {
      showMerchantsDialog(merchants);
    }

  }

  /**
   * Logs out only when an employee with a PIN is active, then opens PIN login; otherwise nothing
   * happens, the same condition isLogoutAllowed checks.
   */
  public void logout() {
    Merchant merchant = getMerchant();
    if (merchant != null) {
      Employee activeEmployee = merchant.getActiveEmployee();
      if (activeEmployee != null && activeEmployee.isPinSet()) {
        merchant.logout();
        startActivity(new Intent("com.calvotro.intent.action.START_PIN_LOGIN"));
      }
    }
  }

  public void toastLong(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  }

  public void actionConfirmed(int type) {
    // Only LOGOUT_CONFIRMATION (2) triggers logout; other types are ignored.
    if (type == LOGOUT_CONFIRMATION) {
      logout();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is prepared, which invalidateOptionsMenu triggers, so the menu
    // always reflects current merchant state.
    refreshMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Kept so refreshMenu() and showUser can change the menu outside the framework's callbacks.
    mAppMenu = menu; // save for later

    return super.onCreateOptionsMenu(menu);
  }

  protected void refreshMenu() {
    refreshMenu(mAppMenu);
  }

  // menu interface
  protected void refreshMenu(Menu menu) {
    if (menu == null) return; // not available yet

    menu.clear(); // start fresh

    // is the service available for communication
    MerchantManager manager = getMerchantManager();
    // The menu stays empty while the manager is missing or unbound or there is no merchant,
    // because the clear above has already run.
    if (manager == null || !manager.isBound()) {
      return;
    }

    Merchant merchant = getMerchant();
    if (merchant == null) {
      return;
    }

    Resources res = getResources();

    // Offline?
    if (merchant.getConnectionStatus() == Merchant.ConnectionState.DISCONNECTED) {
      // The id is the enum ordinal so onOptionsItemSelected can map it back.
      menu.add(0, OptionsMenu.offline.ordinal(), 0, res.getString(R.string.menuOffline))
          .setIcon(res.getDrawable(R.drawable.icon_offline)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    // printer errors?
    if (printStatus != null) {
      menu.add(0, OptionsMenu.printer_error.ordinal(), 0, printStatus).setIcon(res.getDrawable(R.drawable.icon_printer))
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    // testing?
    if (merchant != null && merchant.isTesting()) {
      // The background is set on every rebuild, so leaving test mode also restores the normal
      // background.
      getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.testmode));
    }
    else {
      getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_solid_dark_holo));
    }
     
    if (merchant.isSyncing()) {
      // Added without an id, so its id is 0.
      menu.add(res.getString(R.string.menuSyncing)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    // system wide refresh
    menu.add(0, OptionsMenu.refresh.ordinal(), 0, res.getString(R.string.menuRefresh)).setIcon(res.getDrawable(R.drawable.ic_menu_refresh))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // user
    showUser();

    // Self-service mode gets only Exit; otherwise setup, print queue and help are added.
    if (merchant != null && merchant.isSelfServiceEnabled()) {

      menu.add(0, OptionsMenu.exit.ordinal(), 0, res.getString(R.string.menuExit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    else {
      // settings
      menu.add(0, OptionsMenu.setup.ordinal(), 0, res.getString(R.string.menuSetupTitle)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

      menu.add(0, OptionsMenu.print_queue.ordinal(), 0, res.getString(R.string.menuPrinterQueueTitle)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

      menu.add(0, OptionsMenu.help.ordinal(), 0, res.getString(R.string.menuHelpActivityTitle)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }
  }

  private boolean isLogoutAllowed() {
    // Same condition logout() checks; reached from showUser after the merchant was found non-null.
    Employee activeEmployee = getMerchant().getActiveEmployee();
    if (activeEmployee != null && activeEmployee.isPinSet()) {
      return true;
    }

    return false;
  }

  private void showUser() {
    // When Platform2.isClover() is true, showUser adds no user item and never starts PIN login.
    if (Platform2.isClover()) {
      return;
    }

     Merchant merchant = getMerchant();
     
     if (merchant == null) return;
    
    Employee activeEmployee = merchant.getActiveEmployee();
    // Self-service mode hides the user group instead of showing a name.
    if (merchant.isSelfServiceEnabled()) {
    	hideUser();
      return;
    }
    else if (activeEmployee == null && !Platform2.isClover()) {
      // With no active employee, the PIN login screen is started once per foreground period.
      if (!pinLoginStarted) {
        pinLoginStarted = true;
        startActivity(new Intent("com.calvotro.intent.action.START_PIN_LOGIN"));
      }
      return;
    }

    // Reached only with an active employee, since the null case returned above.
    if (!activeEmployee.isPinSet()) {
      hideUser();
    }
    else {
      String name = activeEmployee.getName();
      // user name and icon
      if (mAppMenu != null && isLogoutAllowed()) {
        // The name becomes a submenu in group user_group so hideUser can hide it by group; its
        // only child is logout, id user_logout.
        SubMenu usermenu = mAppMenu
            .addSubMenu(OptionsMenu.user_group.ordinal(), OptionsMenu.user_menu.ordinal(), 0, name)
            .setIcon(getResources().getDrawable(R.drawable.ic_action_user));
        // logout
        usermenu.add(OptionsMenu.user_group.ordinal(), OptionsMenu.user_logout.ordinal(), 0, getResources().getString(R.string.menuEmployeeLogout));
        usermenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      }

      // Once an employee with a PIN is active, an employee-login dialog found by this tag is
      // dismissed.
      Fragment dialog = getFragmentManager().findFragmentByTag("EmployeeLoginDialogFragment");
      if (dialog != null && dialog instanceof DialogFragment) {
        ((DialogFragment) dialog).dismiss();
      }
    }
  }

  private void hideUser() {
    if (mAppMenu != null) {
      // Only hides the group; the items stay in the menu until the next clear.
      mAppMenu.setGroupVisible(OptionsMenu.user_group.ordinal(), false);
    }
  }

  public void systemWideRefresh() {
    Merchant merchant = getMerchant();
    if (merchant != null) {
      merchant.sync();
      // Besides the merchant sync, this starts the scheduled-task service in the com.calvotro.engine
      // package.
      startService(new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine"));
    }
  }

  // status bar
  private void updateStatusBar() {
    String title = getTitle().toString();
    Merchant merchant = getMerchant();
    if (merchant != null) {
      // The local property titleSuffix, empty by default, is appended, e.g. title "Orders" with
      // suffix " (Test)" gives "Orders (Test)".
      title += merchant.getStringLocalProperty("titleSuffix", "");
    }

    // An activity without an action bar keeps its title untouched.
    if (getActionBar() != null) {
      getActionBar().setTitle(title);
    }
  }

  protected void initTestMode(int leftId, int rightId) {
    // Ids of the two test-mode containers, which updateTestModeDisplay shows or hides.
    this.testModeLeftId = leftId;
    this.testModeRightId = rightId;
  }

  public void updateTestModeDisplay() {
    RelativeLayout left = (RelativeLayout) findViewById(testModeLeftId);
    RelativeLayout right = (RelativeLayout) findViewById(testModeRightId);

    Merchant merchant = getMerchant();
    // Both panels are VISIBLE in test mode and GONE otherwise, so they take no space outside it.
    if (merchant != null && merchant.isTesting()) {
      if (left != null) {
        left.setVisibility(View.VISIBLE);
      }
      if (right != null) {
        right.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (left != null) {
        left.setVisibility(View.GONE);
      }
      if (right != null) {
        right.setVisibility(View.GONE);
      }
    }

    // Rebuilds the saved menu at once, which also resets the action bar background.
    refreshMenu(mAppMenu);
  }

  /**
   * Receives the home/up press from onOptionsItemSelected.
   */
  protected abstract void onHomePressed();

  /**
   * May return null; menu rebuilding and the account dialogs then do nothing.
   */
  protected abstract MerchantManager getMerchantManager();

  protected void refreshActionBar() {
    // Invalidation reaches refreshMenu later through onPrepareOptionsMenu, while
    // updateTestModeDisplay also rebuilds the menu immediately.
    invalidateOptionsMenu();
    updateTestModeDisplay();
    updateStatusBar();
  }

  /**
   * A successful or empty read can change which buttons apply, so both rebuild the menu; a failure
   * leaves it as is.
   */
  private final CardReader.CardReadReceiver readCardReceiver = new CardReader.CardReadReceiver() {
    @Override
    protected void onReadCardSuccess(ReadCardResult result) {
      invalidateOptionsMenu();
    }

    @Override
    protected void onReadCardFailure(int operationId, String message) {
      // card read failed
    }

    @Override
    protected void onReadCardEmpty() {
      // no card was read
      invalidateOptionsMenu();
    }
  };

  /**
   * Screen-off rebuilds the menu and screen-on does nothing; registered only while in the
   * foreground.
   */
  private final ScreenReceiver screenReceiver = new ScreenReceiver(this) {
    @Override
    protected void onScreenOff() {
      invalidateOptionsMenu();
    }

    @Override
    protected void onScreenOn() {
    }
  };
}
