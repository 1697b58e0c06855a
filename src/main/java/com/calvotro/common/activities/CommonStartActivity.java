/*
 * Gates the launch of a subclass-chosen activity until a merchant manager is ready, a merchant is
 * active and an employee is logged in. onCreate subscribes to the manager-ready callback and to a
 * stop broadcast. onMerchantManagerReady attaches to the active merchant, and
 * onActiveMerchantChanged swaps merchant listeners or asks the user for an account.
 * onActiveEmployeeChanged then either requests a PIN login or calls onActiveMerchantReady, which
 * starts getLaunchIntent() for a result. mRequestCode tracks whether that target activity is
 * running, so repeated callbacks launch it only once, and merchant changes or stop broadcasts
 * close it.
 */
package com.calvotro.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;
import com.calvotro.sdk.MerchantManager;
import com.calvotro.sdk.MerchantSource;
import com.calvotro.sdk.util.Platform2;

/**
 * ****This class is deprecated and should not be used *****
 * <p/>
 * This class listens to various aspects of the current Clover account including when an employee
 * has been logged in. Once an employee is successfully logged in or switched to,
 * onActiveMerchantReady() will be invoked, which starts the activity returned by
 * getLaunchIntent(). Please override getLaunchIntent() in your sub-class rather than
 * attempting to listen to account changes directly.
 *
 * @see {@link com.calvotro.sdk.Merchant}
 * @see {@link com.calvotro.sdk.Employee}
 * @see {@link com.calvotro.sdk.MerchantManager}
 * @deprecated This class should not be used.
 */
