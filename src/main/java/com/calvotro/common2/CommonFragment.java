/*
 * Dialog fragment base that waits for its hosting CommonActivity to finish setup before handing
 * merchant, employee and clover to subclasses through onSetupComplete. Lifecycle hooks drive
 * onForeground and onBackground: onResume and onPause do so on the main display, and onStart and
 * onStop do so when the activity reports a secondary display. onForeground either completes setup
 * at once or registers a listener with the activity. Completion is posted to the handler and
 * re-checks fragment and activity state before copying fields. Connector listeners registered in
 * onCreate forward clover and employee changes only after setup and before dismissal, and
 * onDestroy unregisters them.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.animation.Animator;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

/**
 * A common {@link android.app.Fragment} class that provides convenience methods and fields and helper functionality to deal with the
 * Clover Android SDK connectors.
 * Serves as a Fragment analog to {@link CommonActivity}.
 *
 * @see CommonActivity
 */
public abstract class CommonFragment extends DialogFragment
        implements CloverConnector.OnCloverChangedListener, EmployeeConnector.OnActiveEmployeeChangedListener
{

    /**
     * Copied from the activity when setup completes and replaced from the new clover in
     * onCloverChanged; null until then.
     */
    protected Merchant merchant = null;

    /**
     * Copied from the activity at setup; onActiveEmployeeChanged replaces it only with a non-null
     * employee.
     */
    protected Employee employee = null;

    /**
     * Copied from the activity at setup and replaced on each forwarded clover change.
     */
    protected Clover clover = null;

    /**
     * A callback that, when set, replaces the default behavior of the {@link #onCreateAnimator(int, boolean, int)} method.
     */
    public interface CreateAnimatorCallback
    {
        /**
         * Creates an animator to be applied to this Fragment when it is shown or hidden.
         * @param transit the transition type
         * @param enter whether the fragment is being asked to transition in or out
         * @param nextAnim the id of the next animator, if any
         * @return the created animator
         * @see {@link android.app.Fragment#onCreateAnimator(int, boolean, int)}
         */
        Animator onCreateAnimator(int transit, boolean enter, int nextAnim);
    }

    private String token = null;

    /**
     * Bound to the looper of the thread that creates the fragment; setup completion and the
     * secondary-display onForeground are posted here so they run after the current lifecycle
     * callback returns.
     */
    protected final Handler handler = new Handler();

    /**
     * Set only inside the posted setup runnable, after onSetupComplete returns, and cleared in
     * onDestroy; the connector listener wrappers forward nothing while it is false.
     */
    private boolean setupComplete;

    /**
     * Once set, onCreate registers no listeners, setup never completes and connector changes are
     * dropped.
     */
    private boolean dismissed;

    /**
     * Read from the activity in onCreate; decides whether onStart and onStop or onResume and
     * onPause bring the fragment to the foreground and background.
     */
    private boolean runningOnSecondaryDisplay;

    private CreateAnimatorCallback onCreateAnimatorCallback;

    /**
     * Subclasses return true to allow a secondary display; with the default false, onCreate throws
     * there.
     */
    protected boolean isSecondaryDisplaySupported() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a CommonActivity; any other host type makes this throw
        // ClassCastException.
        final CommonActivity activity = (CommonActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !dismissed) {
            runningOnSecondaryDisplay = activity.isRunningOnSecondaryDisplay();
            if (runningOnSecondaryDisplay && !isSecondaryDisplaySupported()) {
                throw new IllegalStateException("The class " + getClass() + " does not support running on a secondary display");
            }
            // The internal wrappers are registered instead of this fragment, so every change is
            // first filtered by activity, detach, setup and dismissal state.
            CloverConnector cloverConnector = getConnector("clover");
            cloverConnector.addOnCloverChangedListener(mInternalCloverChangedListener);
            EmployeeConnector employeeConnector = getConnector("employee");
            employeeConnector.addOnActiveEmployeeChangedListener(mInternalEmployeeChangeListener);
        }
    }

    /**
     * Notifies subclass that it should initialize now because the fragment is safe to use.
     * This happens once the activity's setup is complete after the fragment comes to the foreground.
     */
    protected void onSetupComplete() {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (isRunningOnSecondaryDisplay()) {
            // Posting defers onForeground until onStart has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onForeground();
                }
            });
        }
    }

    @Override
    public void onStop() {
        if (isRunningOnSecondaryDisplay()) {
            onBackground();
        }
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!isRunningOnSecondaryDisplay()) {
            onForeground();
        }
    }

    /**
     * Called when the Fragment comes to the foreground; completes setup now or once the activity's setup is complete.
     */
    public void onForeground()
    {
        // Without an account only a toast is shown, and no setup is attempted on this foreground
        // pass.
        if (getAccount() == null) {
            toastLong(getString(R.string.clover_account_not_found));
        } else {
            // A false result means the activity is not ready yet; the listener retries when the
            // activity reports its setup done, and onBackground removes it again.
            if (!handleSetupComplete()) {
                getCommonActivity().addOnSetupCompleteListener(mOnSetupCompleteListener);
            }
        }
    }

    private OnSetupCompleteListener mOnSetupCompleteListener = new OnSetupCompleteListener() {

        @Override
        public void onSetupComplete() {
            handleSetupComplete();
        }
    };

    /**
     * Returns true once completion has been posted, not once it has run. The checks repeat inside
     * the runnable because the fragment may pause, detach or be dismissed before it executes.
     */
    private boolean handleSetupComplete() {
        final CommonActivity activity = (CommonActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !isDetached() && (isResumed() || isRunningOnSecondaryDisplay()) && activity.isSetupComplete() && !dismissed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final CommonActivity activity = (CommonActivity) getActivity();
                    if (activity != null && !activity.isFinishing() && !isDetached() && (isResumed() || isRunningOnSecondaryDisplay()) && activity.isSetupComplete() && !dismissed) {
                        // Fields are copied before onSetupComplete so subclasses can use them
                        // there; setupComplete is set afterwards, so connector changes arriving
                        // during onSetupComplete are dropped.
                        merchant = activity.merchant;
                        employee = activity.employee;
                        clover = activity.clover;
                        onSetupComplete();
                        setupComplete = true;
                    }
                }
            });
            return true;
        }
        return false;
    }

    public final boolean isRunningOnSecondaryDisplay()
    {
        return runningOnSecondaryDisplay;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (!isRunningOnSecondaryDisplay()) {
            onBackground();
        }
    }

    public void onBackground()
    {
        // Stops a pending setup retry while the fragment is out of the foreground.
        getCommonActivity().removeOnSetupCompleteListener(mOnSetupCompleteListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so any connector callback arriving later is dropped by the wrappers.
        setupComplete = false;
        CommonActivity activity = getCommonActivity();
        if (activity != null) {
            // Each connector is null-checked before its listener is removed.
            CloverConnector Cloverconnector = (CloverConnector) activity.getConnector("clover");
            if (Cloverconnector != null) {
                Cloverconnector.removeOnCloverChangedListener(mInternalCloverChangedListener);
            }
            EmployeeConnector employeeConnector = (EmployeeConnector) activity.getConnector("employee");
            if (employeeConnector != null) {
                employeeConnector.removeOnActiveEmployeeChangedListener(mInternalEmployeeChangeListener);
            }
        }
    }

    protected CommonActivity getCommonActivity()
    {
        return (CommonActivity) getActivity();
    }

    protected <S extends ServiceConnector> S getConnector(String action)
    {
        CommonActivity activity = getCommonActivity();
        if (activity != null) {
            return activity.getConnector(action);
        } else {
            return null;
        }
    }

    protected Account getAccount()
    {
        CommonActivity activity = getCommonActivity();
        if (activity != null) {
            return activity.getAccount();
        } else {
            return null;
        }
    }

    protected void toastLong(String message)
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public boolean isSetupComplete()
    {
        return setupComplete;
    }

    private CloverConnector.OnCloverChangedListener mInternalCloverChangedListener = new CloverConnector.OnCloverChangedListener() {
        @Override
        public void onCloverChanged(Clover clover) {
            CommonActivity activity = (CommonActivity) getActivity();
            // Both wrappers use the same gate: changes reach the overridable handlers only while
            // attached, after setup and before dismissal.
            if (activity != null && !activity.isFinishing() && !isDetached() && isSetupComplete() && !dismissed) {
                CommonFragment.this.onCloverChanged(clover);
            }
        }
    };

    @Override
    public void onCloverChanged(Clover clover) {
        this.clover = clover;
        // The merchant is taken from the new clover, so overrides should call super to keep both
        // fields in step.
        this.merchant = clover.getMerchant();
    }

    private EmployeeConnector.OnActiveEmployeeChangedListener mInternalEmployeeChangeListener = new EmployeeConnector.OnActiveEmployeeChangedListener() {
        @Override
        public void onActiveEmployeeChanged(Employee employee) {
            CommonActivity activity = (CommonActivity) getActivity();
            if (activity != null && !activity.isFinishing() && !isDetached() && isSetupComplete() && !dismissed) {
                CommonFragment.this.onActiveEmployeeChanged(employee);
            }
        }
    };

    @Override
    public void onActiveEmployeeChanged(Employee employee) {
        // A null employee is ignored and the previous one stays.
        if (employee != null) {
            this.employee = employee;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim){
        // When a callback is set, it fully replaces the framework default.
        if(onCreateAnimatorCallback != null){
            return onCreateAnimatorCallback.onCreateAnimator(transit,enter, nextAnim);
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    /**
     * Whether dismiss() has been called and is thus no longer usable.
     */
    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * Package-private, so only code in this package can mark the fragment dismissed.
     */
    void setDismissed() {
        dismissed = true;
    }
}
