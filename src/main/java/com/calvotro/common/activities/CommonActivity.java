package com.calvotro.common.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.CommonApplication;
import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.fragments.AlertDialogFragment;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common2.LogConfig;
import com.calvotro.impl.MerchantImpl;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;
import com.calvotro.sdk.MerchantManager;
import com.calvotro.sdk.v1.printer.CashDrawer;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v1.printer.job.PrintJob;

import java.util.LinkedList;

/**
 * This abstract class contains a mix of useful functions and ignored functionality.
 * 
 * The following methods are no-ops:
 * <ul>
 * <li>{@link #onAlertDialogFragmentButtonClick(int, String, int)}</li>
 * <li>{@link #refreshActivity()}</li>
 * <li>{@link #showFragment(android.app.Fragment)}</li>
 * <li>{@link #updateFragments()}</li>
 * </ul>
 * 
 * The following methods still provide functionality:
 * <ul>
 * <li>{@link #showFragmentTitle(String, View)}</li>
 * <li>{@link #dismissFragment()}</li>
 * <li>{@link #dismissAllFragments()}</li>
 * <li>{@link #stackFragment(Fragment, int)}</li>
 * <li>{@link #getTopFragment()}</li>
 * </ul>
 * 
 * You can therefore use the "still provides functionality" methods when managing fragments.
 */
@Deprecated
public abstract class CommonActivity extends ActionBarActivity implements AlertDialogFragment.AlertDialogFragmentListener, Merchant.OnMerchantChangedListener {

  private static final String  TAG = CommonActivity.class.getSimpleName();

  protected Merchant mMerchant;