@Deprecated
public class CommonStartActivity extends Activity implements Merchant.OnMerchantChangedListener,
        MerchantManager.OnActiveMerchantChangedListener, MerchantManager.OnMerchantManagerReadyListener,
        MerchantSource {

    /**
     * Manager delivered by onMerchantManagerReady; null until then and again after onDestroy.
     */
    private MerchantManager mManager;
    /**
     * Merchant whose change listener is currently registered; onActiveMerchantChanged unregisters
     * the previous one before replacing it.
     */
    private Merchant mMerchant;
    private Employee mEmployee;
    /**
     * Request code of the running target activity, or null when none runs; set only in
     * onActiveMerchantReady and cleared when the target is finished or returns.
     */
    private Integer mRequestCode;

    /**
     * A broadcast with the stop action closes both the target and this activity; registration in
     * onCreate and unregistration in onDestroy must stay paired.
     */
    private final BroadcastReceiver mStopBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishTargetActivity();
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Readiness arrives later through onMerchantManagerReady; the listener is removed again in
        // onDestroy.
        MerchantApplication.addOnMerchantManagerReadyListener(this, this);

        setContentView(R.layout.main_activity);

        registerReceiver(mStopBroadcastReceiver, new IntentFilter("com.calvotro.intent.action.STOP_ALL"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The returned manager is not used here; the result is expected through the ready
        // listener.
        MerchantApplication.getMerchantManager(this);
    }

    @Override
    public void onDestroy() {
        // Listeners are detached so a destroyed activity receives no further merchant or manager
        // callbacks.
        mEmployee = null;
        if (mMerchant != null) {
            mMerchant.removeOnMerchantChangedListener(this);
        }
        if (mManager != null) {
            mManager.removeOnActiveMerchantChangedListener(this);
            mManager = null;
        }
        MerchantApplication.removeOnMerchantManagerReadyListener(this, this);

        unregisterReceiver(mStopBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public void onMerchantManagerReady(MerchantManager merchantManager) {
        mManager = merchantManager;
        if (mManager != null) {
            mManager.addOnActiveMerchantChangedListener(this);
            // The current active merchant is treated as a change, so the first attach runs the
            // same flow as a later switch.
            onActiveMerchantChanged(mManager.getActive());
        } else {
            // Without a manager there is nothing to wait for, so the target and this activity both
            // close.
            finishTargetActivity();
            finish();
        }
    }

    /**
     * finishActivity closes the activity started with this code; clearing the field lets a later
     * onActiveMerchantReady launch again.
     */
    private void finishTargetActivity() {
        if (mRequestCode != null) {
            finishActivity(mRequestCode);
            mRequestCode = null;
        }
    }

    protected void onActiveMerchantReady() {
        Intent intent = getLaunchIntent();
        if (intent != null) {
            // Extras this activity was started with are forwarded to the target.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            // Prevents a second launch while the target runs, so a repeated employee callback does
            // nothing; 42 is the fixed code later matched in onActivityResult.
            if (mRequestCode == null) {
                mRequestCode = 42;
                startActivityForResult(intent, mRequestCode);
            }
        } else {
            // A null launch intent ends this activity without starting anything.
            finish();
        }
    }


    /**
     * Provide the {@link android.content.Intent} of the activity that should
     * start once the active merchant is ready.
     *
     * @return {@link Intent} - return null to finish this activity instead of launching another.
     * The default implementation returns null.
     */
    protected Intent getLaunchIntent() {
        return null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and leave mRequestCode unchanged.
        if (mRequestCode != null && mRequestCode == requestCode) {
            mRequestCode = null;
            finish();
            if (data != null) {
                // The returned intent becomes the next activity to start, after this one has begun
                // finishing.
                startActivity(data);
            }
        }
    }


    @Override
    public void finishFromChild(Activity child) {
        // Overrides the default, which finishes this activity, so a finishing child only produces
        // a debug log.
        if (child != null) {
            ALog.d(this, "finishFromChild");
        }
    }


    @Override
    public void onActiveMerchantChanged(Merchant merchant) {
        // Any merchant change closes a running target; it is relaunched only after the new
        // merchant has an active employee.
        finishTargetActivity();
        if (mMerchant != null) {
            mMerchant.removeOnMerchantChangedListener(this);
        }
        mMerchant = merchant;
        if (mMerchant != null) {
            mMerchant.addOnMerchantChangedListener(this);
            onActiveEmployeeChanged();
        } else {
            // With no active merchant, an empty list starts adding an account; otherwise the user
            // picks one from a dialog.
            final Merchant[] merchants = mManager.getMerchants();
            if (merchants == null || merchants.length == 0) {
                mManager.addMerchant(null);
            } else {
                showMerchantsDialog(mManager, merchants);
            }
        }
    }

    @Override
    public Merchant getMerchant() {
        return mMerchant;
    }

    @Override
    public void onActiveEmployeeChanged() {
        // Relies on mMerchant being non-null; onActiveMerchantChanged calls this only after that
        // check.
        mEmployee = mMerchant.getActiveEmployee();
        if (mEmployee == null) {
            // On Clover nothing is started here and the launch waits for the next employee change;
            // elsewhere a PIN login is requested first.
            if (!Platform2.isClover()) {
                startActivity(new Intent("com.calvotro.intent.action.START_PIN_LOGIN"));
            }
        } else {
            onActiveMerchantReady();
        }
    }

    @Override
    public void onMerchantLocalPropertiesChanged() {
        //ignore
    }

    @Override
    public void onMerchantAdded(Merchant merchant) {
        //ignore
    }

    @Override
    public void onMerchantRemoved(String merchantId, String merchantName) {
        //ignore
    }

    @Override
    public void onMerchantPropertiesChanged() {
        //ignore
    }

    private void showMerchantsDialog(final MerchantManager manager, final Merchant[] merchants) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.accountPickerTitle));
        String[] names = new String[merchants.length];
        // -1 leaves no item preselected when no merchant reports active; if several do, the last
        // one wins.
        int active = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = merchants[i].getName();
            if (merchants[i].isActive()) {
                active = i;
            }
        }

        builder.setSingleChoiceItems(names, active, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final Merchant selected = merchants[which];
                // The launch follows from the merchant-change callback this brings, which checks
                // for an active employee first.
                selected.setActive();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.accountPickerNewAccount), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Same path as when no merchants exist: request a new account.
                manager.addMerchant(null);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses the dialog; this activity stays open with no active
                // merchant.
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
