package com.calvotro.sdk.v3.employees;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.calvotro.sdk.v1.CallConnector;

/**
 * Asks the roles provider whether an employee's role holds an app's permission set, and (for the engine's own
 * apps) adds, removes and gives permission sets to roles. Each call blocks on the provider; a provider that does
 * not answer allows nothing.
 */
public class Roles extends CallConnector {

  private final Account account;

  public Roles(Context context, Account account) {
    super(context, RolesContract.AUTHORITY_URI);
    this.account = account;
  }

  /** For the active employee. */
  public boolean isPermissionAllowed(String permissionSetName, String packageName) {
    return isPermissionAllowed(permissionSetName, packageName, null);
  }

  /** For the given employee, or the active one when employeeId is null. */
  public boolean isPermissionAllowed(String permissionSetName, String packageName, String employeeId) {
    return isPermissionAllowed(permissionSetName, packageName, employeeId, null);
  }

  /**
   * As above; when the app defines no such permission set, a role at least as privileged as minimumRole is
   * allowed (no minimumRole allows nothing then).
   */
  public boolean isPermissionAllowed(String permissionSetName, String packageName, String employeeId,
      AccountRole minimumRole) {
    Bundle extras = extras();
    extras.putString("permissionSetName", permissionSetName);
    extras.putString("packageName", packageName);
    extras.putString("employeeId", employeeId);
    extras.putString("minimumRole", minimumRole == null ? null : minimumRole.name());
    Bundle result = call("isPermissionAllowed", extras);
    return result != null && result.getBoolean("isPermissionAllowed");
  }

  /** Whether the app defines the permission set at all. */
  public boolean isPermissionExists(String permissionSetName, String packageName) {
    Bundle extras = extras();
    extras.putString("permissionSetName", permissionSetName);
    extras.putString("packageName", packageName);
    Bundle result = call("isPermissionExists", extras);
    return result != null && result.getBoolean("isPermissionExists");
  }

  /** Adds the permission set and gives it to the role. */
  public void insertPermissionSet(PermissionSet permissionSet, String roleId) {
    Bundle extras = extras();
    extras.putParcelable("permissionSet", permissionSet);
    extras.putString("roleId", roleId);
    call("insertPermissionSet", extras);
  }

  /** Removes the permission set from every role and deletes it. */
  public void deletePermissionSet(String permissionSetId) {
    Bundle extras = extras();
    extras.putString("permissionSetId", permissionSetId);
    call("deletePermissionSet", extras);
  }

  /** Gives the permission set to the role. */
  public void setRole(String permissionSetId, String roleId) {
    Bundle extras = extras();
    extras.putString("permissionSetId", permissionSetId);
    extras.putString("roleId", roleId);
    call("setRole", extras);
  }

  private Bundle extras() {
    Bundle extras = new Bundle();
    extras.putParcelable("account", account);
    return extras;
  }
}
