/*
 * Declares what an activity host exposes to shared code: account, auth result, Clover object,
 * employee and merchant, package and context lookups, service connectors by name, and setup and
 * login hooks. No order of calls is laid down here.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v3.employees.Employee;

public interface CommonActivityApi {
    PermissionsChecker getPermissionsChecker();
    CommonActivityState getState();

    /**
     * Account, auth result, Clover, employee and merchant each have both a setter and a getter.
     */
    void setAccount(Account account);
    void setAuthResult(CloverAuth.AuthResult authResult);
    void setClover(Clover clover);
    void setEmployee(Employee employee);
    void setMerchant(Merchant merchant);
    Merchant getMerchant();
    PackageManager getPackageManager();
    String getPackageName();
    Employee getEmployee();
    CloverAuth.AuthResult getAuthResult();
    Account getAccount();
    Context getContext();
    Clover getClover();
    boolean isFinishing();

    // Replacement for Activity.finish()
    void finish();

    <S extends ServiceConnector> S getConnector(String serviceName);

    void disconnect();

    boolean isRequiresEmployee();
    /**
     * Returns a boolean, unlike the void finish and disconnect.
     */
    boolean completeSetup();

    /**
     * Takes the same three values an activity result carries, matching the request code, result
     * code and data fields kept in CommonActivityState.
     */
    void deliverSetupCompleteActivityResult(int requestCode, int resultCode, Intent data);

    void startPinLoginActivity();

    boolean isSystemSecure();

    boolean isApkDependenciesMet();

    boolean isAnalytics();

    void onApkDependenciesFailed();
}
