/*
 * Checks an employee's permissions through Roles for a list of registered permission sets, and
 * keeps the last result map, keyed by the PermissionParams returned at registration.
 * checkAccessPermission separately tests the "_ACCESS" permission of the checker's own package.
 * Listeners learn that checking has started or finished only through the package-private notify
 * methods, which SetupAsyncTask calls before the setup work and after it completes.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.Roles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsChecker {
  private final List<PermissionParams> permissionParams = new ArrayList<PermissionParams>();
  private final List<Listener> listeners = new ArrayList<Listener>();
  private String appPackageName;
  /**
   * Empty until checkPermissions first runs; each run replaces it with a new map.
   */
  private HashMap<PermissionParams, Boolean> permissionsResultMap = new HashMap<PermissionParams, Boolean>();
  private String accessPermissionName = "_ACCESS";

  public PermissionsChecker(String appPackageName) {
    this.appPackageName = appPackageName;
  }

  /**
   * Adds a permission set of a package for checkPermissions to check; the returned params are its
   * key in the result map.
   */
  public PermissionParams addPermission(String packageName, String permissionSetName, AccountRole minimumRole) {
    PermissionParams params = new PermissionParams();
    params.packageName = packageName;
    params.permissionSetName = permissionSetName;
    params.minimumRole = minimumRole;
    permissionParams.add(params);
    return params;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  /** The result of the last checkPermissions. */
  public Map<PermissionParams, Boolean> getPermissionsResultMap() {
    return permissionsResultMap;
  }

  public boolean checkAccessPermission(Context context, Account account, Employee employee) {
    // Access passes when the "_ACCESS" permission is not defined for the app's package, or when it
    // is allowed for the employee. A null employee is checked with a null id.
    return !new Roles(context, account).isPermissionExists(accessPermissionName, appPackageName)
            || new Roles(context, account).isPermissionAllowed(accessPermissionName, appPackageName, employee==null ? null : employee.getId());
  }

  /**
   * Each entry gets a new Roles, and a null employee is checked with a null id. Entries with equal
   * PermissionParams share one key, so the later result wins.
   */
  public Map<PermissionParams, Boolean> checkPermissions(Context context, Account account, Employee employee) {
    HashMap<PermissionParams, Boolean> result = new HashMap<PermissionParams, Boolean>();
    for (PermissionParams params : permissionParams) {
      result.put(params, new Roles(context, account).isPermissionAllowed(params.permissionSetName, params.packageName, employee == null ? null : employee.getId(), params.minimumRole));
    }
    this.permissionsResultMap = result;
    return permissionsResultMap;
  }

  void notifyStartChecking() {
    for (Listener listener : listeners) {
      listener.onStartChecking();
    }
  }

  /**
   * Passes this checker so listeners can read getPermissionsResultMap.
   */
  void notifyChecked() {
    for (Listener listener : listeners) {
      listener.onPermissionsChecked(PermissionsChecker.this);
    }
  }

  /**
   * Equality and hash use only permissionSetName and packageName, so minimumRole is not part of
   * the key; permissionSetName must be non-null, while packageName may be null.
   */
  public static class PermissionParams {
    String packageName;
    String permissionSetName;
    AccountRole minimumRole;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PermissionParams that = (PermissionParams) o;

      if (!permissionSetName.equals(that.permissionSetName)) return false;
      return (packageName != null ? packageName.equals(that.packageName) : that.packageName == null);
    }

    @Override
    public int hashCode() {
      int result = permissionSetName.hashCode();
      result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
      return result;
    }
  }

  public interface Listener {
    void onStartChecking();

    void onPermissionsChecked(PermissionsChecker permissionsChecker);
  }
}