  // For a list of all fragments currently being displayed on the activity.
  private LinkedList<Fragment> mFragmentList = new LinkedList<Fragment>();

  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);

    // Without a merchant the activity finishes at once. printerConnector then stays null, and
    // onDestroy checks for that.
    mMerchant = MerchantApplication.getMerchant(this);

    if (mMerchant == null) {
      finish();
      return;
    }
    
    printerConnector = new PrinterConnector(this, mMerchant.getAccount(), null);
    printerConnector.connect();
  }
  
  /**
   * Field initializers run in the constructor, before onCreate, so this null does not overwrite
   * the connector created in onCreate.
   */
  private PrinterConnector printerConnector = null;
  
  @Override
  protected void onDestroy() {
    if (printerConnector != null) {
      printerConnector.disconnect();
    }
    super.onDestroy();
  }

  @Override
  public void onForeground() {
    super.onForeground();

    // re-acquire the merchant just in case
    Merchant merchant = MerchantApplication.getMerchant(this);

    // The merchant is compared by identity, so a different Merchant instance also ends the
    // activity. In that case the listener is never added.
    if (merchant == null || merchant != mMerchant) {
      finish();
      return;
    }

    // register to get coarse grain notifications on all merchant changes.
    mMerchant.addOnMerchantChangedListener(this);

    // Update display.
    doRefreshInternal();
  }

  @Override
  public void onBackground() {
    super.onBackground();

    // re-acquire the merchant just in case
    Merchant merchant = MerchantApplication.getMerchant(this);

    // is the merchant where the user left off...
    if (merchant == null || merchant != mMerchant) {
      // Finishing does not skip the listener removal below, so the listener added in onForeground
      // is still dropped.
      finish();
    }

    if (mMerchant != null) {
      // stop listening for changes to the merchant.
      mMerchant.removeOnMerchantChangedListener(this);
    }
  }

  @Override
  protected MerchantManager getMerchantManager() {
    return MerchantApplication.getMerchantManager(this);
  }

  @Override
  public Merchant getMerchant() {

    // Once unbound the Mechant is not usable... (the engine's own merchant has no manager)
    if ((mMerchant != null) && (mMerchant instanceof MerchantImpl)) {
      MerchantManager manager = ((MerchantImpl) mMerchant).getMerchantManager();
      if ((manager != null) && (!manager.isBound())) {
        return null;
      }
    }

    return mMerchant;
  }

  @Override
  public void onAlertDialogFragmentListClick(int resultValue, String tag, int position) {

  }

  @Override
  public void onAlertDialogFragmentButtonClick(int resultValue, String tag, int retValue) {
    // do nothing
  }

  @Override
  public void onAlertDialogFragmentDismiss(int retValue, String tag) {

  }

  @Override
  public void onActiveEmployeeChanged() {
       doRefreshInternal();
  }

  @Override
  public void onMerchantPropertiesChanged() {
       doRefreshInternal();
  }

  @Override
  public void onMerchantLocalPropertiesChanged() {
       doRefreshInternal();
  }

  private void doRefreshInternal() {
       // The action bar is refreshed before the subclass hook runs.
       refreshActionBar();
       refreshActivity();
  }

  protected void refreshActivity() {
       // you can override this method, but it doesn't do anything anymore
  }

  public void showFragment(Fragment fragment) {
    // you can override this method, but it doesn't do anything anymore
  }

  public void updateFragments() {
    // you can override this method, but it doesn't do anything anymore
  }

  public void showFragmentTitle(String title, View targetView) {
    TextView textView = null;
    if (targetView != null) {
      textView = (TextView) targetView.findViewById(R.id.customTitle);
    }
    else {
      textView = (TextView) findViewById(R.id.customTitle);
    }

    if (textView != null) {
      textView.setText(title);
      textView.setVisibility(View.VISIBLE);
    }
  }

  public void dismissFragment() {
    dismissFragment(null);
  }

  /**
   * The keyboard is hidden before the pop so it does not stay open over the revealed fragment.
   */
  public void dismissFragment(EditText txt) {
    if (txt != null) {
      KeyboardHelper helper = new KeyboardHelper(this);
      helper.hideKeyboard(txt);
    }

    // User has pressed back so pop and remove the fragment transaction on top of the back stack.
    getFragmentManager().popBackStack();

    // popBackStack is asynchronous, so the local list, not the fragment manager, decides which
    // fragment is shown next.
    showTopFragment();
  }

  // Pops the back stack back to the most recent fragment of a particular type, also removing
  // that fragment when inclusive is set.

  public void dismissFragmentsByType(Class fragmentClass, boolean inclusive) {
    // The tag is the simple class name, which stackFragment also uses as the back-stack entry
    // name.
    String tag = fragmentClass.getSimpleName();

    FragmentManager fragmentManager = getFragmentManager();

    boolean isFragmentDeleted = true;

    // Keep looping in case there are multiple fragments of the type.
    while (isFragmentDeleted) {
      int flags = 0;
      if (inclusive) {
        flags = flags | FragmentManager.POP_BACK_STACK_INCLUSIVE;
      }

      // This pops to the most recent entry with this name and returns false once nothing is
      // popped. Without inclusive, the next call finds that entry on top and returns false, so the
      // loop ends.
      isFragmentDeleted = fragmentManager.popBackStackImmediate(tag, flags);

      if (isFragmentDeleted) {
        // Its possible that some of the fragment popped were added with addToBackStack(null) while
        // others were not. If not added to the back stack, they need to be popped from the local
        // fragment list.

        while (!mFragmentList.isEmpty()) {
          Fragment frag = mFragmentList.peekLast();
          if ((getFragmentTag(frag)).equals(tag)) {
            if (inclusive) {
              mFragmentList.removeLast();
            }
            break;
          }
          mFragmentList.removeLast();
        }

      }
    }

    if (!mFragmentList.isEmpty()) {
      FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
      fragTransaction.show(mFragmentList.getLast());
      fragTransaction.commit();
    }
  }

  public void dismissAllFragments() {

    FragmentManager fragmentManager = getFragmentManager();

    boolean result = true;
    // Dismiss all fragments from the most recent one.
    while (result) {
      // popBackStackImmediate pops one entry per call and returns false when the back stack is
      // empty.
      result = fragmentManager.popBackStackImmediate();
      ALog.d(this, "dismissAllFragments popBackStackImmediate: %s", result);
    }

    mFragmentList.clear();
  }

  @Override
  public void onBackPressed() {

    // super pops the top back-stack entry. showTopFragment then drops the same fragment from the
    // local list and reveals the one below.
    super.onBackPressed();
    showTopFragment();
  }

  public void stackFragment(Fragment fragment, int containerId) {

    // Every listed fragment is hidden so only the newly added one is visible.
    if (0 < mFragmentList.size()) {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
      for (Fragment frag : mFragmentList) {
        fragTransaction.hide(frag);
      }
      fragTransaction.commit();
    }

    String tag = getFragmentTag(fragment);
    // Each stacked fragment gets its own back-stack entry named by its tag. That is what
    // dismissFragmentsByType pops by.
    FragmentTransaction fragTransaction = getFragmentManager().beginTransaction().addToBackStack(tag);
    fragTransaction.add(containerId, fragment, tag);
    fragTransaction.commit();
    mFragmentList.add(fragment);

    if (LogConfig.DEBUG) {
      ALog.d(this, "stackFragment added: %s", tag);
      for (Fragment frag : mFragmentList) {
        ALog.d(this, "stackFragment fragment stack: %s", getFragmentTag(frag));
      }
    }
  }

  /**
   * Call this only after the top fragment has been popped, because it always removes the last list
   * entry before showing the next one.
   */
  private void showTopFragment() {
    if (!mFragmentList.isEmpty()) {
      // User has pressed back so remove the fragment on top of the stack.
      Fragment frag = mFragmentList.removeLast();
      if (LogConfig.DEBUG) {
        ALog.d(this, "showTopFragment removed: %s", getFragmentTag(frag));
        for (Fragment fr : mFragmentList) {
          ALog.d(this, "showTopFragment fragment stack: %s", getFragmentTag(fr));
        }
      }
    }

    if (!mFragmentList.isEmpty()) {

      Fragment frag = mFragmentList.getLast();
      FragmentManager fragmentManager = getFragmentManager();

      FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
      fragTransaction.show(frag);
      fragTransaction.commit();

      // Fragments that implement ShowableFragment get onShow each time they become the top again.
      if (frag instanceof ShowableFragment) {
        ShowableFragment fragInterface = (ShowableFragment) frag;
        fragInterface.onShow();
      }
    }
  }

  protected Fragment getTopFragment() {
    if (!mFragmentList.isEmpty()) {
      return mFragmentList.peekLast();
    }

    return null;
  }

  /**
   * Two fragments of the same class share a tag, so popping by type treats them alike.
   */
  private String getFragmentTag(Fragment frag) {
    // Fragments are tagged with the simple name of their class.
    return frag.getClass().getSimpleName();
  }
  
  public PrinterConnector getPrinterConnector() {
    return printerConnector;
  }
  
  public void openCashDrawer() {
    // These calls take the account of the merchant held since onCreate, which getMerchant() hides
    // (returns null) while the merchant's manager is unbound.
    CashDrawer.open(this, mMerchant.getAccount());
  }
  
  public void print(PrintJob printJob) {
    printJob.print(this, mMerchant.getAccount());
  }
  
  public void print(PrintJob printJob, Printer printer) {
    printJob.print(this, mMerchant.getAccount(), printer);
  }
  
  public boolean isAnalytics() {
    // The application object must be a CommonApplication, or this cast fails.
    return ((CommonApplication)getApplication()).isAnalytics();
  }
  
  public boolean isSystemSecure() {
    return ((CommonApplication)getApplication()).isSystemSecure();
  }
}
