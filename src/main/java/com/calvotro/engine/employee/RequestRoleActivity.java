/*
 * Screen that asks for an employee PIN granting a required role and returns RESULT_OK with the
 * employee's id, or RESULT_CANCELED otherwise. onCreate reads the account, role and optional title
 * from the intent, falling back to the active merchant's account, and finishes at once when the
 * role is missing. It then adds a RequestRoleFragment built with the converted role and the
 * merchant's PIN length. The action bar's title, its background and a refresh item are all derived
 * from the active merchant, which getMerchant looks up again on every call.
 */
package com.calvotro.engine.employee;

import android.accounts.Account;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.common.activities.ActionBarActivity;
import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantSource;
import com.calvotro.sdk.v3.employees.AccountRole;

public class RequestRoleActivity extends Activity implements MerchantSource {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any early return, so finishing for a missing role or pressing cancel both
        // report a cancelled result.
        setResult(RESULT_CANCELED);        // Default result for this activity

        Account account = getIntent().getParcelableExtra("account");
        if (account == null) {
            ALog.w(this, "no account");
            // Falls back to the account of the merchant that is currently active.
            account = getMerchant().getAccount();
        }

        getWindow().getDecorView().findViewById(android.R.id.content).setSystemUiVisibility(268435456);

        @SuppressWarnings("deprecation")
        AccountRole role = (AccountRole) getIntent().getSerializableExtra("com.calvotro.intent.extra.ROLE");
        // The role extra is required; without it the activity finishes right away with the
        // cancelled result.
        if (role == null) {
            ALog.e(this, "no role");
            finish();
            return;
        }

        // Starts at 6 and is passed into getPinLength when a merchant is active, which may replace
        // it with the merchant's PIN length.
        int len = 6;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.request_role_activity);

        Button cancel = (Button)findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Optional custom title
        String title = getIntent().getStringExtra("com.calvotro.intent.extra.TITLE");
        if(title != null) {
            TextView titleView = (TextView)findViewById(R.id.title);
            titleView.setText(title);
        }

        Merchant merchant = getMerchant();
        if (merchant != null) {
            len = merchant.getPinLength(len);
        }

        // The activity's Employee.Role, not the AccountRole from the intent, is what the fragment
        // checks against.
        RequestRoleFragment fragment = RequestRoleFragment.newInstance(account, convertRole(role), len);
        getFragmentManager().beginTransaction().add(R.id.main, fragment).commit();
    }

    /**
     * Maps the three AccountRole values one to one onto Employee.Role; any other constant throws
     * IllegalArgumentException.
     */
    private Employee.Role convertRole(AccountRole role) {
        if (role == null) {
            throw new IllegalArgumentException("Role must not be null");
        }

        switch (role) {
            case MANAGER:
                return Employee.Role.MANAGER;
            case ADMIN:
                return Employee.Role.ADMIN;
            case EMPLOYEE:
                return Employee.Role.EMPLOYEE;
            default:
                throw new IllegalArgumentException("Unrecognized role");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set again on every resume, so a changed merchant name shows up when the
        // user returns to the screen.
        updateStatusBar();
    }

    private void updateStatusBar() {
        Merchant merchant = getMerchant();
        // Builds the title from the merchant name plus an optional local "titleSuffix" property,
        // or uses an empty string when no merchant is active.
        String title = (merchant != null) ? merchant.getName() + merchant.getStringLocalProperty("titleSuffix", "") : "";
        getActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Merchant merchant = getMerchant();
        // Test-mode merchants get the test-mode action bar background.
        boolean test = merchant != null && merchant.isTesting();

        if (test) {
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.testmode));
        } else {
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_solid_dark_holo));
        }

        // The item id is the ordinal of the refresh constant, which onOptionsItemSelected turns
        // back into the enum.
        menu.add(Menu.NONE, ActionBarActivity.OptionsMenu.refresh.ordinal(), 0, getResources().getString(R.string.menuRefresh)).setIcon(getResources().getDrawable(R.drawable.ic_menu_refresh)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Turns the item id back into the enum by indexing values() with it, the reverse of the
        // ordinal used in onCreateOptionsMenu.
        ActionBarActivity.OptionsMenu action = ActionBarActivity.OptionsMenu.values()[item.getItemId()];

        switch (action) {
            case refresh:
                systemWideRefresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the active merchant to sync; does nothing when no merchant is active.
     */
    private void systemWideRefresh() {
        Merchant merchant = getMerchant();

        if (merchant != null) {
            merchant.sync();
        }
    }

    /* (non-Javadoc)
     * @see com.calvotro.sdk.MerchantSource#getMerchant()
     */
    @Override
    public Merchant getMerchant() {
        // Not cached, so each caller gets whichever merchant is active at that moment.
        return MerchantFactory.getActive(this);
    }
}
